package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class SampleInSlotApplyRunnable implements Runnable
{
	private final SampleInSlot slot;
	final SlotEditActivity activity;

	SampleInSlotApplyRunnable( final SlotEditActivity activity, final SampleInSlot slot )
	{
		this.activity = activity;
		this.slot = slot;
	}
	
	/**
	 * The cache is refreshed first, then the slot is reattached to a new unit of work and saved.
	 */
	public final void run()
	{
        this.slot.refreshCache();
        final UnitOfWork uow = new UnitOfWork(this.activity.appStatus);
        this.slot.reattach(uow, this.activity.appStatus);
        uow.save();
	}
}
