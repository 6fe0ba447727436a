/*
 * Polling thread that checks a redraw flag every 50 ms until requestStop is called. When the flag
 * is set, it clears it and releases the activity's slot from SampleCache.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.SampleCache;

final class RedrawThread extends Thread {
    final SampleInSlotEditActivity activity;
    private boolean stopRequested;
    private boolean redrawRequested;

    RedrawThread(final SampleInSlotEditActivity activity) {
        super();
        this.activity = activity;
        
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void requestRedraw() {
        redrawRequested = true;
    }

    @Override
    public final void run() {
        while (!stopRequested) {
            if (redrawRequested) {
                // Cleared before the release, so a request made during the release is handled
                // again on the next poll.
                redrawRequested = false;
                SampleCache.INSTANCE.releaseSlot(activity.sampleInSlot);
            }

            try {
                sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
