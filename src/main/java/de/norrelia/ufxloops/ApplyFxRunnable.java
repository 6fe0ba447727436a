/*
 * Background-thread body started by ApplyFxClickListener that calls applyFxToOtherSamples on the
 * activity held by that listener.
 */
package de.norrelia.ufxloops;

final class ApplyFxRunnable implements Runnable {
	final ApplyFxClickListener listener;

	ApplyFxRunnable(final ApplyFxClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.activity.applyFxToOtherSamples();
	}
}
