package de.norrelia.ufxloops;

/**
 * This runnable encapsulates a thread for updating the current part.
 */

final class RefreshPartAltRunnable implements Runnable {

    /**
     * Identical to RefreshPartRunnable; refreshes the activity's current part when it runs.
     */
    final SoundBoardActivity activity;

    RefreshPartAltRunnable(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SoundBoardActivity.updatePartBars(activity, activity.currentPart);
    }
}
