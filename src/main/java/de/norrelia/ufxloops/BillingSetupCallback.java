package de.norrelia.ufxloops;

import android.os.Handler;

import java.util.List;

import de.norrelia.ufxloops.core.BillingHelper2;
import de.norrelia.ufxloops.core.BillingResult;
import de.norrelia.ufxloops.core.InventoryWorker;
import de.norrelia.ufxloops.core.PairResultListener;
import de.norrelia.ufxloops.core.SingleResultListener;

final class BillingSetupCallback implements SingleResultListener
{
	final InAppBillingActivity activity;

	BillingSetupCallback(InAppBillingActivity activity)
	{
		this.activity = activity;
	}

	public void onResult(BillingResult result)
	{
		// A setup failure is reported and the inventory is never queried.
		if (!result.isSuccess())
		{
			activity.showError("Problem setting up in-app billing: " + result);
			return;
		}
		if (activity.mHelper == null)
			return;
		BillingHelper2 helper = activity.mHelper;
		List skus = InAppBillingActivity.skus;
		PairResultListener listener = activity.inventoryListener;
		// Created on the callback's thread, so that thread needs a Looper to receive the result.
		Handler handler = new Handler();
		// These checks and flagStartAsync must come before the worker starts, so that
		// operations do not overlap.
		helper.checkNotDisposed();
		helper.checkSetupDone("queryInventory");
		helper.flagStartAsync("refresh inventory");
		// Query the inventory in the background; the result is posted via the handler
		new Thread(new InventoryWorker(helper, skus, listener, handler)).start();
	}

}
