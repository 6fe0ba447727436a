/*
 * Keeps every URL inside the WebView and does nothing on load errors. Each page start launches a
 * new thread that runs PageSettleRunnable, and each page finish clears pageLoading. The package
 * constructor takes a byte that it ignores and only forwards to the private one.
 */
package de.norrelia.ufxloops;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebViewPageClient extends WebViewClient {
    final WebViewActivity activity;
    private boolean pageLoading;

    private WebViewPageClient(WebViewActivity activity) {
        this.activity = activity;
    }

    WebViewPageClient(WebViewActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new thread is started for each page start, and nothing waits for it, so the callback
        // returns at once.
        new Thread(new PageSettleRunnable(this)).start();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        pageLoading = false;
    }
}
