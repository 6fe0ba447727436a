package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Dismiss-only handler; the activity reference is not used.
 */
final class DialogDismissListener2 implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	DialogDismissListener2(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
	
}
