package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EditorResetListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    EditorResetListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Playback is stopped before the editor is left without saving.
		editor.stopPlayback();
		editor.callSuperOnBackPressed();
	}
}
