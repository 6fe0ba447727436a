package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.BillingResult;
import de.norrelia.ufxloops.core.Purchase;
import de.norrelia.ufxloops.core.ResponseCallback;

final class ConsumeFinishedCallback implements ResponseCallback
{
	final InAppBillingActivity activity;

	ConsumeFinishedCallback(InAppBillingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onConsumeFinished(final Purchase purchase, BillingResult result)
	{
		String msg = "Consumption finished. Purchase: " + purchase + ", result: " + result;
		if (activity.billingHelper == null)
			return;

		// On success the server is told about it in the background; progress stays on until
		// message 2 arrives.
		if (result.isSuccess())
		{
			activity.consumedSku = purchase.sku;
			new PaymentProcessingThread(this, purchase).start();
		}
		else
		{
			// On failure the pending state is cleared and the progress indicator ends.
			activity.showMessage("Error while consuming: " + result);
			activity.resetPurchaseState();
			activity.setInProgress(false);
			return;
		}
	}

}
