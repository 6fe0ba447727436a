package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;

/**
 * Clears the given part, loads the pending part and hands it to the sample
 * cache; notifies the UI handler unless a cancel was requested.
 */

final class ReloadPartRunnable implements Runnable {

    final SoundBoardActivity activity;
    private final Part       part;

    ReloadPartRunnable(SoundBoardActivity activity, final Part part) {
        this.activity = activity;
        this.part = part;
    }

    /**
     * Clears the given part, but loads the activity's pending part, which may be a different one.
     */
    @Override
    public final void run() {
        SoundBoardActivity.resetSlotPanels(part);
        SampleUtils.readPartFromDB(activity.pendingPart, activity.allParts, activity.appStatus);
        SampleCache.INSTANCE.setNextPart(activity.pendingPart);

        // Message 5 is not sent if a cancel was requested while loading.
        if (!SampleCache.INSTANCE.cancelRequested) {
            activity.uiHandler.sendEmptyMessage(5);
        }
    }
}
