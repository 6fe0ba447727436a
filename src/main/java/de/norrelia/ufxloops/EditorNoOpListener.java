/*
 * Does nothing on click, so only the dialog's own handling of that button takes effect.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EditorNoOpListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorNoOpListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
