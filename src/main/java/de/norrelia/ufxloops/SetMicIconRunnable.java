/*
 * Runnable that switches the recording dialog's mic button to the big mic-on image; since it
 * changes a view, it must run on the UI thread.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;

final class SetMicIconRunnable implements Runnable
{
	final SlotEditActivity activity;
	
	SetMicIconRunnable( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void run()
	{
		this.activity.recordingDialogMicButton.setImageResource(R.drawable.button_mike_bigon);
	}
}
