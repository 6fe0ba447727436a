/*
 * Runnable that saves one Slot: it opens a UnitOfWork on the activity's appStatus, passes it to
 * slot.save, and then calls uow.save, so the slot must be added before the unit is saved.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class SlotApplyRunnable implements Runnable {
  final ChorusSettingActivity activity;
  private final Slot slot;

  SlotApplyRunnable(ChorusSettingActivity chorusSettingActivity, Slot slot1) {
    activity = chorusSettingActivity;
    slot = slot1;
  }

  public final void run() {
    UnitOfWork uow = new UnitOfWork(activity.appStatus);
    slot.save(uow);
    uow.save();
  }
}
