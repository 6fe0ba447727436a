/*
 * When a dialog is cancelled, for example with the back key, it unticks the activity's community
 * check box so that the box does not stay checked.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class CancelCheckedListener implements DialogInterface.OnCancelListener {

	final ProjectChooserActivity activity;
	
	CancelCheckedListener(ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.communityCheckBox.setChecked(false);
	}

}
