/*
 * Counts beat ticks for the owning PlaybackTimerThread and refreshes the slot lights on every
 * second tick. It does nothing once the timer has been stopped.
 */
package de.norrelia.ufxloops;

final class BeatTickRunnable implements Runnable {

    final PlaybackTimerThread owner;

    BeatTickRunnable(final PlaybackTimerThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.stopped) {
            ++owner.beatCount;
            // With the count starting at 0, the lights refresh at counts 2, 4, 6 and so on.
            if (owner.beatCount % 2 == 0) {
                SoundBoardActivity.refreshSlotLights(owner.activity, owner.beatCount);
            }
        }
    }
}
