/*
 * Switches the activity's play button to the pause image.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;

final class ShowPauseIconRunnable implements Runnable {

    final SoundBoardActivity activity;

    ShowPauseIconRunnable(final SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.playButton.setImageResource(R.drawable.button_pause_sndb);
    }
}
