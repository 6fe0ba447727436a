/*
 * Dismisses the dialog whose button was clicked and does nothing more; the stored activity is not
 * read.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class MultiSampleDownloadCancelListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;

	MultiSampleDownloadCancelListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
