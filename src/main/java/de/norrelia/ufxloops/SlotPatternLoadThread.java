/*
 * Background thread that reloads sample data for the session's current sample-in-slot, then sends
 * message 1 so the UI handler closes the loading dialog.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;

final class SlotPatternLoadThread extends Thread
{
	final SlotEditActivity activity;
	
	SlotPatternLoadThread( final SlotEditActivity activity )
	{
		super();
		this.activity = activity;
	}
	
	public final void run()
	{
		SlotEditActivity.reloadSampleData(this.activity, AppSession.getInstance().sampleInSlot);
		this.activity.uiHandler.sendEmptyMessage(1);
	}
}
