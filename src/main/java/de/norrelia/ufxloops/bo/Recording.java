/*
 * Stores the metadata of one audio recording: source file, tag fields, channel count, rate, sample
 * count, start values, protection flags, origin and license type. It also holds the Sample objects
 * linked to it. readSamples fills that list from the R_sample_recording relation, and write only
 * marks the recording as changed on a UnitOfWork. recordingsDirectory is a shared static path
 * built once from SampleUtils.getAppDataDir().
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates all recording data
 *
 */
public class Recording extends BOBase {
	private String sourceFileName;
	private String title;
	private String author;
	private float  length;
	private int    numChannels;
	private int    numSamples;
	private int    rate;
	private int    startOffset;
	private long   startSeq1;
	private long   startSeq2;
	private long   startSeq3;
	private long   startSeq4;
	/**
	 * Both protection flags start out true, so a new recording is protected until a caller clears
	 * them.
	 */
	private boolean copyrightProtected = true;
	private boolean samplesProtected = true;
    private String artist;
    private String album;
    private String year;
    private String organization;
    private String comments;
    /**
     * A new recording starts with origin 1 and licenseType 0, unless a caller sets other values.
     */
    private int    origin = 1;
    private int    licenseType = 0;
    private String type;
	/**
	 * Starts as an empty list, so getSamples never returns null before readSamples or setSamples
	 * is called, unless null is set directly.
	 */
	private List<Sample> samples = new ArrayList<Sample>();
    /**
     * The path is computed once, when the class loads. A change to the app data directory after
     * that is not picked up.
     */
    public static String recordingsDirectory = SampleUtils.getAppDataDir() + "/uFXloops/internal/recordings/";

	/**
	 * Replaces the whole sample list with the rows linked through R_sample_recording. Unlike
	 * Project.readSamples, it does not set any back-reference on the samples.
	 */
	public final void readSamples(DatabaseHelper helper) {
		List samples = helper.queryRelated(this, "R_sample_recording", Sample.class);
		setSamples(samples);
	}

	public String getSourceFileName() {
		return sourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}

	public boolean isCopyrightProtected() {
		return copyrightProtected;
	}

	public void setCopyrightProtected(boolean copyrightProtected) {
		this.copyrightProtected = copyrightProtected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public float getLength() {
		return length;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public int getNumChannels() {
		return numChannels;
	}

	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}

	public int getNumSamples() {
		return numSamples;
	}

	public void setNumSamples(int numSamples) {
		this.numSamples = numSamples;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public long getStartSeq1() {
		return startSeq1;
	}

	public void setStartSeq1(long startSeq1) {
		this.startSeq1 = startSeq1;
	}

	public long getStartSeq2() {
		return startSeq2;
	}

	public void setStartSeq2(long startSeq2) {
		this.startSeq2 = startSeq2;
	}

	public long getStartSeq3() {
		return startSeq3;
	}

	public void setStartSeq3(long startSeq3) {
		this.startSeq3 = startSeq3;
	}

	public long getStartSeq4() {
		return startSeq4;
	}

	public void setStartSeq4(long startSeq4) {
		this.startSeq4 = startSeq4;
	}

	public boolean isSamplesProtected() {
		return samplesProtected;
	}

	public void setSamplesProtected(boolean samplesProtected) {
		this.samplesProtected = samplesProtected;
	}

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Sample> getSamples() {
		return samples;
	}

	/**
	 * Takes the caller's list as it is and does not copy it, so later changes to that list show up
	 * here.
	 */
	public void setSamples(List samples) {
		this.samples = samples;
	}

	/**
	 * Only records the change. The linked samples are not written by this call.
	 */
	public final void write(UnitOfWork uow) {
		uow.markChanged(this);
	}

	public final void read(UnitOfWork uow) {
		uow.markDeleted(this);
	}
}
