/*
 * Callback receiving a billing result together with a SampleRegistry.
 */
package de.norrelia.ufxloops.core;

public interface PairResultListener {

	void onResult(BillingResult billingResult, SampleRegistry sampleRegistry);
}
