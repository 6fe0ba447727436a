/*
 * UI-thread check, posted repeatedly by the poll thread, that ends polling once the slot's
 * playback is stopping or the slot can be removed from the audio engine. It then resets the play
 * button icon if the slot holds samples.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;

final class PlaybackPollTask implements Runnable {

    final PlaybackPollThread poller;
    PlaybackPollTask(final PlaybackPollThread poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        if (!poller.stopped) {
            // A missing engine or slot also ends polling, since there is nothing left to watch.
            if (poller.activity.audioEngine == null || poller.activity.slot == null)
                poller.stopped = true;
            else {
                // tryRemove is attempted only if the slot is not already stopping. Either success
                // stops the polling.
                if (poller.activity.audioEngine.isStopping(poller.activity.slot) || poller.activity
                    .audioEngine.tryRemove(poller.activity.slot, true)) {
                    poller.stopped = true;
                    if (poller.activity.samplesInSlot != null &&
                        poller.activity.samplesInSlot.size() > 0)
                        poller.activity.playSlotButton.setImageResource(R.drawable.button_play_big);
                }
            }
        }

    }
}
