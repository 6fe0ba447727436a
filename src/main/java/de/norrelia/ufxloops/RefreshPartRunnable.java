package de.norrelia.ufxloops;

/**
 * This runnable encapsulates a thread for updating a part.
 */

final class RefreshPartRunnable implements Runnable {

    /**
     * Refreshes the activity's current part, read when the job runs.
     */
    final SoundBoardActivity activity;

    RefreshPartRunnable(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SoundBoardActivity.updatePartBars(activity, activity.currentPart);
    }
}
