package com.tapjoy;

/** Stand-in for the Tapjoy SDK (not served by any registry): the connect callbacks. */
public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
