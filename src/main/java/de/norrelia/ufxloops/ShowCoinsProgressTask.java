/*
 * Posted by RefreshCoinsThread to the activity's handler. It opens an updating-coins dialog when
 * none exists, and otherwise changes the existing dialog's message. Nothing happens while the
 * activity is finishing. MultiSampleChooserHandler closes this dialog on message 55.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;

import de.ufxmedia.ufxloops.R;

final class ShowCoinsProgressTask implements Runnable {
	final RefreshCoinsThread parent;

	ShowCoinsProgressTask(final RefreshCoinsThread parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		if (!parent.activity.isFinishing() && parent.activity.progressDialog == null) {
			parent.activity.progressDialog = ProgressDialog.show(parent.activity, "", parent.activity.getResources().getString(R.string.updatingCoins), true);
		} else if (!parent.activity.isFinishing() && parent.activity.progressDialog != null) {
			parent.activity.progressDialog.setMessage(parent.activity.getResources().getString(R.string.updatingCoins));
		}
	}
}
