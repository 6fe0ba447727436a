/*
 * Handles the end of a purchase flow: a failure shows the cancelled message and unhides the main
 * screen, while a successful purchase of one of the five known products is consumed right away.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.BillingResult;
import de.norrelia.ufxloops.core.Purchase;
import de.norrelia.ufxloops.core.ReverseResponseCallback;

final class PurchaseFinishedCallback implements ReverseResponseCallback
{
	final InAppBillingActivity activity;

	PurchaseFinishedCallback(InAppBillingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase)
	{
		String msg = "Purchase finished: " + result + ", purchase: " + purchase;
		// With no helper the result is dropped.
		if (activity.mHelper == null)
			return;

		if (result.isFailure())
		{
			activity.showError(activity.getResources().getString(R.string.purchaseCancelled));
			activity.setMainScreenHidden(false);
			return;
		}
		else if (purchase.sku.equals("coins_1000")
				|| purchase.sku.equals("coins_5000")
				|| purchase.sku.equals("coins_10000")
				|| purchase.sku.equals("premium_365days")
				|| purchase.sku.equals("premium_30days"))
		{
			// Processing continues in the consume listener; any other SKU gets no follow-up here.
			activity.mHelper.consumeAsync(purchase, activity.consumeListener);
		}
	}

}
