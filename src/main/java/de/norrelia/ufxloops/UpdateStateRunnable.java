/*
 * Re-binds the activity's button listeners through its static helper.
 */
package de.norrelia.ufxloops;

final class UpdateStateRunnable implements Runnable {

    final SoundBoardActivity activity;

    UpdateStateRunnable(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SoundBoardActivity.bindButtonListeners(activity);
    }
}
