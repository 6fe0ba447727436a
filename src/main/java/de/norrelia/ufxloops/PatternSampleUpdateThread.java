/*
 * Background task that loads the pattern's notes and samples and saves the slot through a unit of
 * work. It keeps the entry's existing multi sample linked, then prepares the sample-in-slot and
 * sends message 1 to the UI handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class PatternSampleUpdateThread extends Thread
{
	private final SampleInSlot slot;
	private final Pattern pattern;
	final SlotEditActivity activity;

	PatternSampleUpdateThread( final SlotEditActivity activity, final Pattern pattern, final SampleInSlot slot )
	{
		super();
		this.activity = activity;
		this.pattern = pattern;
		this.slot = slot;
	}

	public final void run()
	{
		this.pattern.loadPatternNotes(this.activity.appStatus);
		this.activity.loadPatternSamples(this.pattern);
		final UnitOfWork uow = new UnitOfWork(this.activity.appStatus);
		this.slot.registerReferences(uow);
		this.slot.getSlot().save(uow);

		// This applies only to entries already saved with a multi sample: the current one is
		// remembered, the stored one is resolved again, and the link is pointed back at the
		// remembered one.
		if ( this.slot.getId() != null && this.slot.getMultiSample() != null )
		{
			// keep the old multi sample
			final MultiSample ms = this.slot.getMultiSample();
			this.slot.resolveMultiSample(this.activity.appStatus);
			
			// If resolving gives a different id, the resolved link is removed and the remembered
			// one added. If it gives none, the remembered link is added. If the id is the same, no
			// link changes.
			if ( this.slot.getMultiSample() != null && this.slot.getMultiSample().getId().intValue() != ms.getId().intValue() )
			{
				uow.removeLink(new RelationLink(this.slot, this.slot.getMultiSample(), "R_sampleInSlot_multiSample"));
				uow.addLink(new RelationLink(this.slot, ms, "R_sampleInSlot_multiSample"));
			}
			else
			{
				if ( this.slot.getMultiSample() == null )
				{
					uow.addLink(new RelationLink(this.slot, ms, "R_sampleInSlot_multiSample"));					
				}

			}

			this.slot.setMultiSample(ms);
		}

		// The link changes are persisted together with the slot save made above.
		uow.save();
		SlotEditActivity.prepareSampleInSlot(this.slot);
		this.activity.uiHandler.sendEmptyMessage(1);
	}
}
