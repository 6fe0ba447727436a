/*
 * Runnable that PeriodicUpdateThread posts to the UI thread; it refreshes the download buttons
 * only while that thread's stop flag is still unset.
 */
package de.norrelia.ufxloops;

final class PeriodicUpdateTask implements Runnable {

	final PeriodicUpdateThread owner;

	PeriodicUpdateTask(PeriodicUpdateThread paramPeriodicUpdateThread) {
		this.owner = paramPeriodicUpdateThread;
	}

	@Override
	public final void run() {

		if (!owner.running) {
			SampleChooserActivity
					.updateDownloadButtons(owner.activity);
		}
	}
}
