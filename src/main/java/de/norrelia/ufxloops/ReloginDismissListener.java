/*
 * OK listener of the relogin dialog; it only dismisses the dialog, because the handler has already
 * cleared the token.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ReloginDismissListener implements DialogInterface.OnClickListener {

	final ProjectChooserHandler handler;
	
	ReloginDismissListener(final ProjectChooserHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
	
}
