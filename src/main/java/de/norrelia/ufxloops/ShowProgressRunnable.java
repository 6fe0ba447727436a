package de.norrelia.ufxloops;

import android.view.View;

/**
 * UI job that makes the three layouts visible again and refreshes the coin
 * display.
 */

final class ShowProgressRunnable implements Runnable {

    final CommunityActivity activity;

    ShowProgressRunnable(final CommunityActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run on the UI thread because it changes view visibility and refreshes the coin display.
     */
    @Override
    public final void run() {
        activity.earningsLayout.setVisibility(View.VISIBLE);
        activity.earningsLayoutTwo.setVisibility(View.VISIBLE);
        activity.earningsLayoutThree.setVisibility(View.VISIBLE);
        activity.updateCoinDisplay();
    }
}
