/*
 * Represents one note of a pattern and implements Playable so it can be played like other playable
 * items. Its stored values are start bar, key, length, velocity and accent, while the public
 * fields suppressed, leading, enhancedNoteLengthBars and soloRamps are filled by
 * Pattern.resolveSoloNotes. Volume comes from velocity, PCM data from the shared SampleCache, and
 * channel count and playable data from customPlayableData or, when that is null, a shared fallback
 * sample. Length queries fall back from the stretched length to the plain one and can be shifted
 * for shuffle taken from the part or the pattern.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.norrelia.ufxloops.core.PlaybackScheduler;
import de.norrelia.ufxloops.core.SampleCache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternNote extends BOBase implements Playable {
	/**
	 * Compares start bars with Float.compareTo; Pattern uses it to keep its note lists in time
	 * order.
	 */
	public static final Comparator startBarComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			PatternNote s1 = (PatternNote) o1;
			PatternNote s2 = (PatternNote) o2;

			return Float.valueOf(s1.getStartBar()).compareTo(Float.valueOf(s2.getStartBar()));
		}
	};

	/**
	 * Shared by every note without custom playable data: id 0, one channel.
	 */
	private static Sample fallbackSample;
	static {
		fallbackSample = new Sample();
		fallbackSample.setId(0);
		fallbackSample.setNumChannels(1);

	}

	private float startBar;

	private int noteKey;

	private float noteLengthBars;

	public boolean suppressed;

	/**
	 * Null means not yet decided by resolveSoloNotes, which sets it true for a note that leads and
	 * carries ramps.
	 */
	public Boolean leading;

	/**
	 * Zero means not stretched; getEnhancedNoteLengthBars then falls back to the plain length.
	 */
	public float enhancedNoteLengthBars;

	public List soloRamps;

	private float velocity = 1f;

	private boolean accented;

	public String uniqueId = null;

	@Override
	public float getStartBar() {
		return startBar;
	}

	public void setStartBar(float startBar) {
		this.startBar = startBar;
	}

	public int getNoteKey() {
		return noteKey;
	}

	public void setNoteKey(int noteKey) {
		this.noteKey = noteKey;
	}

	public float getNoteLengthBars() {
		// A stored length of 0 is reported as 1/32 bar, so every note has a positive length.
		return noteLengthBars == 0 ? 1f / 32f : noteLengthBars;
	}

	public void setNoteLengthBars(float noteLengthBars) {
		this.noteLengthBars = noteLengthBars;
	}

	public float getVelocity() {
		return velocity;
	}

	public void setVelocity(float velocity) {
		this.velocity = velocity;
	}

	public boolean isAccented() {
		return accented;
	}

	public void setAccented(boolean accented) {
		this.accented = accented;
	}

	@Override
	public final Map toMap() {
		Map ret = new HashMap();
		ret.put("noteKey", noteKey);
		// Writes the raw stored length, so a note stored with 0 shows 0 here, not 1/32.
		ret.put("noteLengthBars", noteLengthBars);
		ret.put("startBar", startBar);
		ret.put("velocity", velocity);
		ret.put("this", this);
		return ret;
	}

	/**
	 * The pattern must be set before calling; a note without an id is linked to it and added to
	 * its list, which does nothing if the note is already there.
	 */
	public final void persist(UnitOfWork uow) {
		uow.markChanged(this);
		if (getId() == null) {
			uow.addLink(new RelationLink(getPattern(), this, "R_pattern_patternNote"));
			getPattern().addNote(this);
		}
	}

	private Pattern pattern;

	public PlayableData customPlayableData;

	public int queueIndex;
	public int repeatCount;
	public int bufferIndex;
	public int sampleIndex;
	public SampleNote sampleNote;

	@Override
	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public float getLoopBars() {
		return 0;
	}

	@Override
	public float getPlayBars() {
		return 0;
	}

	@Override
	public int getLoopCount() {
		return 0;
	}

	@Override
	public String getName() {
		return "" + noteKey;
	}

	@Override
	public int getNumChannels() {
		if (customPlayableData != null) {
			return customPlayableData.getNumChannels();
		}
		return fallbackSample.getNumChannels();
	}

	@Override
	public short[] getCachedPCMData() {
		return SampleCache.INSTANCE.getPatternData(this);
	}

	@Override
	public float getVolume() {
		return getVelocity();
	}

	@Override
	public float getBalance() {
		return 0;
	}

	@Override
	public final float getVolumeAt(double beat) {
		return getVolume();
	}

	@Override
	public final float getBalanceAt(double beat) {
		return getBalance();
	}

	@Override
	public double getBpm() {
		return 0;
	}

	@Override
	public boolean isMultiSampled() {
		return false;
	}

	@Override
	public MultiSample getMultiSample() {
		// Requires a pattern; the multi sample comes from the pattern, not the note.
		return getPattern().getDefaultMultiSample();
	}

	@Override
	public PlayableComponent getPlayableComponent() {
		// Requires both a pattern and a sample in slot on that pattern.
		return getPattern().getSampleInSlot().getPlayableComponent();
	}

	@Override
	public boolean isFreshlyQueued() {
		return false;
	}

	@Override
	public float getQueuedBar(int index) {
		return 0;
	}

	@Override
	public final void reset() {
	}

	@Override
	public boolean isMuted() {
		// Null-guarded: a note without a pattern or sample in slot counts as not muted.
		return getPattern() != null && getPattern().getSampleInSlot() != null
				&& (getPattern().getSampleInSlot().isMuted() || getPattern().getSampleInSlot().isTempMuted());
	}

	@Override
	public boolean isTempMuted() {
		return false;
	}

	@Override
	public final void tick(float bar) {
	}

	@Override
	public PlayableData getPlayableData() {
		return customPlayableData != null ? customPlayableData : fallbackSample;
	}

	/**
	 * Persists the target first, so the target's pattern must already be set; the values are
	 * copied after that.
	 */
	public final void copyTo(PatternNote targetNote, UnitOfWork uow) {

		targetNote.persist(uow);
		targetNote.setAccented(accented);
		targetNote.setNoteKey(noteKey);
		targetNote.setNoteLengthBars(noteLengthBars);
		targetNote.setStartBar(startBar);
		targetNote.setVelocity(velocity);
	}

	/**
	 * Copies the same values as copyTo but records nothing and does not touch the target's
	 * pattern.
	 */
	public final void copyValues(PatternNote targetNote) {

		targetNote.setAccented(accented);
		targetNote.setNoteKey(noteKey);
		targetNote.setNoteLengthBars(noteLengthBars);
		targetNote.setStartBar(startBar);
		targetNote.setVelocity(velocity);
	}

	public float getEnhancedNoteLengthBars() {
		// Example: a note of length 0.25 stretched to 0.375 reports 0.375; unstretched it reports
		// 0.25.
		return enhancedNoteLengthBars != 0 ? enhancedNoteLengthBars : getNoteLengthBars();
	}

	public float getEnhancedNoteLengthBarsWithShuffleAdjustments() {
		boolean hasShuffle = false;
		boolean eighthShuffle = false;
		
		Part part = null;
		
		// Each step of the chain is null-checked, so a note outside a rack simply has no part.
		if(getPattern() != null && getPattern().getSampleInSlot() != null && getPattern().getSampleInSlot().getSlot() != null && getPattern().getSampleInSlot().getSlot().getRack() != null) {
			part = getPattern().getSampleInSlot().getSlot().getRack().getPart();
		}
		
		// Shuffle set on the part wins over shuffle set on the pattern.
		if (part != null && part.isShuffle()) {
			eighthShuffle = part.isShuffle8ths();
			hasShuffle = true;
		} else if (getPattern() != null && getPattern().isShuffle()) {
			eighthShuffle = getPattern().isShuffle8ths();
			hasShuffle = true;
		}
		if (hasShuffle) {
			if (PlaybackScheduler.isShuffleBeat(getPattern(), part, startBar)) {
				// Only notes stored as exactly an 8th (8th shuffle) or a 16th (16th shuffle) are
				// adjusted; a shuffle beat shortens them by the offset.
				if (eighthShuffle && noteLengthBars == 1f / 8f) {
					return getEnhancedNoteLengthBars() - PlaybackScheduler.getShuffleOffset(getPattern(), part);
				}
				if (!eighthShuffle && noteLengthBars == 1f / 16d) {
					return getEnhancedNoteLengthBars() - PlaybackScheduler.getShuffleOffset(getPattern(), part);
				}
			} else {
				// The fractional bar position decides which off-shuffle notes are lengthened; with
				// 8th shuffle these are notes at 0, 1/4, 1/2 or 3/4 of a bar.
				float part16th = startBar - (int) startBar;
				if (eighthShuffle && noteLengthBars == 1f / 8f) { // 8th
					if (part16th == 0 || part16th == (1f / 4f) || part16th == (1f / 2f) || part16th == (3f / 4f)) {
						return getEnhancedNoteLengthBars() + PlaybackScheduler.getShuffleOffset(getPattern(), part);
					}
				} else if (!eighthShuffle && noteLengthBars == 1f / 16f) { // 16th
					// Folds the second half of the bar onto the first: start 2.625 gives 0.625,
					// then 0.125, which matches and is lengthened.
					if (part16th >= (1f / 2f)) {
						part16th = part16th - 1f / 2f;
					}
					if (part16th == (0f) || part16th == (1f / 8f) || part16th == (1f / 4f) || part16th == (3f / 8f)) {
						return getEnhancedNoteLengthBars() + PlaybackScheduler.getShuffleOffset(getPattern(), part);
					}
				}
			}
		}

		// Notes not adjusted above, or with no shuffle active, keep the stretched length.
		return getEnhancedNoteLengthBars();
	}
}
