/*
 * Closes the dialog on click without touching the pattern editor or its pattern state.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EditorDismissListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorDismissListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();									

	}
}
