/*
 * Persists the edited pattern on a worker thread by diffing it against the stored version and
 * recording every change in one UnitOfWork, which is saved once. It then copies settings into
 * originalSampleInSlot, turns the pattern panel's touchActive off and posts message 1, which
 * EditorMessageHandler answers by showing a save button and closing the progress dialog.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.List;

final class PatternSaveThread extends Thread {
    final PatternEditActivity editor;

    PatternSaveThread(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void run() {			
		UnitOfWork unitOfWork = new UnitOfWork(editor.appStatus);

		editor.pattern.persist(unitOfWork);		
		
		boolean addPatternMultiSampleLink = false;
        List<PatternNote> loadedPatternNotes = null;
		// Only a pattern with an id is diffed. Stored notes 3 and 5 against in-memory note 3 with
		// a new velocity plus one note without id: 3 is marked changed, 5 is deleted and unlinked,
		// and the new note is added below.
		if (editor.pattern.getId() != null) {
			loadedPatternNotes = editor.appStatus.queryRelated(editor.pattern, "R_pattern_patternNote", PatternNote.class);			
			
			for (PatternNote pn : loadedPatternNotes) {
				boolean found = false;
				for (PatternNote pn2 : editor.pattern.getPatternNotes()) {
					if (pn2.getId() != null && pn2.getId().intValue() == pn.getId().intValue()) {
						found = true;
						if (pn.getNoteLengthBars() != pn2.getNoteLengthBars() || pn.getVelocity() != pn2.getVelocity()) {
							unitOfWork.markChanged(pn2);
						}
						break;
					}
				}
				if (!found) {
					unitOfWork.markDeleted(pn);
					unitOfWork.removeLink(new RelationLink(editor.pattern, pn, "R_pattern_patternNote"));
				}
			}
			
			// The multi-sample link is replaced when the stored one differs by id from the
			// default, and created when none is stored; a matching link is left alone.
			MultiSample ms = (MultiSample) editor.appStatus.queryFirstRelated(editor.pattern, "R_multiSample_pattern", MultiSample.class);
			if (ms != null && ms.getId().intValue() != editor.pattern.getDefaultMultiSample().getId().intValue()) {				
				unitOfWork.removeLink(new RelationLink(ms, editor.pattern, "R_multiSample_pattern"));
				addPatternMultiSampleLink = true;
			} else if (ms == null) {
				addPatternMultiSampleLink = true;
			}
		}
		// Notes without an id are new, so each is marked and linked to the pattern.
		for (PatternNote pn : editor.pattern.getPatternNotes()) {
			if (pn.getId() == null) {
				unitOfWork.markChanged(pn);
				unitOfWork.addLink(new RelationLink(editor.pattern, pn, "R_pattern_patternNote"));
			}
		}
		if (addPatternMultiSampleLink) {
			unitOfWork.addLink(new RelationLink(editor.pattern.getDefaultMultiSample(), editor.pattern, "R_multiSample_pattern"));
		}
		unitOfWork.save();
		
		// save to Slot or MultiSample
		if (editor.withMultiSample && editor.pattern.getType() == 2) {
			// The int cast truncates the slider value, so 1.7 becomes 1.
			editor.originalSampleInSlot.setTransposeOctaves((int)editor.transposeSlider.getCurrentValue());				
		}
		
		// These slot updates happen after unitOfWork.save(), so they are not part of that unit of
		// work.
		if (editor.withMultiSample) {
			editor.originalSampleInSlot.setMultiSample(editor.pattern.getDefaultMultiSample());
			editor.originalSampleInSlot.setAttackMillis(editor.pattern.getAttackMillis());
		}
			
		editor.patternPanel.touchActive = false;

		editor.uiHandler.sendEmptyMessage(1);
	}
	
}
