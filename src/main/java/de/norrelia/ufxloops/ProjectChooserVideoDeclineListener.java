/*
 * Button listener that only dismisses its dialog; unlike TapJoyVideoListener, it never calls
 * onTapJoyVideo.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ProjectChooserVideoDeclineListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	ProjectChooserVideoDeclineListener(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
	
}
