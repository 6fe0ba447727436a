/*
 * Runnable that queues the slot's save in a new unit of work built from the activity status and
 * commits it immediately.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.persistence.UnitOfWork;

/** Saves a slot. */
final class SlotSaveTask implements Runnable {

    final SoundBoardActivity activity;
    private final Slot slot;
    SlotSaveTask(final SoundBoardActivity activity, final Slot slot) {
        this.activity = activity;
        this.slot = slot;
    }
    @Override
    public final void run() {
        final UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
        this.slot.save(unitOfWork);
        unitOfWork.save();
    }
}
