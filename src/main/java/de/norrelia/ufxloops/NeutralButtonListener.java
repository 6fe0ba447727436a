/*
 * View click handler that forwards a button press to the owner's neutralListener as a
 * BUTTON_NEUTRAL click on the stored dialog.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class NeutralButtonListener implements View.OnClickListener {

	final ConfirmDialogBuilder owner;
	
	private final AlertDialog dialog;
	
	NeutralButtonListener(ConfirmDialogBuilder owner, AlertDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}
	
	public final void onClick(View view) {
		// neutralListener is read from the owner at click time, so the listener set when the
		// button is pressed is the one called.
		owner.neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
	}

}
