/*
 * Click listener that takes no action when its dialog button is pressed, leaving the activity and
 * the dialog as they are.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;

	EmptyDialogListener(MultiSampleEditActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// does nothing
	}
}
