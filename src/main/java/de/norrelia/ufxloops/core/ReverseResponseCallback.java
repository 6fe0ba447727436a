/*
 * Callback receiving a billing result and purchase, result first.
 */
package de.norrelia.ufxloops.core;

public interface ReverseResponseCallback {
	void onPurchaseFinished(BillingResult billingResult, Purchase purchase);
}
