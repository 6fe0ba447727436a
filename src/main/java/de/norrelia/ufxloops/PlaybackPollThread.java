/*
 * Background loop that posts a poll task to the slot editor's UI handler on every pass. It keeps
 * going until the stopped flag is set, either by requestStop or by the task itself.
 */
package de.norrelia.ufxloops;

/**
 * Posts a {@link PlaybackPollTask} to the UI handler every 20 ms until stopped.
 */
final class PlaybackPollThread extends Thread {
    final SlotEditActivity activity;
    boolean stopped = false;

    private PlaybackPollThread(final SlotEditActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte marker is ignored; this constructor only delegates to the private one.
     */
    PlaybackPollThread(final SlotEditActivity activity, final byte marker) {
        this(activity);
    }

    public final void requestStop() {
        stopped = true;
    }

    @Override
    public final void run() {
        while (!stopped) {
            activity.uiHandler.post(new PlaybackPollTask(this));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
        }
    }
}
