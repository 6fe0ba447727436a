package de.norrelia.ufxloops;

/**
 * UI-thread task that refreshes the project list unless its thread has been stopped.
 */
final class RefreshTask2 implements Runnable {
    final PeriodicRefreshThread2 thread;

    RefreshTask2(PeriodicRefreshThread2 thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        // Checked again here because a task posted before the stop can still run afterwards.
        if (!this.thread.running) {
            ProjectChooserActivity.updateCommunityButtons(this.thread.activity);
        }
    }
}
