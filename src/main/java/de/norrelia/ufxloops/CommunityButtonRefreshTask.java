/*
 * Runs on the UI handler and refreshes the chooser's community buttons, unless requestStop has
 * since set the thread's running flag.
 */
package de.norrelia.ufxloops;

final class CommunityButtonRefreshTask implements Runnable {
    final CommunityButtonRefreshThread thread;

    CommunityButtonRefreshTask(CommunityButtonRefreshThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        if (!this.thread.running) {
            ProjectChooserActivity.updateCommunityButtons(this.thread.activity);
        }
    }
}
