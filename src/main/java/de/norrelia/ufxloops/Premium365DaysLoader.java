/*
 * Thread that stores a premium_365days payload on the activity, then posts message 1 so the
 * handler launches the purchase.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;

final class Premium365DaysLoader extends Thread
{
	final InAppBillingActivity activity;

	Premium365DaysLoader(InAppBillingActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void run()
	{
		activity.payload = ApiClient.getInstance().generatePayload("premium_365days");
		activity.handler.sendEmptyMessage(1);
	}

}
