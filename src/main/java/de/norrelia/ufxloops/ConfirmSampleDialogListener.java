package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

//Dialog to confirm using the multi sample stored in the session
final class ConfirmSampleDialogListener implements DialogInterface.OnClickListener {

	final MultiSampleChooserActivity activity;

	ConfirmSampleDialogListener(MultiSampleChooserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// Reads the session value at click time, so it may be null if it was cleared before.
		MultiSampleChooserActivity.deleteMultiSample(activity, AppSession.getInstance().multiSample);
	}
}
