/*
 * Holds one audio sample's metadata, category links, recording and a cached PCM array, and serves
 * as its own playable component and play data. Raw PCM comes from SampleFiles through getPCMData.
 * The load* methods fill the originalPcmData cache only while it is empty, resampling to the
 * session rate or a caller's rate as they go. getCachedPCMData prefers the attached panel's PCM
 * over that cache, and savePcmData and applyGain act on whichever array it returns. Categories
 * pass through a static cache shared by every instance, and persistence is staged on a UnitOfWork
 * using the sample-category and sample-recording relations.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.SamplePanel;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Sample extends BOBase implements Playable, PlayableComponent, PlayableData {
	
	/**
	 * Shared by all Sample instances and keyed by category name. The first Category object stored
	 * for a name is reused for every later sample with that name. A null name makes get throw
	 * NullPointerException, because ConcurrentHashMap accepts no null keys.
	 */
	private static Map categoryCache = new ConcurrentHashMap();

	private SampleInSlot sampleInSlot;	
	private String name;
	private double bpm;
	private String description;
	private int noteKey;
	private int rate = 44100;
	private int numChannels;
	private double startPosSec;
	private double endPosSec;
	private int forceMonoMode;
	private int realStartMarkerPos;
	private int realEndMarkerPos;
	private String filename;
	private int type = 2;
	
	private boolean looped;
	private SamplePanel samplePanel;
	private List<Category> categories = new ArrayList<Category>();
	private boolean normalized;
	private float defaultBars = 1.0f;
	private String refId;
	private String refHash;
	private Recording recording;
	
	private String categoriesString;
	private int uploadStatus;

	private String uploadStatusText;

	private PlayableComponent playableComponent;

	/**
	 * Filled by loadPcmCache, loadPcmWithPitch, loadPcmWithRate or loadPcmData only while null, so
	 * clearPcmCache must run before reloading at another rate or pitch. copy hands the same array
	 * reference to the new sample.
	 */
	private short[] originalPcmData;

	/**
	 * Set by each getPCMData call to the length of the freshly loaded file data, which can differ
	 * from the length of the resampled cache.
	 */
	public int pcmLength;

	public boolean modified;

	private Project project;

	/**
	 * Both strings are built lazily on their first request and then returned unchanged.
	 */
	private String cachedShortenedCategories;
	private String cachedAuthor;

	private long uploadedAt;

	private int origin = 1;

	private boolean temporaryFile = false;

	public boolean selected;

	// set by SampleChooserActivity from the relation tables
	public boolean usedInSlot;

	public boolean usedInInstrument;

	// the render that last filled this sample's cache (core.SlotRender)
	public int renderId;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getFilename() {
		// Temporary names and the "mmj" marker pass through unchanged. Any other name is derived
		// from the unique id: with id "abc" it is "abc.raw2", or "abc.raw2~tmp" after
		// markTemporary. A null id yields null.
		if (filename != null && filename.startsWith("~temp")) return filename;
		if ("mmj".equals(filename)) return filename;
		return getUniqueId() != null ? (temporaryFile ? getUniqueId() + ".raw2~tmp" : getUniqueId() + ".raw2") : null;
	}

	public final void loadRecording(DatabaseHelper d) {
		// Replaces the current recording with whatever the relation query returns.
		setRecording((Recording) d.queryFirstRelated(this, "R_sample_recording", Recording.class));
	}

	public final void loadCategories(DatabaseHelper d) {
		// Sorting happens after setCategories, so the cached Category instances are the ones that
		// get ordered by name.
		setCategories(d.queryRelated(this, "R_sample_category", Category.class));
		Collections.sort(categories, Category.nameComparator);
	}

	@Override
	public double getBpm() {
		return bpm;
	}

	public void setBpm(double bpm) {
		this.bpm = bpm;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int getNumChannels() {
		return numChannels;
	}

	public boolean isNormalized() {
		return normalized;
	}

	public void setNormalized(boolean normalized) {
		this.normalized = normalized;
	}
	
	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}

	public SampleInSlot getSampleInSlot() {
		return sampleInSlot;
	}

	public void setSampleInSlot(SampleInSlot sampleInSlot) {
		this.sampleInSlot = sampleInSlot;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public List<Category> getCategories() {
		return categories;
	}

	public String getShortenedCategoriesStringForList() {
		if (categories == null) return "";
		if (cachedShortenedCategories == null) {
			StringBuilder sb = new StringBuilder();
			boolean appended = false;
			for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
				Category category = (Category) iterator.next();
				if (appended) sb.append(" ");
				appended = true;
				String s = category.getName();
				// Only names longer than 15 characters are shortened, first by a prefix swap and
				// then by truncation. "soundeffects-whoosh-long" (24 chars) becomes
				// "fx-whoosh-long" (14) and is kept whole. "orchestral-strings-pizzicato" becomes
				// "orch-strings-pizzicato" (22) and is then cut to "orch-strings-pi".
				if (s != null && s.length() > 15) {
					if (s.startsWith("soundeffects")) s = s.replace("soundeffects", "fx");
					else if (s.startsWith("orchestral")) s = s.replace("orchestral", "orch");
					else if ("guitars-electric-distorted".equals(s)) s = "guitars-elec-dist";
					else if ("basses-electric-distorted".equals(s)) s = "basses-elec-dist";
					if (s.length() > 15) s = s.substring(0, 15);
				}
				sb.append(s);
			}
			cachedShortenedCategories = sb.toString();
			// When nothing was shortened, the field takes the same String instance as
			// categoriesString. Calling getCategoriesString here also fills that cache as a side
			// effect.
			if (cachedShortenedCategories.equals(getCategoriesString())) cachedShortenedCategories = categoriesString;
		}
		return cachedShortenedCategories;
	}

	public String getCategoriesString() {
		if (categories == null) return "";
		if (categoriesString == null) {
			StringBuilder sb = new StringBuilder();
			boolean appended = false;
			for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
				Category category = (Category) iterator.next();
				if (appended) sb.append(" ");
				appended = true;
				sb.append(category.getName());
			}
			categoriesString = sb.toString();
		}
		return categoriesString;
	}

	public void setCategories(List categories) {
		// Clears the list in place, so any caller holding the list from getCategories sees the
		// change. If that same list is passed back in, clear() empties it before iteration, and
		// the result is an empty list.
		this.categories.clear();
		for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
			Category category = (Category) iterator.next();
			Category cached = (Category) categoryCache.get(category.getName());
			if (cached != null) {
				this.categories.add(cached);
				continue;
			}
			categoryCache.put(category.getName(), category);
			this.categories.add(category);
		}
	}
	
	@Override
	public short[] getCachedPCMData() {
		// Panel PCM wins whenever a panel is attached and has data. Otherwise the cached array is
		// returned, which is null until a load* method or setPcmData fills it.
		if (samplePanel != null && samplePanel.getPCMData() != null) return samplePanel.getPCMData();
		return originalPcmData;
	}

	public short[] getCachedOriginalPCMData() {
		return originalPcmData;
	}
	
	public short[] getPCMData() {
		// Reads from storage on every call and bypasses the cache.
		short[] result = SampleFiles.loadPcm(this);
		pcmLength = result.length;
		return result;
	}

	public final boolean hasAudioFile() {
		// For the "mmj" marker, a sample has audio only when it has a recording whose source file
		// probes with status 0. Every other filename is checked through SampleFiles.
		if (!"mmj".equals(filename)) return SampleFiles.hasFile(this);
		return getRecording() != null ? SampleLoader.probeFile(getRecording().getSourceFileName()).status == 0 : false;
	}

	public float getDefaultBars() {
		return defaultBars;
	}

	public void setDefaultBars(float defaultBars) {
		this.defaultBars = defaultBars;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getRefHash() {
		return refHash;
	}

	public void setRefHash(String refHash) {
		this.refHash = refHash;
	}

	public Recording getRecording() {
		return recording;
	}

	public void setRecording(Recording recording) {
		this.recording = recording;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}
	
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getUploadStatusText() {
		return uploadStatusText;
	}

	public void setUploadStatusText(String uploadStatusText) {
		this.uploadStatusText = uploadStatusText;
	}

	@Override
	public float getBars() {
		return defaultBars;
	}

	@Override
	public float getLoopBars() {
		return defaultBars;
	}

	@Override
	public float getPlayBars() {
		return defaultBars;
	}

	@Override
	public int getLoopCount() {
		return 0;
	}

	@Override
	public float getStartBar() {
		return 0;
	}

	@Override
	public boolean isLooped() {
		return looped;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	@Override
	public float getVolume() {
		return 1;
	}

	@Override
	public float getBalance() {
		return 0;
	}

	public SamplePanel getSamplePanel() {
		return samplePanel;
	}
	
	public void setSamplePanel(SamplePanel samplePanel) {
		this.samplePanel = samplePanel;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public final void enableLooping() {
		looped = true;
	}	
	
	public final void disableLooping() {
		looped = false;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
	
	public double getStartPosSec() {
		return startPosSec;
	}

	public void setStartPosSec(double startPosSec) {
		this.startPosSec = startPosSec;
	}

	public double getEndPosSec() {
		return endPosSec;
	}

	public void setEndPosSec(double endPosSec) {
		this.endPosSec = endPosSec;
	}
	
	public int getNoteKey() {
		return noteKey;
	}

	public void setNoteKey(int noteKey) {
		this.noteKey = noteKey;
	}
	
	public int getForceMonoMode() {
		return forceMonoMode;
	}

	public void setForceMonoMode(int forceMonoMode) {
		this.forceMonoMode = forceMonoMode;
	}

	public int getRealStartMarkerPos() {
		return realStartMarkerPos;
	}

	public void setRealStartMarkerPos(int realStartMarkerPos) {
		this.realStartMarkerPos = realStartMarkerPos;
	}

	public int getRealEndMarkerPos() {
		return realEndMarkerPos;
	}

	public void setRealEndMarkerPos(int realEndMarkerPos) {
		this.realEndMarkerPos = realEndMarkerPos;
	}

	public long getUploadedAt() {
		return uploadedAt;
	}

	public void setUploadedAt(long uploadedAt) {
		this.uploadedAt = uploadedAt;
	}

	public final void savePcmData() {
		// Writes the array chosen by getCachedPCMData, so an attached panel's data is saved in
		// preference to the cache.
		if (!"mmj".equals(filename)) SampleFiles.savePcm(this, getCachedPCMData(), false);
	}

	public final void applyGain(float gain) {
		if (!"mmj".equals(filename)) {
			if (gain != 1) {
				// Each sample is scaled in place in the array returned by getCachedPCMData, which
				// is the panel's array when one is present. A gain of exactly 1 skips scaling but
				// still saves.
				for (int i = 0; i < getCachedPCMData().length; i++) {
					// The cast to int truncates toward zero, so 3 * 0.5 gives 1. The result is
					// then clamped to the 16-bit range, so 20000 * 2 = 40000 is stored as 32767.
					int sample = (int) (getCachedPCMData()[i] * gain);
					if (sample > 32767) sample = 32767;
					if (sample < -32768) sample = -32768;
					getCachedPCMData()[i] = (short) sample;
				}
			}
			SampleFiles.savePcm(this, getCachedPCMData(), true);
		}
	}

	@Override
	public final Map toMap() {
		Map map = new HashMap();
		map.put("name", name);
		map.put("bpm", bpm);
		map.put("description", description);
		map.put("note", noteKey);
		map.put("numChannels", numChannels);
		map.put("rate", rate);
		map.put("type", type);

		map.put("origin", origin);
		// The "this" entry lets a consumer of the map reach the sample object itself alongside its
		// plain fields.
		map.put("this", this);
		
		return map;
	}

	@Override
	public List getPlayables() {
		return Collections.singletonList((Playable) this);
	}

	public final void clearPcmCache() {
		originalPcmData = null;
	}

	public final void loadPcmCache() {
		// Resamples the file data to the session playback rate. A cache already filled at another
		// rate is kept as it is.
		if (originalPcmData == null) originalPcmData = SampleUtils.resampleToRate(this, getPCMData(), AppSession.getInstance().playbackRate);
	}

	public final void loadPcmWithPitch(int cents) {
		if (originalPcmData == null) {
			originalPcmData = SampleUtils.resampleToRate(this, getPCMData(), AppSession.getInstance().playbackRate);
			if (cents != 0) {
				// Pitch shift in cents becomes a target rate of playbackRate * 2^(cents/1200). At
				// 44100, +1200 cents gives 88200 and +100 cents gives 46722, after truncation of
				// 46722.3.
				int finalRate = (int) (AppSession.getInstance().playbackRate * Math.pow(2, cents / 1200.0));
				originalPcmData = SampleUtils.resampleWithSoundTouch(this, originalPcmData, AppSession.getInstance().playbackRate, finalRate);
			}
		}
	}

	public final void loadPcmWithRate(int rate) {
		if (originalPcmData == null) originalPcmData = SampleUtils.resampleToRate(this, getPCMData(), rate);
	}

	public final void loadPcmData() {
		// Stores the file data at its own rate, without resampling.
		if (originalPcmData == null) originalPcmData = getPCMData();
	}

	public final void setPcmData(short[] pcmData) {
		this.originalPcmData = pcmData;
	}

	/**
	 * The copy points refId at the root sample: the source's refId if it has one, otherwise the
	 * source's unique id. Filename, categories, recording, looping, origin and project are not
	 * carried over. The panel and PCM array are shared rather than duplicated, so an in-place
	 * change such as applyGain affects both samples.
	 */
	public final Sample copy() {
		Sample result = new Sample();
		result.setBpm(getBpm());
		if (getRefId() != null) result.setRefId(getRefId());
		else result.setRefId(getUniqueId());
		result.setDefaultBars(getDefaultBars());
		result.setName(getName());
		result.setNumChannels(getNumChannels());
		result.setSamplePanel(getSamplePanel());
		result.setDescription(getDescription());
		result.setNoteKey(noteKey);
		result.setEndPosSec(endPosSec);
		result.setStartPosSec(startPosSec);
		result.setForceMonoMode(forceMonoMode);
		result.setRealStartMarkerPos(realStartMarkerPos);
		result.setRealEndMarkerPos(realEndMarkerPos);
		result.setRate(rate);
		result.setType(type);
		result.setNormalized(normalized);
		result.originalPcmData = originalPcmData;
		
		return result;
	}

	@Override
	public PlayableComponent getPlayableComponent() {
		// Falls back to the sample itself when no separate component has been set.
		return playableComponent != null ? playableComponent : this;
	}

	public void setPlayableComponent(PlayableComponent playableComponent) {
		this.playableComponent = playableComponent;
	}

	// UnitOfWork operations

	public final void persist(UnitOfWork unitOfWork) {
		unitOfWork.markChanged(this);
	}

	public final void persistWithRelations(UnitOfWork unitOfWork, DatabaseHelper d) {
		// Deletes this sample with its links to the stored categories and, if present, the
		// recording.
		unitOfWork.markDeleted(this);
		// Links are taken from the stored relations rather than the in-memory category list, so
		// stored links are removed even if that list was edited.
		List assign = d.queryRelated(this, "R_sample_category", Category.class);
		for (Iterator iterator = assign.iterator(); iterator.hasNext();) {
			Category category = (Category) iterator.next();
			unitOfWork.removeLink(new RelationLink(this, category, "R_sample_category"));
		}
		// Reloads the recording from the database, replacing any recording set on this object
		// before unlinking it.
		loadRecording(d);
		if (recording != null) unitOfWork.removeLink(new RelationLink(this, recording, "R_sample_recording"));
	}

	// PlayableComponent: not much to do as we ourselves are the play component

	@Override
	public PlayableData getPlayableData() {
		return this;
	}

	@Override
	public Part getPart() {
		return null;
	}

	@Override
	public boolean isMuted() {
		return false;
	}

	@Override
	public boolean isMultiSampled() {
		return false;
	}

	@Override
	public Pattern getPattern() {
		return null;
	}

	@Override
	public MultiSample getMultiSample() {
		return null;
	}

	@Override
	public float getStartBarDiff() {
		return 0;
	}

	public String getCachedAuthor() {
		// Without a recording the result is "unknown" and nothing is cached. A blank author caches
		// "unknown". Author X with organization Y gives "X, Y", and a non-null empty organization
		// still appends ", ".
		if (recording == null) return "unknown";
		if (cachedAuthor != null) return cachedAuthor;
		cachedAuthor = "unknown";
		StringBuilder sb = new StringBuilder();
		if (recording.getAuthor() != null && recording.getAuthor().trim().length() > 0) {
			sb.append(recording.getAuthor());
			if (recording.getOrganization() != null) sb.append(", ").append(recording.getOrganization());
			cachedAuthor = sb.toString();
		}
		return cachedAuthor;
	}

	public Integer getCachedLicenseType() {
		return recording == null ? null : recording.getLicenseType();
	}

	public Integer getCachedOrigin() {
		return getOrigin();
	}

	public final void refreshCachedAuthor() {
		// Clears the cached value and rebuilds it immediately from the current recording. Call it
		// after changing the recording or its author details.
		cachedAuthor = null; getCachedAuthor();
	}

	@Override
	public int getTrack() {
		return 0;
	}

	/**
	 * The playback control methods below do nothing, because a bare sample keeps no play state of
	 * its own.
	 */
	@Override
	public final void setPlayRangeStacked(float startBar, float endBar, boolean adjustStackPlayList) { }

	@Override
	public final void stop() { }

	@Override
	public float getMuteFromBar() {
		return 0;
	}

	@Override
	public float getMuteToBar() {
		return 0;
	}

	@Override
	public boolean isStacked() {
		return false;
	}

	@Override
	public List getPlayablesInSequence() {
		return getPlayables();
	}

	@Override
	public final void start() { }

	@Override
	public final void reset() { }

	@Override
	public boolean isFreshlyQueued() {
		return false;
	}

	@Override
	public float getQueuedBar(int seqNo) {
		return 0;
	}

	@Override
	public final void tick(float bars) { }

	@Override
	public final float getVolumeAt(double pos) {
		return getVolume();
	}

	@Override
	public final float getBalanceAt(double pos) {
		return getBalance();
	}

	@Override
	public float getFxSend() {
		return 0;
	}

	@Override
	public int getFxChannel() {
		return 0;
	}

	@Override
	public float getReverbSend() {
		return 0;
	}

	@Override
	public boolean isTempMuted() {
		return false;
	}

	@Override
	public final void setPlayRange(float startBar, float endBar) { }

	@Override
	public final Float getNextBar(float atBar) {
		return null;
	}

	@Override
	public final void release() { }

	public final void markTemporary() {
		// While this flag is set, getFilename adds the "~tmp" suffix to the id-based name.
		temporaryFile = true;
	}

	public final void unmarkTemporary() {
		temporaryFile = false;
	}
	
	/**
	 * Orders samples by ascending note key. Because the comparator is raw, a non-Sample argument
	 * throws ClassCastException.
	 */
	public static final Comparator noteKeyComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Sample t1 = (Sample) o1;
			Sample t2 = (Sample) o2;
			return Integer.valueOf(t1.getNoteKey()).compareTo(t2.getNoteKey());
		}
	};

}
