/*
 * Dialog button handler for the slot edit activity whose click only dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SlotEditOkListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;

	SlotEditOkListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}

	public final void onClick( final DialogInterface dialog, final int which )
	{
        dialog.dismiss();
	}
}
