/*
 * Catches the back key on a playback dialog: on release it stops a playing track player and
 * cancels the dialog. Other keys and the press itself pass on to the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class PlaybackBackKeyListener implements DialogInterface.OnKeyListener {
    final PatternEditActivity editor;

    PlaybackBackKeyListener(PatternEditActivity editor) {
        this.editor = editor;
    }

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		    // The press and canceled releases fall through to return false; only a clean release
		    // is consumed.
		    if (event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) {
		    } else {

		        try {

					// A failure while stopping must not keep the dialog open, so it is swallowed.
					if (editor.trackPlayer != null && editor.trackPlayer.isPlaying()) {
						editor.trackPlayer.stop();
					}
				} catch (Exception e) {
					// failures while stopping are ignored
				}

		        dialog.cancel();
		        return true;

		    }
		}

		return false;
	}
}
