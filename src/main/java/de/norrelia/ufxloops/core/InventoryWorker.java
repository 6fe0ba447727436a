package de.norrelia.ufxloops.core;

import android.os.Handler;

import java.util.List;

/**
 * Queries the owned items and the details of the given skus in the background, then posts the
 * result to the listener through the handler.
 */
public final class InventoryWorker implements Runnable {
	private final BillingHelper2 helper;
	private final List skus;
	private final PairResultListener listener;
	private final Handler handler;

	public InventoryWorker(BillingHelper2 helper, List skus, PairResultListener listener, Handler handler) {
		this.helper = helper;
		this.skus = skus;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public final void run() {
		// This success result stands unless queryInventory throws; then the exception's error is
		// reported with a null inventory.
		BillingResult result = new BillingResult(0, "Inventory refresh successful.");
		SampleRegistry inventory = null;
		try {
			inventory = helper.queryInventory(true, skus);
		} catch (ServiceException e) {
			result = e.getError();
		}
		// The async flag ends before the listener runs, so it may start the next operation.
		helper.flagEndAsync();
		final BillingResult finalResult = result;
		final SampleRegistry finalInventory = inventory;
		// After dispose nothing is posted. The listener runs on the handler's thread, not on this
		// worker's thread.
		if (!helper.disposed && listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(finalResult, finalInventory);
				}
			});
		}
	}
}
