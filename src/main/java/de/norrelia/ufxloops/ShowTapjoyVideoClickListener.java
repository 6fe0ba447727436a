/*
 * Starts the Tapjoy video through the activity with a null view argument, then dismisses the
 * dialog, so the video is requested before the dialog closes.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Shows the tapjoy video 
 */
final class ShowTapjoyVideoClickListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;

	ShowTapjoyVideoClickListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.onTapJoyVideo(null);
		dialog.dismiss();
	}
}
