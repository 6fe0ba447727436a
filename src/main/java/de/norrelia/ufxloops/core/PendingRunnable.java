/*
 * Runnable capturing a billing helper, an ActionToken and two lists, all fixed at construction;
 * the helper field is package-visible.
 */
package de.norrelia.ufxloops.core;

import java.util.List;

final class PendingRunnable implements Runnable {
	final BillingHelper2 helper;
	private final ActionToken token;
	private final List leftList;
	private final List rightList;

	PendingRunnable(BillingHelper2 helper2, ActionToken token, List list, List list2) {
		this.helper = helper2;
		this.token = token;
		this.leftList = list;
		this.rightList = list2;
	}

	@Override
	public final void run() {
	}
}
