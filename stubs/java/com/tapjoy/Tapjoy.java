package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK (not served by any registry). It connects, offers nothing and
 * earns nothing: the balance is always 0 and the earned-currency listener is never called.
 * Callbacks come on the main thread.
 */
public final class Tapjoy {

    private static volatile boolean connected;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable connectFlags, final TJConnectListener listener) {
        connected = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectSuccess();
                }
            });
        }
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** Nothing is ever earned, so the listener is never called. */
    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always 0 here; Tapjoy's SDK fetches the balance from its server.
                listener.onGetCurrencyBalanceResponse("Coins", 0);
            }
        });
    }
}
