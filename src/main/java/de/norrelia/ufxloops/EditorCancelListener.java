/*
 * Dismisses the dialog it is attached to and leaves the pattern editor itself as it was.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EditorCancelListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorCancelListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {							
		dialog.dismiss();
	}
}
