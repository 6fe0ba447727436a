/*
 * Callback receiving a purchase and its billing result, purchase first.
 */
package de.norrelia.ufxloops.core;

public interface ResponseCallback {
	void onResponse(Purchase purchase, BillingResult billingResult);
}
