/*
 * UI-thread handler that the slot edit background threads message when they finish. On any message
 * it closes the loading dialog if it is showing; message codes 0 and 1 take no further action.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;

final class SlotEditHandler extends Handler
{
	final SlotEditActivity activity;

	SlotEditHandler( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void handleMessage( final Message msg ) 
	{
		if ( this.activity.loadingDialog != null && this.activity.loadingDialog.isShowing() )
		{
            try 
            {
                this.activity.loadingDialog.dismiss();
            } 
            catch( final Exception e ){} finally 
            {
                // onDialogDismissed runs even if dismiss throws, and the exception itself is
                // dropped.
                SlotEditActivity.onDialogDismissed(this.activity);
            }
		}

		switch (msg.what ) 
		{
            case 0:
            {
                break;
            }
            case 1:
            {
                break;
            }
		}
	}
}
