/*
 * Background thread that runs prepareSampleInSlot for the given slot off the UI thread, then sends
 * message 1 to the activity's UI handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;

final class SlotSampleUpdateThread extends Thread
{
	private final SampleInSlot slot;
	final SlotEditActivity activity;

	SlotSampleUpdateThread( final SlotEditActivity activity, final SampleInSlot slot )
	{
		super();
		this.activity = activity;
		this.slot = slot;
	}
	
	public final void run()
	{
		SlotEditActivity.prepareSampleInSlot(this.slot);
		this.activity.uiHandler.sendEmptyMessage(1);
	}
}
