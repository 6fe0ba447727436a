package de.norrelia.ufxloops;

//thread posting a download-button refresh to the UI handler every 100 ms until cancelled
final class PeriodicRefreshThread extends Thread {

	final MultiSampleChooserActivity activity;
	boolean cancelled = false;
	private Runnable refreshTask = new RefreshTask(this);

	private PeriodicRefreshThread(MultiSampleChooserActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The byte parameter is ignored; it only gives this constructor a distinct signature.
	 */
	PeriodicRefreshThread(MultiSampleChooserActivity activity, byte unused) {
		this(activity);
	}

	public final void cancel() {
		this.cancelled = true;
	}

	@Override
	public final void run() {
		while (!this.cancelled) {
			// Removing before posting keeps at most one pending refresh in the queue.
			activity.handler.removeCallbacks(refreshTask);
			activity.handler.post(refreshTask);
			try {
				sleep(100);
			} catch (InterruptedException e) {
				// ignore, keep going
			}
		}
	}
}
