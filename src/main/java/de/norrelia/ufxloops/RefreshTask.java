package de.norrelia.ufxloops;

//refreshes the download buttons unless the owning thread was cancelled
final class RefreshTask implements Runnable {

	final PeriodicRefreshThread owner;

	RefreshTask(PeriodicRefreshThread owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Checks again on the UI thread, so a refresh already queued does nothing after cancel.
		if (!this.owner.cancelled) {
			MultiSampleChooserActivity.updateDownloadButtons(this.owner.activity);
		}
	}
}
