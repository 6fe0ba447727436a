/*
 * Handles completion messages from the editor's worker threads on the UI thread. Code 1, sent by
 * PatternSaveThread, reveals a save button; code 2, sent by SlotStoreThread, resets the pattern
 * panel; any code then closes a showing progress dialog.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class EditorMessageHandler extends Handler {
    final PatternEditActivity editor;

    EditorMessageHandler(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// The template button is shown instead of the plain save button when editing with a
			// multi-sample or in selection mode 1.
			if (editor.withMultiSample || editor.selectionMode == 1) {
				editor.saveAsTemplateButton.setVisibility(View.VISIBLE);
			} else {
				editor.saveButton.setVisibility(View.VISIBLE);
			}
			
		} else if (msg.what == 2) {
			editor.patternPanel.onReset();
		}

		if (editor.progressDialog != null && editor.progressDialog.isShowing()) {			
			try {
				editor.progressDialog.dismiss();
			} catch (Exception e) {
				// The finally block still clears progressDialog when dismiss throws, so a later
				// message does not try that dialog again.
				return;
			} finally {
				editor.progressDialog = null;
			}
		}
	}
}
