/*
 * Dialog button handler for the slot edit activity that performs no action on click other than
 * dismissing the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SlotEditNoopListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;

	SlotEditNoopListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void onClick( final DialogInterface dialog, final int which )
	{
        dialog.dismiss();
	}
}
