/*
 * OK listener of the unavailable dialog shown by ProjectChooserHandler; it only dismisses that
 * dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class UnavailableDismissListener implements DialogInterface.OnClickListener {

	final ProjectChooserHandler handler;
	
	UnavailableDismissListener(final ProjectChooserHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
