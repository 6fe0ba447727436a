package de.norrelia.ufxloops;

/**
 * Background loop that posts a download-button refresh to the UI thread about every 100 ms until requestStop
 * is called.
 */
final class PeriodicUpdateThread extends Thread {

	final SampleChooserActivity activity;
	// set to true to end the update loop
	boolean running = false;
	
	private Runnable updateTask = new PeriodicUpdateTask(this);
	
	private PeriodicUpdateThread(SampleChooserActivity paramAnonymousSampleChooserActivity)
	{
		this.activity = paramAnonymousSampleChooserActivity;
	}

	/**
	 * The byte parameter is ignored; it only gives this constructor a distinct signature.
	 */
	PeriodicUpdateThread(SampleChooserActivity paramAnonymousSampleChooserActivity, byte unused)
	{
		this(paramAnonymousSampleChooserActivity);
	}

	public final void requestStop() {
		this.running = true;
	}

	@Override
	public final void run() {

		while (!this.running) {
			
			// Removing the pending post before re-posting keeps at most one refresh queued when
			// the UI thread falls behind.
			this.activity.uiHandler.removeCallbacks(updateTask);
			this.activity.uiHandler.post(updateTask);
			
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
			}
		}

	}
}
