/*
 * While the owning timer runs, feeds the volume meter either the next value of the activity's last
 * bar info or StepSequence.EMPTY when there is no bar info.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.StepSequence;

final class PositionUpdateRunnable implements Runnable {

    final PlaybackTimerThread owner;

    PositionUpdateRunnable(final PlaybackTimerThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.stopped) {
            // Each run advances the bar info by one step through next().
            if (owner.activity.lastBarInfo != null) {
                owner.activity.volumeMeter.setCurrentValue(owner.activity.lastBarInfo.next());
            } else {
                owner.activity.volumeMeter.setCurrentValue(StepSequence.EMPTY);
            }
        }
    }
}
