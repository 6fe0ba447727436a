package de.norrelia.ufxloops.core;

/**
 * Same data as ResponseCallback, with the argument order reversed.
 */
public interface ReverseResponseCallback {
	void onResponse(BillingResult billingResult, Purchase purchase);
}
