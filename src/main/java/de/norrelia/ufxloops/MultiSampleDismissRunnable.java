/*
 * Skips everything while the activity is finishing or has no progress dialog, and otherwise
 * dismisses it and requests the Tapjoy currency balance. Unlike MultiSampleChooserHandler, it
 * leaves the field set after dismissing.
 */
package de.norrelia.ufxloops;

import com.tapjoy.Tapjoy;

/**
 * Dismisses sample progress dialog
 */
final class MultiSampleDismissRunnable implements Runnable {
	final MultiSampleChooserActivity activity;

	MultiSampleDismissRunnable(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!activity.isFinishing() && activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			Tapjoy.getCurrencyBalance(activity);
		}
	}
}
