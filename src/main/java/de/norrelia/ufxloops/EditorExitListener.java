/*
 * On click, saves the pattern and, only if save() succeeds, finishes the editor with RESULT_OK and
 * its own intent; a failed save keeps the editor open.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.DialogInterface;

final class EditorExitListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorExitListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (editor.save()) {				
			editor.setResult(Activity.RESULT_OK, editor.getIntent());
			editor.finish();

		}									
	}
}
