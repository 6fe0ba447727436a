/*
 * OK button listener that only dismisses its dialog and does nothing else with the activity.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class OkDismissListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	OkDismissListener(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

}
