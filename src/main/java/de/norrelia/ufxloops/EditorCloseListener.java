/*
 * Dismisses its dialog on click; the editor reference it holds plays no part in the click.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EditorCloseListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorCloseListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();									

	}
}
