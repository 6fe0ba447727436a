/*
 * Dialog button handler that closes the dialog, starts a new thread running applyFxToOtherSamples
 * on the activity through ApplyFxRunnable, and shows a short toast at once without waiting for
 * that work.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;

final class ApplyFxClickListener implements DialogInterface.OnClickListener {

	final SampleInSlotEditActivity activity;

	ApplyFxClickListener(final SampleInSlotEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		Thread applyFxThread = new Thread(new ApplyFxRunnable(this));
		applyFxThread.start();
		Toast.makeText(activity, activity.getResources().getString(R.string.applyfxtoast), Toast.LENGTH_SHORT).show();
	}
}
