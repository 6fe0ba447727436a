/*
 * Runnable that forwards the first element of two captured lists to a ResponseCallback.
 */
package de.norrelia.ufxloops.core;

import java.util.List;

final class ResultRunnable implements Runnable {
	final BillingHelper2 helper;
	private final ResponseCallback callback;
	private final List leftList;
	private final List rightList;

	ResultRunnable(BillingHelper2 helper2, ResponseCallback callback2, List list, List list2) {
		this.helper = helper2;
		this.callback = callback2;
		this.leftList = list;
		this.rightList = list2;
	}

	@Override
	public final void run() {
		// The left item is cast to Purchase and the right to BillingResult; an empty list or wrong
		// type makes run throw.
		this.callback.onResponse((Purchase) this.leftList.get(0), (BillingResult) this.rightList.get(0));
	}
}
