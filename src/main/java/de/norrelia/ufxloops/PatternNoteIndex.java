/*
 * Indexes a pattern's notes by key and then by quantized start step, so a touch position can be
 * mapped to a note. pattern must be set before rebuildNoteIndex runs, and the index must be
 * rebuilt after the notes change because findNoteAt reads only the index.
 */
package de.norrelia.ufxloops;

import android.util.SparseArray;

import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;

import java.util.List;

/**
 * Caches pattern notes for fast look up
 */
public final class PatternNoteIndex {
	SparseArray notesByKey = new SparseArray();
	Pattern pattern;

	PatternNoteIndex() {
		super();
	}

	final void rebuildNoteIndex() {
		notesByKey.clear();
		// Tolerance for snapping a start to a whole step; quantize 16 gives 0.125 steps.
		float vDelta = pattern.getQuantize() / 128f;
		for (PatternNote note : (List<PatternNote>) pattern.getPatternNotes()) {
			int key = note.getNoteKey();
			float startBar = note.getStartBar() * pattern.getQuantize();
			int startBarRounded = Math.round(startBar);
			// Notes that start farther off the grid than this are left out, so findNoteAt cannot
			// hit them.
			if (Math.abs(startBar - startBarRounded) < vDelta) {
				if (notesByKey.get(key) == null) {
					notesByKey.put(key, new SparseArray());
				}
				((SparseArray) notesByKey.get(key)).put(startBarRounded, note);
			}
		}
	}

	public final PatternNote findNoteAt(float hLocation, float vLocation, int rowOffset, int columnOffset) {
		int oct = Math.round(vLocation * 12) + rowOffset;
		int bar = (int) ((hLocation - 1) * pattern.getQuantize() + columnOffset);
		PatternNote toDelete = null;
		if (notesByKey.get(oct) != null) {
			// Scans back from the tapped step to step 0, and the nearest note long enough to reach
			// the tap wins. With quantize 4, a note 2 steps back needs at least 0.01 + 2/4 = 0.51
			// bars.
			for (int i = bar; i >= 0; i--) {
				float req = 0.01f + (bar - i) * (1f / pattern.getQuantize());
				PatternNote pn = (PatternNote) ((SparseArray) notesByKey.get(oct)).get(i);
				if (pn != null && pn.getNoteLengthBars() >= req) {
					toDelete = pn;
					break;
				}
			}
		}
		return toDelete;
	}

}
