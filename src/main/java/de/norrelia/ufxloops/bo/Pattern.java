/*
 * Holds a loop pattern's settings and its notes, and keeps the notes sorted by start bar with each
 * note pointing back to this pattern. Notes and the default multi sample are read through
 * DatabaseHelper relations. persist, copyTo and deleteWithDependencies record changes and relation
 * links in a UnitOfWork. copyToWithLoad duplicates settings and note values with no persistence.
 * resolveSoloNotes works over the sorted notes of a solo pattern to decide which notes sound, how
 * far each leading note is stretched and which pitch ramps it carries, and the soloResolved flag
 * caches that result until loadPatternNotes clears it.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.norrelia.ufxloops.core.GridCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Pattern extends BOBase {

	/**
	 * Orders patterns by name ignoring case, lower-casing with English rules so the result doesn't
	 * depend on the default locale; a pattern whose name is null is placed before the other.
	 */
	public static final Comparator nameComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Pattern s1 = (Pattern) o1;
			Pattern s2 = (Pattern) o2;

			if (s1.getName() == null) {
				return -1;
			}

			if (s2.getName() == null) {
				return 1;
			}

			return s1.getName().toLowerCase(Locale.ENGLISH).compareTo(s2.getName().toLowerCase(Locale.ENGLISH));
		}
	};

	private String name;

	private int type;

	private boolean template;

	private float bars;

	private int quantize;

	private int transposeOctaves;

	private boolean solo;

	/**
	 * Set by resolveSoloNotes once its results are computed and cleared by loadPatternNotes, so a
	 * freshly loaded note list is resolved again on the next call.
	 */
	public boolean soloResolved;

	private MultiSample defaultMultiSample;

	private SampleInSlot sampleInSlot;

	private int attackMillis;

	private boolean sustained;

	private boolean shuffle;

	private int shufflePercent;

	private boolean shuffle8ths;

	private double bpm = 120d;

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public int getShufflePercent() {
		return shufflePercent;
	}

	public void setShufflePercent(int shufflePercent) {
		this.shufflePercent = shufflePercent;
	}

	public boolean isShuffle8ths() {
		return shuffle8ths;
	}

	public void setShuffle8ths(boolean shuffle8ths) {
		this.shuffle8ths = shuffle8ths;
	}

	public boolean isSustained() {
		return sustained;
	}

	public void setSustained(boolean sustained) {
		this.sustained = sustained;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultMultiUniqueId() {
		if (getDefaultMultiSample() != null)
			return getDefaultMultiSample().getUniqueId();
		return null;
	}

	public float getBars() {
		return bars;
	}

	public void setBars(float bars) {
		this.bars = bars;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public int getQuantize() {
		return quantize;
	}

	public void setQuantize(int quantize) {
		this.quantize = quantize;
	}

	public int getTransposeOctaves() {
		return transposeOctaves;
	}

	public void setTransposeOctaves(int transposeOctaves) {
		this.transposeOctaves = transposeOctaves;
	}

	public boolean isSolo() {
		return solo;
	}

	public void setSolo(boolean solo) {
		this.solo = solo;
	}

	public double getBpm() {
		return bpm;
	}

	public void setBpm(double bpm) {
		this.bpm = bpm;
	}

	public int getAttackMillis() {
		return attackMillis;
	}

	public void setAttackMillis(int attackMillis) {
		this.attackMillis = attackMillis;
	}

	public SampleInSlot getSampleInSlot() {
		return sampleInSlot;
	}

	public void setSampleInSlot(SampleInSlot sampleInSlot) {
		this.sampleInSlot = sampleInSlot;
	}

	/**
	 * Kept in start-bar order by addNote and the loaders; setPatternNotes replaces it as given,
	 * with no sorting and no back references.
	 */
	private List<PatternNote> patternNotes = new ArrayList<PatternNote>();

	public Pattern() {
	}

	public List<PatternNote> getPatternNotes() {
		return patternNotes;
	}

	public MultiSample getDefaultMultiSample() {
		return defaultMultiSample;
	}

	public void setDefaultMultiSample(MultiSample defaultSample) {
		this.defaultMultiSample = defaultSample;
	}

	public void setPatternNotes(List patternNotes) {
		this.patternNotes = patternNotes;
	}

	/**
	 * Ignores null and notes already in the list (by equals), sets the note's back reference, then
	 * re-sorts; Collections.sort is stable, so notes with equal start bars keep their insertion
	 * order.
	 */
	public final void addNote(PatternNote note) {
		if (note == null)
			return;
		if (patternNotes.contains(note))
			return;
		patternNotes.add(note);
		note.setPattern(this);
		Collections.sort(patternNotes, PatternNote.startBarComparator);
	}

	/**
	 * Replaces the note list with the stored related notes, points each at this pattern and sorts
	 * them, and resets soloResolved so solo ramps are recomputed for the new list.
	 */
	public final void loadPatternNotes(DatabaseHelper manager) {
		soloResolved = false;
		setPatternNotes(manager.queryRelated(this, "R_pattern_patternNote", PatternNote.class));
		// If the query yields null, the list stays null and the loop and sort are skipped.
		if (patternNotes != null) {
			for (Iterator iter = patternNotes.iterator(); iter.hasNext();) {
				PatternNote item = (PatternNote) iter.next();
				item.setPattern(this);
			}
			Collections.sort(patternNotes, PatternNote.startBarComparator);
		}
	}

	public final void loadDefaultMultiSample(DatabaseHelper manager) {
		setDefaultMultiSample((MultiSample) manager.queryFirstRelated(this, "R_multiSample_pattern", MultiSample.class));
	}

	@Override
	public final Map toMap() {
		Map ret = new HashMap();
		ret.put("name", name);

		// Truncates bars to two decimals rather than rounding: 1.5 becomes 150, then 1.5 again,
		// while 2.999 becomes 299, then 2.99.
		float barFloat = (int) (bars * 100) / 100f;

		// Whole numbers are written without a fraction, so 4.0 is shown as "4" and 1.5 as "1.5".
		ret.put("bars", ((int) barFloat == barFloat ? "" + (int) barFloat : "" + barFloat));
		ret.put("this", this);
		return ret;
	}

	/**
	 * Always marks the pattern changed; links are added only while it has no id, so a stored
	 * pattern's links are not added again.
	 */
	public final void persist(UnitOfWork uow) {
		uow.markChanged(this);
		if (getId() == null) {
			// A sample in slot whose id is 0 is not linked; one with a null or any other id is
			// linked and given this pattern as its own.
			if (getSampleInSlot() != null && (getSampleInSlot().getId() == null || getSampleInSlot().getId() != 0)) {
				uow.addLink(new RelationLink(getSampleInSlot(), this, "R_sampleInSlot_pattern"));
				getSampleInSlot().setPattern(this);
			}
			if (getDefaultMultiSample() != null) {
				uow.addLink(new RelationLink(getDefaultMultiSample(), this, "R_multiSample_pattern"));
			}
		}
	}

	/**
	 * Removes only the first note with the same key and start bar, compared by value rather than
	 * by identity; the argument must not be null.
	 */
	public final void removeNote(PatternNote note) {
		int i = 0;
		boolean deleted = false;
		if (patternNotes != null) {
			for (Iterator iter = patternNotes.iterator(); iter.hasNext();) {
				PatternNote element = (PatternNote) iter.next();
				if (element.getNoteKey() == note.getNoteKey() && element.getStartBar() == note.getStartBar()) {
					deleted = true;
					break;
				}
				i++;
			}
			// Uses the int overload, so this removes by index, not by object.
			if (deleted)
				patternNotes.remove(i);
		}
	}

	/**
	 * A target with no id gets the settings and a persistent link set first; a target that already
	 * has an id keeps its settings and only receives copies of the notes, appended to those it
	 * has.
	 */
	public final void copyTo(Pattern targetPattern, UnitOfWork uow) {
		boolean persisted = targetPattern.getId() != null;
		if (!persisted) {
			// Set before persist so persist sees the multi sample and records its link.
			targetPattern.setDefaultMultiSample(defaultMultiSample);
			targetPattern.persist(uow);
			targetPattern.setName(name);
			targetPattern.setBars(bars);
			targetPattern.setQuantize(quantize);
			targetPattern.setSolo(solo);
			targetPattern.setBpm(bpm);
			targetPattern.setAttackMillis(attackMillis);
			targetPattern.setSustained(sustained);
			targetPattern.setShuffle(shuffle);
			targetPattern.setShuffle8ths(shuffle8ths);
			targetPattern.setShufflePercent(shufflePercent);
			targetPattern.setType(type);
			targetPattern.setTransposeOctaves(transposeOctaves);
		}
		// Each new note is added to the target before copying because PatternNote.copyTo persists
		// it, and that persist needs the note's pattern to build its relation link.
		for (Iterator iter = getPatternNotes().iterator(); iter.hasNext();) {
			PatternNote element = (PatternNote) iter.next();
			PatternNote newNote = new PatternNote();
			targetPattern.addNote(newNote);
			element.copyTo(newNote, uow);
		}
		// The new notes were sorted by addNote while their start bar was still 0, so the list must
		// be sorted again once their real start bars are set.
		Collections.sort(targetPattern.getPatternNotes(), PatternNote.startBarComparator);
	}

	/**
	 * Rebuilds the target's settings and notes from this pattern without touching the UnitOfWork;
	 * with loadPatternNotes set, this pattern's own notes are first re-read from the database.
	 */
	public final void copyToWithLoad(Pattern targetPattern, DatabaseHelper manager, boolean loadPatternNotes) {
		targetPattern.setDefaultMultiSample(defaultMultiSample);
		// Clearing first makes the target hold exactly this pattern's notes instead of appending
		// to old ones.
		targetPattern.getPatternNotes().clear();
		targetPattern.setName(name);
		targetPattern.setBars(bars);
		targetPattern.setQuantize(quantize);
		targetPattern.setType(type);
		targetPattern.setSolo(solo);
		targetPattern.setTransposeOctaves(transposeOctaves);
		targetPattern.setAttackMillis(attackMillis);
		targetPattern.setSustained(sustained);
		targetPattern.setShuffle(shuffle);
		targetPattern.setShuffle8ths(shuffle8ths);
		targetPattern.setShufflePercent(shufflePercent);
		if (loadPatternNotes) {
			loadPatternNotes(manager);
		}
		for (Iterator iter = getPatternNotes().iterator(); iter.hasNext();) {
			PatternNote element = (PatternNote) iter.next();
			PatternNote newNote = new PatternNote();
			targetPattern.addNote(newNote);
			element.copyValues(newNote);
		}
		// Needed for the same reason as in copyTo: the notes were added before their start bars
		// were copied.
		Collections.sort(targetPattern.getPatternNotes(), PatternNote.startBarComparator);

	}

	/**
	 * Marks the pattern and its notes deleted and removes their links. Notes and multi sample are
	 * reloaded first so the links removed below match the stored state.
	 */
	public final void deleteWithDependencies(UnitOfWork uow, DatabaseHelper manager) {
		uow.markDeleted(this);

		loadPatternNotes(manager);
		loadDefaultMultiSample(manager);

		if (getDefaultMultiSample() != null) {
			uow.removeLink(new RelationLink(getDefaultMultiSample(), this, "R_multiSample_pattern"));
		}

		// Each note is marked deleted and its link to this pattern removed, using the list just
		// reloaded.
		for (Iterator iter = getPatternNotes().iterator(); iter.hasNext();) {
			PatternNote element = (PatternNote) iter.next();
			uow.markDeleted(element);
			uow.removeLink(new RelationLink(this, element, "R_pattern_patternNote"));
		}
	}

	/**
	 * Runs only for solo patterns of type 2, and only once until soloResolved is cleared; notes
	 * must already be sorted by start bar, since the inner scan relies on it. Across the scan, the
	 * notes that stay unsuppressed are the ones that sound, and each leading note's stretched
	 * length and ramps describe the glides it plays in place of the suppressed notes.
	 */
	public final void resolveSoloNotes() {
		if (soloResolved || getType() != 2 || !isSolo()) {
			return;
		}

		// Clears earlier results so each note starts undecided (leading null) and unstretched;
		// suppressed is not reset here but is set again below.
		for (Iterator iter = getPatternNotes().iterator(); iter.hasNext();) {
			PatternNote element = (PatternNote) iter.next();
			element.soloRamps = null;
			element.leading = null;
			element.enhancedNoteLengthBars = 0;
		}

		// A note whose leading is already set was decided while scanning an earlier note and is
		// skipped.
		for (Iterator items1 = getPatternNotes().iterator(); items1.hasNext();) {
			PatternNote item1 = (PatternNote) items1.next();
			if (item1.leading != null) {
				continue;
			}
			// Notes without a sample note cannot sound and are suppressed outright.
			if (item1.sampleNote == null) {
				item1.leading = false;
				item1.suppressed = true;
				continue;
			}
			item1.suppressed = false;
			item1.leading = false;
			boolean hasLeadingRamp = false;

			GridCell leadingRamp = null;

			// The current end is recomputed for every candidate because item1 can be replaced and
			// its stretched length can grow during this scan.
			for (Iterator items2 = getPatternNotes().iterator(); items2.hasNext();) {
				PatternNote item2 = (PatternNote) items2.next();
				float currentStartBar = item1.getStartBar();
				float currentEndBar = currentStartBar + item1.getEnhancedNoteLengthBars();
				// Only notes starting at or after the current note are candidates.
				if (item2 == item1 || item2.getStartBar() < item1.getStartBar()) {
					continue;
				}
				// The ramps below use scaleX and scaleY as bar offsets from the leading note's
				// start and x and y as pitch offsets; a note starting before the end of the last
				// ramp is swallowed by it.
				if (leadingRamp != null && item2.getStartBar() < item1.getStartBar() + leadingRamp.scaleY) {
					// case: item2 is already within a ramp
					// => suppress
					item2.suppressed = true;
					item2.leading = false;
					continue;
				}
				// For notes starting together, the shorter one leads and the longer one only sets
				// how far it is stretched.
				if (item2.getStartBar() == item1.getStartBar()) {
					if (hasLeadingRamp) {
						item2.leading = false;
						item2.suppressed = true;
						continue;
					}
					if (item2.leading == null) {
						if (item2.getNoteLengthBars() <= item1.getNoteLengthBars()) {
							// switch off current item, item2 becomes the current item
							hasLeadingRamp = true;

							item2.leading = true;
							item2.suppressed = false;
							item2.enhancedNoteLengthBars = item1.getNoteLengthBars();
							item1.suppressed = true;

							GridCell ramp = new GridCell();
							// 1. ramp: remove attack
							ramp.scaleX = 0;

							ramp.scaleY = item2.getNoteLengthBars();
							ramp.x = 0;
							// The pitch offset is the key difference times 100; keys 60 and 62
							// give (60 - 62) * 100 = -200.
							ramp.y = (item1.getNoteKey() - item2.getNoteKey()) * 100;
							if (item2.soloRamps == null) {
								item2.soloRamps = new ArrayList();
							}
							item2.soloRamps.add(ramp);
							leadingRamp = ramp;
							// The shorter note now drives the rest of the scan.
							item1 = item2;
							continue;
						}
						// item 2 is fully within item1 => suppress item2
						hasLeadingRamp = true;

						item1.leading = true;
						item1.suppressed = false;
						item1.enhancedNoteLengthBars = item2.getNoteLengthBars();
						item2.suppressed = true;
						item2.leading = false;

						GridCell ramp = new GridCell();
						ramp.scaleX = 0;
						ramp.scaleY = item1.getNoteLengthBars();
						ramp.x = 0;
						ramp.y = (item2.getNoteKey() - item1.getNoteKey()) * 100;
						if (item1.soloRamps == null) {
							item1.soloRamps = new ArrayList();
						}
						item1.soloRamps.add(ramp);
						leadingRamp = ramp;
						continue;
					}
					// An already decided note at the same start falls through to the range check
					// below.
					hasLeadingRamp = true;
				}

				// Notes starting at or after the current end stay undecided and are handled later
				// as a new current note.
				if (item2.getStartBar() < currentEndBar) {
					// case: item2 starts within the current Range
					item2.suppressed = true;
					item2.leading = Boolean.FALSE;

					// find out ramps
					if (item2.getStartBar() + item2.getNoteLengthBars() >= currentEndBar) {
						// item2 is longer and exceeds current item
						GridCell ramp = new GridCell();
						// Example: item1 at bar 0 with length 0.25 and item2 at 0.125 with length
						// 0.25 give a ramp from offset 0.125 to 0.25; item1 is then stretched to
						// 0.125 + 0.25 = 0.375.
						ramp.scaleX = item2.getStartBar() - item1.getStartBar();
						if (ramp.scaleX < 0) {
							ramp.scaleX = 0;
						}
						ramp.scaleY = item1.getEnhancedNoteLengthBars();
						ramp.x = 0;
						if (leadingRamp != null)
							ramp.x = leadingRamp.y;
						ramp.y = (item2.getNoteKey() - item1.getNoteKey()) * 100;

						item1.enhancedNoteLengthBars = item2.getStartBar() - item1.getStartBar() + item2.getNoteLengthBars();

						if (item1.soloRamps == null) {
							item1.soloRamps = new ArrayList();
						}
						item1.soloRamps.add(ramp);

						item1.leading = true;
						leadingRamp = ramp;
					} else {
						// item2 lies fully within item1
						// 1. ramp up
						// 2. ramp down

						GridCell ramp = new GridCell();
						// Example: item1 at bar 0 with length 1 and item2 at 0.25 with length 0.25
						// give a ramp from offset 0.25 up to item2's midpoint at 0.375.
						ramp.scaleX = item2.getStartBar() - item1.getStartBar();
						ramp.scaleY = ramp.scaleX + item2.getNoteLengthBars() / 2f;
						ramp.x = 0;
						if (leadingRamp != null)
							ramp.x = leadingRamp.y;
						ramp.y = (item2.getNoteKey() - item1.getNoteKey()) * 100 + ramp.y;

						// item1 will not be enhanced
						if (item1.soloRamps == null) {
							item1.soloRamps = new ArrayList();
						}
						item1.soloRamps.add(ramp);

						// The second ramp returns from item2's midpoint to its end, going back
						// from the raised pitch to the starting one, so item1 ends the span at its
						// own key.
						GridCell ramp2 = new GridCell();
						ramp2.scaleX = ramp.scaleY;
						ramp2.scaleY = ramp.scaleX + item2.getNoteLengthBars();
						ramp2.x = ramp.y;
						ramp2.y = ramp.x;
						item1.soloRamps.add(ramp2);
						item1.leading = Boolean.TRUE;
						leadingRamp = ramp2;
					}
				}
			}
		}
		// Caches the result; loadPatternNotes clears the flag so a new note list is resolved
		// again.
		soloResolved = true;
	}

}
