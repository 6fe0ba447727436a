package de.norrelia.ufxloops;

/**
 * This class implements the timer thread for monitoring the beat counter and
 * playback pointer.
 */

final class PlaybackTimerThread extends Thread {

    /**
     * Polls about every 40 ms and posts UI updates. stopped is written and read on different
     * threads without synchronisation.
     */
    final SoundBoardActivity activity;
    int                      beatCount = 0;
    boolean                  stopped   = false;
    private Runnable         beatTick  = new BeatTickRunnable(this);
    private Runnable         positionUpdate  = new PositionUpdateRunnable(this);

    private PlaybackTimerThread(SoundBoardActivity activity) {
        this.activity = activity;
    }

    /**
     * This constructor for a PlaybackTimerThread requires an enclosing
     * instance.
     *
     * @param activity
     */
    PlaybackTimerThread(final SoundBoardActivity activity, final byte b) {
        this(activity);
    }

    /**
     * While stopped is false this thread is running.
     */
    public final void stopTimer() {
        stopped = true;
    }

    @Override
    public final void run() {
        while (!this.stopped) {
            // Removing a pending callback before posting it again keeps at most one copy of each
            // in the queue.
            activity.uiHandler.removeCallbacks(beatTick);
            // Beat ticks are only posted while the transport is stopped or recording. Assumes engine
            // is not null.
            if (activity.engine.isTransportStopped() || activity.engine.isRecording()) {
                activity.uiHandler.post(beatTick);
            }
            activity.uiHandler.removeCallbacks(positionUpdate);
            activity.uiHandler.post(positionUpdate);
            try {
                sleep(40L);
            } catch (final InterruptedException interruptedException) {
            }
        }
    }
}
