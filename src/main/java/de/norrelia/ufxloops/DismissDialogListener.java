/*
 * Click listener whose only action is to close the dialog it belongs to, leaving the activity and
 * its data unchanged.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;

	DismissDialogListener(MultiSampleEditActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// dismiss
		dialog.dismiss();
	}
}
