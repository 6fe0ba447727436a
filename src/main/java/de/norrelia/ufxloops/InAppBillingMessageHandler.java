/*
 * Main-thread dispatcher for billing worker messages: code 1 launches a purchase, code 2 finishes
 * one, and any other code is ignored.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;

final class InAppBillingMessageHandler extends Handler
{
	final InAppBillingActivity activity;

	InAppBillingMessageHandler(InAppBillingActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message)
	{
		if (message.what == 1)
			InAppBillingActivity.launchPurchase(activity);
		else if (message.what == 2)
			InAppBillingActivity.finishPurchase(activity);
	}

}
