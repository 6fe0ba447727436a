/*
 * Dialog button handler for the billing screen that only dismisses the dialog it was clicked on.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class BillingDismissListener implements DialogInterface.OnClickListener
{
	final InAppBillingActivity activity;

	BillingDismissListener(InAppBillingActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
