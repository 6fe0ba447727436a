package com.tapjoy;

/** Stand-in for the Tapjoy SDK (not served by any registry): why a placement request failed. */
public final class TJError {

    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
