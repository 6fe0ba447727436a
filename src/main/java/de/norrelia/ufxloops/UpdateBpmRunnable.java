/*
 * Stops the activity's playback and then sets the engine tempo to the given BPM, provided the
 * engine exists.
 */
package de.norrelia.ufxloops;

/**
 * UI thread for updating the BPM display.
 */

final class UpdateBpmRunnable implements Runnable {

    final SoundBoardActivity activity;
    private final double     bpm;

    UpdateBpmRunnable(SoundBoardActivity activity, final double bpm) {
        this.activity = activity;
        this.bpm = bpm;
    }

    @Override
    public final void run() {
        SoundBoardActivity.stopPlayback(activity);
        // Playback is stopped even when there is no engine, and only setting the BPM depends on
        // the null check.
        if (activity.engine != null) {
            activity.engine.setBpm(bpm);
        }
    }

}
