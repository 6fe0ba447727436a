/*
 * Clears the multi sample held in the shared AppSession when the dialog button is pressed, then
 * closes the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class ClearSampleDialogListener implements DialogInterface.OnClickListener {

	final MultiSampleChooserActivity activity;

	ClearSampleDialogListener(MultiSampleChooserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		AppSession appSession = AppSession.getInstance();
		// Code that reads appSession.multiSample later gets null.
		appSession.multiSample = null;
		dialog.dismiss();
	}
}
