/*
 * Wraps a billing response code; code 0 counts as success and any other code as failure.
 */
package de.norrelia.ufxloops.core;

// Result of a billing operation: response code plus a readable message.
public final class BillingResult {
		int responseCode;
		String message;
		public BillingResult(int responseCode, String message) {
			this.responseCode = responseCode;
			// Blank or null text falls back to the code's description alone; other text gets it
			// appended as " (response: …)".
			if (message == null || message.trim().length() == 0) {
				this.message = BillingHelper2.getResponseDesc(responseCode);
			}
			else {
				this.message = message + " (response: " + BillingHelper2.getResponseDesc(responseCode) + ")";
			}
		}
		public final boolean isSuccess() {
			return responseCode == 0;
		}
		public final boolean isFailure() {
			return !isSuccess();
		}
		@Override
		public final String toString() {
			return "IabResult: " + message;
		}
	}
