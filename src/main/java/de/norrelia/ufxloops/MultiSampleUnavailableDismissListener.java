/*
 * Button listener for the unavailable dialog built by MultiSampleChooserHandler; it only
 * dismisses, and the stored handler is not read.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class MultiSampleUnavailableDismissListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserHandler handler;

	MultiSampleUnavailableDismissListener(final MultiSampleChooserHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
