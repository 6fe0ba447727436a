/*
 * Dialog button handler for the slot edit activity whose click does nothing beyond dismissing the
 * dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SlotEditDismissListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;

	SlotEditDismissListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void onClick(final DialogInterface dialog, final int which) 
	{
        dialog.dismiss();
	}
}
