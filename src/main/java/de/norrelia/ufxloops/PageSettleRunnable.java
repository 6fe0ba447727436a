package de.norrelia.ufxloops;

/**
 * Sleeps 100 ms off the UI thread and has no other effect. An interrupt cuts the pause short.
 */
final class PageSettleRunnable implements Runnable {
    final WebViewPageClient client;

    PageSettleRunnable(WebViewPageClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        // short pause after the page has started loading
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }

}
