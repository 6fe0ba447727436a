/*
 * Dialog button listener whose only action is to dismiss the dialog that was clicked, whatever
 * button index it receives.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ActivityDismissListener implements DialogInterface.OnClickListener {
	
	final ProjectChooserActivity activity;
	
	ActivityDismissListener(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
