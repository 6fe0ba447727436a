package de.norrelia.ufxloops.core;

import android.util.Base64;

/**
 * Decodes the Base64 of the billing key and the purchase signatures.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /** Bad Base64 throws LoopException. */
    public static byte[] decode(String encoded) throws LoopException {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is turned into LoopException; the original message is
            // kept, but the exception is not attached as the cause.
            throw new LoopException("Bad Base64: " + e.getMessage());
        }
    }
}
