/*
 * Dialog button handler that re-enables the slot edit activity's mic button and then dismisses the
 * dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class EnableButtonDismissListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;

	EnableButtonDismissListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void onClick( final DialogInterface dialog, final int which )
	{
        this.activity.micButton.setEnabled(true);
        dialog.dismiss();
	}
}
