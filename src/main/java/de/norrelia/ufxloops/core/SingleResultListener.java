/*
 * Callback receiving only a billing result, with nothing else.
 */
package de.norrelia.ufxloops.core;

public interface SingleResultListener {

	void onResult(BillingResult billingResult);
}
