/*
 * Starts the video through the activity's onTapJoyVideo, passing null as the view, and then
 * dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class TapJoyVideoListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;

	TapJoyVideoListener(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.onTapJoyVideo(null);
		dialog.dismiss();
	}

}
