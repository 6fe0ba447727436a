/*
 * Unchecks the community search box when the dialog is cancelled, for example by the back key,
 * rather than closed by a button.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class UncheckOnCancelListener implements DialogInterface.OnCancelListener {
	final MultiSampleChooserActivity activity;

	UncheckOnCancelListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.communitySearchCheckBox.setChecked(false);
	}
}
