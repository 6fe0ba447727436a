/*
 * Until halt is called, posts a ProjectDetailsRefreshTask to the activity's handler about every
 * 100 ms. Removing the pending tick first keeps at most one queued.
 */
package de.norrelia.ufxloops;

final class RefreshThread extends Thread {
	final ProjectDetailsActivity activity;
	boolean stopRequested = false;
	private Runnable tick = new ProjectDetailsRefreshTask(this);
	
	private RefreshThread(final ProjectDetailsActivity activity) {
		this.activity = activity;
	}
	
	public final void halt() {
		stopRequested = true;
	}
	
	@Override
	public final void run() {
		while (!stopRequested) {
			activity.detailsHandler.removeCallbacks(tick);
			activity.detailsHandler.post(tick);
			try {
				sleep(100L);
			} 
			catch (final InterruptedException ex) {
			}
		}
	}
	
	RefreshThread(final ProjectDetailsActivity activity, final byte unused) {
		this(activity);
	}
}
