package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;

/**
 * Reloads the slot's cached note data off the UI thread and then sends message 10.
 */
final class SlotSaveThread extends Thread {
    final PatternEditActivity editor;

    SlotSaveThread(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void run() {				
		SampleInSlot slot = editor.mainSampleInSlot;
		editor.pattern.getBpm();
		slot.clearCache();
		editor.uiHandler.sendEmptyMessage(10);
	}
	
}
