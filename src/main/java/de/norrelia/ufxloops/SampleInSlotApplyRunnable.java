package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class SampleInSlotApplyRunnable implements Runnable
{
	private final SampleInSlot entry;
	final SlotEditActivity activity;

	SampleInSlotApplyRunnable( final SlotEditActivity activity, final SampleInSlot entry )
	{
		this.activity = activity;
		this.entry = entry;
	}
	
	/**
	 * The cache is refreshed first, then the entry is deleted in a new unit of work.
	 */
	public final void run()
	{
        this.entry.refreshCache();
        final UnitOfWork uow = new UnitOfWork(this.activity.appStatus);
        this.entry.delete(uow, this.activity.appStatus);
        uow.save();
	}
}
