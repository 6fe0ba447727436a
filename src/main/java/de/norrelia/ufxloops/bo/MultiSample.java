/*
 * Models a multi-sample, a sound holding a list of sample notes, plus static tables mapping drum
 * note numbers to names and positions and note numbers to pitch names. The note list is kept
 * linked both ways: each note gets a back-reference when loaded or added, and when type is 2 the
 * list is re-sorted after each change. save links a new multi-sample to its sample in slot, and
 * copyTo saves the target if it is new and copies every note onto it.
 */
package de.norrelia.ufxloops.bo;

import android.util.SparseArray;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiSample extends BOBase {
	/**
	 * Drum notes in display order; index i pairs with drumNames[i], so 36 is "Kick" and 38 is
	 * "Snare". Both arrays hold 32 entries and must keep the same length and order.
	 */
	public static int[] drumNotes = new int[] { 36, 38, 37, 39, 41, 43, 47, 50, 44, 42, 46, 51, 53, 49, 57,
			52, 64, 63, 66, 65, 61, 60, 56, 54, 80, 81, 69, 75, 58, 68, 67, 55 };
	public static String[] drumNames = new String[] { "Kick",
			"Snare",
			"SideStick",
			"Clap",
			"TomLo2",
			"TomLo1",
			"TomMid",
			"TomHi",
			"HH Pedal",
			"HH Closed",
			"HH Open",
			"Ride",
			"Ride Bell",
			"Crash1",
			"Crash2",
			"China",
			"CongaLo",
			"CongaHi",
			"TimbaleLo",
			"TimbaleHi",
			"BongoLo",
			"BongoHi",
			"Cow Bell",
			"Tambourine",
			"Triangle Mute",
			"Triangle Open",
			"Cabasa",
			"Claves",
			"Vibraslap",
			"AgogoLo",
			"AgogoHi",
			"Splash"
	};

	/**
	 * Holds a name for every note number from 35 to 82; a SparseArray keyed by int avoids boxing
	 * the keys.
	 */
	public static SparseArray noteNames;

	static {
		noteNames = new SparseArray();
		noteNames.put(35, "Kick 2");
		noteNames.put(36, "Kick 1");
		noteNames.put(37, "Side Stick");
		noteNames.put(38, "Snare Drum 1");
		noteNames.put(39, "Hand Clap");
		noteNames.put(40, "Snare Drum 2");
		noteNames.put(41, "Low Tom 2");
		noteNames.put(42, "Closed Hihat");
		noteNames.put(43, "Low Tom 1");
		noteNames.put(44, "Pedal HiHat");
		noteNames.put(45, "Mid Tom 2");
		noteNames.put(46, "Open HiHat");
		noteNames.put(47, "Mid Tom 1");
		noteNames.put(48, "High Tom 2");
		noteNames.put(49, "Crash Cymbal 1");
		noteNames.put(50, "High Tom 1");
		noteNames.put(51, "Ride Cymbal 1");
		noteNames.put(52, "Chinese Cymbal");
		noteNames.put(53, "Ride Bell");
		noteNames.put(54, "Tambourine");
		noteNames.put(55, "Splash Cymbal");
		noteNames.put(56, "Cowbell");
		noteNames.put(57, "Crash Cymbal 2");
		noteNames.put(58, "Vibraslap");
		noteNames.put(59, "Ride Cymbal 2");
		noteNames.put(60, "High Bongo");
		noteNames.put(61, "Low Bongo");
		noteNames.put(62, "Mute High Conga");
		noteNames.put(63, "Open High Conga");
		noteNames.put(64, "Low Conga");
		noteNames.put(65, "High Timbale");
		noteNames.put(66, "Low Timbale");
		noteNames.put(67, "High Agogo");
		noteNames.put(68, "Low Agogo");
		noteNames.put(69, "Cabasa");
		noteNames.put(70, "Maracas");
		noteNames.put(71, "Short High Wistle");
		noteNames.put(72, "Long Low Wistle");
		noteNames.put(73, "Short Guiro");
		noteNames.put(74, "Long Guiro");
		noteNames.put(75, "Claves");
		noteNames.put(76, "High Wood Block");
		noteNames.put(77, "Low Wood Block");
		noteNames.put(78, "Mute Cuica");
		noteNames.put(79, "Open Cuica");
		noteNames.put(80, "Mute Triangle");
		noteNames.put(81, "Open Triangle");
		noteNames.put(82, "Other");
	}

	/**
	 * Inverse of drumNotes: each note number maps to its index there, e.g. 42 maps to 9 because
	 * drumNotes[9] is 42. Changing drumNotes means changing this map too.
	 */
	public static Map noteIndexes;

	static {
		noteIndexes = new HashMap();
		noteIndexes.put(36, 0);
		noteIndexes.put(38, 1);
		noteIndexes.put(37, 2);
		noteIndexes.put(39, 3);
		noteIndexes.put(41, 4);
		noteIndexes.put(43, 5);
		noteIndexes.put(47, 6);
		noteIndexes.put(50, 7);
		noteIndexes.put(44, 8);
		noteIndexes.put(42, 9);
		noteIndexes.put(46, 10);
		noteIndexes.put(51, 11);
		noteIndexes.put(53, 12);
		noteIndexes.put(49, 13);
		noteIndexes.put(57, 14);
		noteIndexes.put(52, 15);
		noteIndexes.put(64, 16);
		noteIndexes.put(63, 17);
		noteIndexes.put(66, 18);
		noteIndexes.put(65, 19);
		noteIndexes.put(61, 20);
		noteIndexes.put(60, 21);
		noteIndexes.put(56, 22);
		noteIndexes.put(54, 23);
		noteIndexes.put(80, 24);
		noteIndexes.put(81, 25);
		noteIndexes.put(69, 26);
		noteIndexes.put(75, 27);
		noteIndexes.put(58, 28);
		noteIndexes.put(68, 29);
		noteIndexes.put(67, 30);
		noteIndexes.put(55, 31);
	}

	/**
	 * Index equals note number: ten octaves of 12 names run from C-2 at 0 to B7 at 119, and eight
	 * more reach G8 at 127, 128 entries in all.
	 */
	public static List pitchNames;

	static {
		pitchNames = new ArrayList();
		for (int i = 0; i < 10; i++) {
			// The octave label is i - 2, so note 60 lands at i = 5, offset 0 and reads "C3";
			// sharps carry both spellings, as "C#Db3".
			pitchNames.add("C" + (i - 2));
			pitchNames.add("C#Db" + (i - 2));
			pitchNames.add("D" + (i - 2));
			pitchNames.add("D#Eb" + (i - 2));
			pitchNames.add("E" + (i - 2));
			pitchNames.add("F" + (i - 2));
			pitchNames.add("F#Gb" + (i - 2));
			pitchNames.add("G" + (i - 2));
			pitchNames.add("G#Ab" + (i - 2));
			pitchNames.add("A" + (i - 2));
			pitchNames.add("A#Bb" + (i - 2));
			pitchNames.add("B" + (i - 2));
		}
		// Only C8 to G8 follow, stopping at index 127.
		pitchNames.add("C8");
		pitchNames.add("C#Db8");
		pitchNames.add("D8");
		pitchNames.add("D#Eb8");
		pitchNames.add("E8");
		pitchNames.add("F8");
		pitchNames.add("F#Gb8");
		pitchNames.add("G8");
	}

	public static final Comparator nameComparator = new Comparator() {
		public int compare(final Object o1, final Object o2) {
			MultiSample l1 = (MultiSample) o1;
			MultiSample l2 = (MultiSample) o2;
			// A null first name sorts before anything and a null second name after; otherwise
			// names compare lowercased in the English locale, so "bass" and "Bass" are equal.
			return l1.getName() == null ? -1
					: l2.getName() == null ? 1 : l1.getName().toLowerCase(Locale.ENGLISH)
							.compareTo(l2.getName().toLowerCase(Locale.ENGLISH));
		}
	};
	private String name;
	private String description;
	private int type;
	private int origin;
	private String soundFile;
	private String refId;
	private String refHash;
	/**
	 * Holds notes whose back-reference points at this multi-sample; for type 2 the list is kept in
	 * SampleNote.noteKeyOrder.
	 */
	private List<SampleNote> sampleNotes = new ArrayList<SampleNote>();
	private int uploadStatus;
	private String uploadStatusText;
	private long uploadedAt;
	private String styles;
	private String others;

	/**
	 * save uses this to link a new multi-sample to its slot.
	 */
	private SampleInSlot sampleInSlot;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(final String refId) {
		this.refId = refId;
	}

	public String getRefHash() {
		return refHash;
	}

	public void setRefHash(final String refHash) {
		this.refHash = refHash;
	}

	public String getSoundFile() {
		return soundFile;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(final int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getUploadStatusText() {
		return uploadStatusText;
	}

	public void setUploadStatusText(final String uploadStatusText) {
		this.uploadStatusText = uploadStatusText;
	}

	public long getUploadedAt() {
		return uploadedAt;
	}

	public void setUploadedAt(final long uploadedAt) {
		this.uploadedAt = uploadedAt;
	}

	public void setSoundFile(final String soundFile) {
		this.soundFile = soundFile;
	}

	public List<SampleNote> getSampleNotes() {
		return sampleNotes;
	}

	public void setSampleNotes(final List sampleNotes) {
		this.sampleNotes = sampleNotes;
	}

	public SampleInSlot getSampleInSlot() {
		return sampleInSlot;
	}

	public void setSampleInSlot(final SampleInSlot sampleInSlot) {
		this.sampleInSlot = sampleInSlot;
	}

	/**
	 * Replaces the current list with the notes related through R_multiSample_sampleNote and points
	 * each one back at this multi-sample; only type 2 gets sorted.
	 */
	public final void loadSampleNotes(final DatabaseHelper db) {
		setSampleNotes(db.queryRelated(this, "R_multiSample_sampleNote", SampleNote.class));
		for (SampleNote sn : (List<SampleNote>) sampleNotes) {
			sn.setMultiSample(this);
		}
		if (type == 2)
			Collections.sort(sampleNotes, SampleNote.noteKeyOrder);
	}

	@Override
	public final Map toMap() {
		// The map holds name, description and sound file, and the multi-sample itself under
		// "this".
		Map ret = new HashMap();
		ret.put("name", name);
		ret.put("description", description);
		ret.put("soundFile", soundFile);
		ret.put("this", this);
		return ret;
	}

	public final void addSampleNote(final SampleNote sn) {
		// contains uses equals, so a note already in the list is ignored and is neither re-linked
		// nor re-sorted.
		if (!sampleNotes.contains(sn)) {
			sampleNotes.add(sn);
			sn.setMultiSample(this);
			// Sorting after each add keeps a type 2 list ordered without a separate pass.
			if (type == 2)
				Collections.sort(sampleNotes, SampleNote.noteKeyOrder);
		}
	}

	public final void save(final UnitOfWork uow) {
		uow.markChanged(this);
		// Only a new multi-sample with a slot is linked, and the slot is then pointed at this
		// object; one with an id is only marked changed.
		if (getId() == null && getSampleInSlot() != null) {
			uow.addLink(new RelationLink(getSampleInSlot(), this, "R_sampleInSlot_multiSample"));
			getSampleInSlot().setMultiSample(this);
		}
	}

	public final void copyTo(final MultiSample otherSam, final UnitOfWork uow) {
		// The target is saved first when new, so it is registered, and linked to its slot if it
		// has one, before any note refers to it.
		if (otherSam.getId() == null) {
			otherSam.save(uow);
		}
		for (SampleNote sn : (List<SampleNote>) sampleNotes) {
			// Each copy starts as a new SampleNote pointing at the target, and copying its
			// contents is left to SampleNote.copyTo; name, type and the other fields of the
			// multi-sample itself are not copied here.
			SampleNote otherSn = new SampleNote();
			otherSn.setMultiSample(otherSam);
			sn.copyTo(otherSn, uow);
		}
	}

	public String getStyles() {
		return styles;
	}

	public void setStyles(String styles) {
		this.styles = styles;
	}

	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}

}
