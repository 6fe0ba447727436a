package de.norrelia.ufxloops;

/**
 * Background loop that refreshes the project list on the UI thread about every 100 ms.
 */
final class CommunityButtonRefreshThread
        extends Thread {
    final ProjectChooserActivity activity;
    /**
     * Despite its name, true means stopped; the loop runs while it is false.
     */
    boolean running = false;

    private CommunityButtonRefreshThread(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    // Package-visible entry point; the byte argument is ignored
    CommunityButtonRefreshThread(ProjectChooserActivity activity, byte unused) {
        this(activity);
    }

    /**
     * The same instance is posted every time, so removeCallbacks finds the earlier post.
     */
    private Runnable refreshTask = new CommunityButtonRefreshTask(this);

    /**
     * Sets the stop flag; the loop ends within one sleep period, and queued tasks check the flag
     * before running.
     */
    public final void requestStop() {
        this.running = true;
    }

    // Posts a refresh to the UI handler every 100 ms until stopped
    @Override
    public final void run() {
        while (!this.running) {
            // Removing before posting keeps at most one refresh queued when the UI thread falls
            // behind.
            this.activity.handler.removeCallbacks(this.refreshTask);
            this.activity.handler.post(this.refreshTask);
            try {
                // About ten posts a second. An interrupt is swallowed, so only requestStop ends
                // the loop.
                sleep(100L);
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }
}
