/*
 * Makes the activity's current part the sample cache's active part.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.SampleCache;

final class RefreshPartsRunnable implements Runnable {

    final SoundBoardActivity activity;

    RefreshPartsRunnable(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SampleCache.INSTANCE.setActivePart(activity.currentPart);
    }
}
