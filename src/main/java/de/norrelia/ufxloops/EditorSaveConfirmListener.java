/*
 * Stops playback and finishes the editor with RESULT_OK and its intent, without calling save
 * first, unlike the two exit listeners.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.DialogInterface;

final class EditorSaveConfirmListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorSaveConfirmListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.stopPlayback();

		editor.setResult(Activity.RESULT_OK, editor.getIntent());

		editor.finish();			
	}
}
