/*
 * Posted to the activity's handler by CoinUpdateThread, so it runs on the handler's thread and can
 * show or update the coin-update progress dialog.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;

import de.ufxmedia.ufxloops.R;

final class CoinProgressRunnable implements Runnable {

	final CoinUpdateThread owner;
	
	CoinProgressRunnable(CoinUpdateThread owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Does nothing while the activity is finishing; a new dialog is created only when none
		// exists, so an open dialog is reused with the new message instead of a second one being
		// stacked.
		if (!owner.activity.isFinishing() && owner.activity.progressDialog == null) {
			owner.activity.progressDialog = ProgressDialog.show(owner.activity, "", //$NON-NLS-1$
					owner.activity.getResources().getString(R.string.updatingCoins), true);
		} else if (!owner.activity.isFinishing() && owner.activity.progressDialog != null) {
			owner.activity.progressDialog.setMessage(owner.activity.getResources().getString(R.string.updatingCoins));
		}
	}
	
}
