package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tapjoy SDK (not served by any registry): a placement (offerwall, video) that
 * offers nothing. A request succeeds with no content, so the content is never ready and
 * showContent() shows nothing.
 */
public final class TJPlacement {

    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Tapjoy.isConnected()) {
                    listener.onRequestSuccess(TJPlacement.this);
                } else {
                    listener.onRequestFailure(TJPlacement.this, new TJError("Tapjoy is not connected"));
                }
            }
        });
    }

    public boolean isContentReady() {
        // Always false; Tapjoy's placement becomes ready once content loads.
        return false;
    }

    public void showContent() {
    }
}
