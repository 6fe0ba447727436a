/*
 * Clears the main slot's cache on a worker thread, then posts message 2 so EditorMessageHandler
 * resets the pattern panel and closes the progress dialog.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;

final class SlotStoreThread extends Thread {
    final PatternEditActivity editor;

    SlotStoreThread(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void run() {
		SampleInSlot slot = editor.mainSampleInSlot;
		editor.pattern.getBpm();
		slot.clearCache();
		editor.uiHandler.sendEmptyMessage(2);
	}
}
