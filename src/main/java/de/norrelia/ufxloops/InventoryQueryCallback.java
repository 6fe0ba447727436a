package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.BillingResult;
import de.norrelia.ufxloops.core.PairResultListener;
import de.norrelia.ufxloops.core.Purchase;
import de.norrelia.ufxloops.core.SampleRegistry;

final class InventoryQueryCallback implements PairResultListener
{
	final InAppBillingActivity activity;

	InventoryQueryCallback(InAppBillingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onQueryFinished(BillingResult result, SampleRegistry inventory)
	{
		// A null helper means billing was torn down, so late results are dropped.
		if (activity.billingHelper == null)
			return;

		// Is it a failure?
		if (result.isFailure())
		{
			activity.showMessage("Failed to query inventory: " + result);
			return;
		}

		// Query item details
		if (inventory.getSample("coins_1000") != null)
		{
			activity.coins1000Available = true;
			activity.coins1000Value = inventory.getSample("coins_1000").value;
			activity.coins1000Desc = inventory.getSample("coins_1000").description;
			activity.coins1000Code = inventory.getSample("coins_1000").code;
		}
		if (inventory.getSample("coins_5000") != null)
		{
			activity.coins5000Available = true;
			activity.coins5000Value = inventory.getSample("coins_5000").value;
			activity.coins5000Desc = inventory.getSample("coins_5000").description;
			activity.coins5000Code = inventory.getSample("coins_5000").code;
		}
		if (inventory.getSample("coins_10000") != null)
		{
			activity.coins10000Available = true;
			activity.coins10000Value = inventory.getSample("coins_10000").value;
			activity.coins10000Desc = inventory.getSample("coins_10000").description;
			activity.coins10000Code = inventory.getSample("coins_10000").code;
		}
		if (inventory.getSample("premium_365days") != null)
		{
			activity.premium365Available = true;
			// Premium labels are fixed English strings, not values from the inventory.
			activity.premium365Label = "Premium 1 Year";
			activity.premium365Desc = inventory.getSample("premium_365days").description;
			activity.premium365Code = inventory.getSample("premium_365days").code;
		}
		if (inventory.getSample("premium_30days") != null)
		{
			activity.premium30Available = true;
			activity.premium30Label = "Premium 30 Days";
			activity.premium30Desc = inventory.getSample("premium_30days").description;
			activity.premium30Code = inventory.getSample("premium_30days").code;
		}

		// Consume the first owned purchase, if any
		Purchase coins1000Purchase = inventory.getEntry("coins_1000");
		if (coins1000Purchase != null)
		{
			activity.billingHelper.consumeAsync(coins1000Purchase, activity.finishCallback);
			return;
		}
		Purchase coins5000Purchase = inventory.getEntry("coins_5000");
		if (coins5000Purchase != null)
		{
			activity.billingHelper.consumeAsync(coins5000Purchase, activity.finishCallback);
			return;
		}
		Purchase coins10000Purchase = inventory.getEntry("coins_10000");
		if (coins10000Purchase != null)
		{
			activity.billingHelper.consumeAsync(coins10000Purchase, activity.finishCallback);
			return;
		}
		// An owned premium_365days purchase is never consumed here.
		Purchase premium30Purchase = inventory.getEntry("premium_30days");
		if (premium30Purchase != null)
		{
			activity.billingHelper.consumeAsync(premium30Purchase, activity.finishCallback);
			return;
		}
		// With nothing to consume, the purchase state is reset and the progress indicator ends.
		activity.resetPurchaseState();
		activity.setInProgress(false);

	}
}
