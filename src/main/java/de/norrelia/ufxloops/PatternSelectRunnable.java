/*
 * Runnable that asks the shared SampleCache to cache whichever sample-in-slot the app session
 * holds at the moment it runs.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleCache;

final class PatternSelectRunnable implements Runnable
{
	final SlotEditActivity activity;
	
	PatternSelectRunnable( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void run()
	{
        SampleCache.INSTANCE.cacheSlot(AppSession.getInstance().sampleInSlot);        
	}
}
