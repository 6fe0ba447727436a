/*
 * Handles the end of a consume call: on success it records the SKU and starts a
 * PaymentProcessingThread for the purchase; on failure it shows the error and restores the
 * purchase buttons and main screen.
 */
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
	public void onResponse(final Purchase purchase, BillingResult result)
	{
		String msg = "Consumption finished. Purchase: " + purchase + ", result: " + result;
		// With no helper the result is dropped without any UI change.
		if (activity.mHelper == null)
			return;

		if (result.isSuccess())
		{
			activity.sku = purchase.sku;
			new PaymentProcessingThread(this, purchase).start();
		}
		else
		{
			activity.showError("Error while consuming: " + result);
			activity.refreshPurchaseButtons();
			activity.setMainScreenHidden(false);
			return;
		}
	}

}
