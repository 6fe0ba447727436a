/*
 * Closes the community activity's loading dialog and then asks Tapjoy for the currency balance. It
 * skips both while the activity is finishing or has no dialog.
 */
package de.norrelia.ufxloops;

import com.tapjoy.Tapjoy;

final class CommunityDismissRunnable implements Runnable {
	final CommunityActivity activity;

	CommunityDismissRunnable(final CommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!activity.isFinishing() && activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
			Tapjoy.getCurrencyBalance(activity);
		}
	}
}
