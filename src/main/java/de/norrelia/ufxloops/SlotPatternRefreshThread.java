/*
 * Background thread that reloads sample data for the session's sample-in-slot off the UI thread,
 * then sends message 1 to the UI handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;

final class SlotPatternRefreshThread extends Thread
{
	final SlotEditActivity activity;
	
	SlotPatternRefreshThread( final SlotEditActivity activity )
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
