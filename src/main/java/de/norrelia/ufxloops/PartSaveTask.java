/*
 * Background job that loads the pending part from the database into the part list and hands it to
 * the sample cache as the next part. Unless the cache reports a cancel request, it then sends
 * message 6 so the UI handler finishes the switch.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;

final class PartSaveTask implements Runnable {

    final SoundBoardActivity activity;
    PartSaveTask(final SoundBoardActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        SampleUtils.readPartFromDB(activity.pendingPart, activity.allParts, activity.appStatus);
        SampleCache.INSTANCE.setNextPart(activity.pendingPart);
        if (!SampleCache.INSTANCE.cancelRequested) {
        	// proceed with part switch with main thread:
        	activity.uiHandler.sendEmptyMessage(6);
        }
    }
}
