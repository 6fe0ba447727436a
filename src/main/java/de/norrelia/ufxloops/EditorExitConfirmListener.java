/*
 * Tries to save the edited pattern; only when save() returns true does it finish the editor with
 * RESULT_OK and its launching intent, otherwise the editor stays open.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.DialogInterface;

final class EditorExitConfirmListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorExitConfirmListener(PatternEditActivity editor) {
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
