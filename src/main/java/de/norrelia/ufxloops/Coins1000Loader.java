/*
 * Thread that stores a coins_1000 payload on the activity, then posts message 1 so the handler
 * launches the purchase.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;

final class Coins1000Loader extends Thread
{
	final InAppBillingActivity activity;

	Coins1000Loader(InAppBillingActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void run()
	{
		activity.payload = ApiClient.getInstance().generatePayload("coins_1000");
		activity.handler.sendEmptyMessage(1);
	}

}
