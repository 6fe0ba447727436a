/*
 * Clears the session's export file, stops the editor's track player if it is playing, ignoring any
 * failure there, and then dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class PlaybackStopListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;

    PlaybackStopListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cleared first, so it is gone even if stopping the player fails.
		AppSession.getInstance().exportFile = null;

		try {
			if (editor.trackPlayer != null && editor.trackPlayer.isPlaying()) {
				editor.trackPlayer.stop();
			}
		} catch (Exception e) {
			// failures while stopping are ignored
		}

		dialog.dismiss();
	}
}
