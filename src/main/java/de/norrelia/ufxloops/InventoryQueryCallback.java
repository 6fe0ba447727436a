/*
 * Handles the inventory query result: for each known product listed it fills the activity's show
 * flag, title, description and price, then consumes at most one owned purchase. If none of the
 * checked products is owned, it refreshes the purchase buttons and shows the main screen. Starting
 * a consume hands control to the consume listener, so the method returns right after.
 */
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
	public void onResult(BillingResult result, SampleRegistry inventory)
	{
		// With no helper the result is dropped without touching the UI.
		if (activity.mHelper == null)
			return;

		// Is it a failure?
		if (result.isFailure())
		{
			// On failure no button fields are set and the main screen is not unhidden here.
			activity.showError("Failed to query inventory: " + result);
			return;
		}

		// Query item details
		if (inventory.getSample("coins_1000") != null)
		{
			// Products missing from the inventory keep their flag and texts unchanged, so their
			// buttons stay as they were.
			activity.show1000Button = true;
			activity.title1000 = inventory.getSample("coins_1000").title;
			activity.subtitle1000 = inventory.getSample("coins_1000").description;
			activity.price1000 = inventory.getSample("coins_1000").price;
		}
		if (inventory.getSample("coins_5000") != null)
		{
			activity.show5000Button = true;
			activity.title5000 = inventory.getSample("coins_5000").title;
			activity.subtitle5000 = inventory.getSample("coins_5000").description;
			activity.price5000 = inventory.getSample("coins_5000").price;
		}
		if (inventory.getSample("coins_10000") != null)
		{
			activity.show10000Button = true;
			activity.title10000 = inventory.getSample("coins_10000").title;
			activity.subtitle10000 = inventory.getSample("coins_10000").description;
			activity.price10000 = inventory.getSample("coins_10000").price;
		}
		if (inventory.getSample("premium_365days") != null)
		{
			activity.show365DaysPremiumButton = true;
			// Premium titles are fixed strings, while coin titles come from the inventory entry.
			activity.title365DaysPremium = "Premium 1 Year";
			activity.subtitle365DaysPremium = inventory.getSample("premium_365days").description;
			activity.price365DaysPremium = inventory.getSample("premium_365days").price;
		}
		if (inventory.getSample("premium_30days") != null)
		{
			activity.show30DaysPremiumButton = true;
			activity.title30DaysPremium = "Premium 30 Days";
			activity.subtitle30DaysPremium = inventory.getSample("premium_30days").description;
			activity.price30DaysPremium = inventory.getSample("premium_30days").price;
		}

		// Consume the first owned purchase, if any
		Purchase coins1000Purchase = inventory.getEntry("coins_1000");
		// Owned purchases are checked in the order coins_1000, coins_5000, coins_10000,
		// premium_30days, and only the first found is consumed per query, e.g. owning coins_1000
		// and coins_5000 consumes only coins_1000 now.
		if (coins1000Purchase != null)
		{
			activity.mHelper.consumeAsync(coins1000Purchase, activity.consumeListener);
			return;
		}
		Purchase coins5000Purchase = inventory.getEntry("coins_5000");
		if (coins5000Purchase != null)
		{
			activity.mHelper.consumeAsync(coins5000Purchase, activity.consumeListener);
			return;
		}
		Purchase coins10000Purchase = inventory.getEntry("coins_10000");
		if (coins10000Purchase != null)
		{
			activity.mHelper.consumeAsync(coins10000Purchase, activity.consumeListener);
			return;
		}
		Purchase premium30Purchase = inventory.getEntry("premium_30days");
		if (premium30Purchase != null)
		{
			activity.mHelper.consumeAsync(premium30Purchase, activity.consumeListener);
			return;
		}
		// Reached only when none of those four products is owned.
		activity.refreshPurchaseButtons();
		activity.setMainScreenHidden(false);

	}
}
