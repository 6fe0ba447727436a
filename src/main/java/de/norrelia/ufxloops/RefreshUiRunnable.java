/*
 * Re-binds the activity's click listeners when run.
 */
package de.norrelia.ufxloops;

final class RefreshUiRunnable implements Runnable {

    final SoundBoardActivity activity;

    RefreshUiRunnable(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.bindClickListeners();
    }
}
