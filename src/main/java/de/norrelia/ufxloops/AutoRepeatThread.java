/*
 * Background loop that posts one RepeatTask to the activity's handler every 20 ms until
 * requestStop sets stopped. Its fields are the shared state that the task reads and updates on the
 * handler's thread.
 */
package de.norrelia.ufxloops;

import android.view.View;

import de.norrelia.ufxloops.bo.Sample;

final class AutoRepeatThread extends Thread
{
	boolean stopped = false;
	int repeatEvery = 8;
	int step = 2;
	int ticks = 0;
	View button;
	boolean resetPending;
	Sample sample;
	final SampleNoteEditActivity activity;
	private Runnable tick;

	private AutoRepeatThread( final SampleNoteEditActivity activity )
	{
		super();
		this.activity = activity;
		this.sample = this.activity.sampleNote.getSample();
		this.tick = new RepeatTask(this);
	}

	AutoRepeatThread( final SampleNoteEditActivity activity, final byte unused )
	{
		this(activity);
	}
	
	public final void requestStop()
	{
		this.stopped = true;
	}
	
	public final void setButton( final View button )
	{
		this.button = button;
		this.ticks = 0;
		this.step = 2;
		this.repeatEvery = 8;
		// Restarting the counters and setting resetPending makes the first tick after a new press
		// apply one change at once.
		this.resetPending = true;
	}
	
	public final void run()
	{
		while ( ! this.stopped )
		{
			this.activity.handler.post(this.tick);
			try
			{
				sleep(20);
								
			} catch (final InterruptedException e){}
		}
	}
}
