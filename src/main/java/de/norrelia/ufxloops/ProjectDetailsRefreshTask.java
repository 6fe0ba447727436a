/*
 * Posted by the refresh thread to the activity's handler; updates the download buttons unless that
 * thread was halted.
 */
package de.norrelia.ufxloops;

final class ProjectDetailsRefreshTask implements Runnable {
	final RefreshThread thread;
	
	@Override
	public final void run() {
		if (thread.stopRequested == false) {
			ProjectDetailsActivity.updateDownloadButtons(thread.activity);
		}
	}
	
	ProjectDetailsRefreshTask(final RefreshThread thread) {
		this.thread = thread;
	}
}
