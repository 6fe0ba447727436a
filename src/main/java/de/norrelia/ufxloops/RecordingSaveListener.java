/*
 * Save button handler that dismisses the dialog and then writes the sample and recording through
 * SampleWriteTask on a new thread, so the write does not run on the UI thread.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;

final class RecordingSaveListener implements DialogInterface.OnClickListener
{
	private final Recording recording;
	private final Sample sample;
	final SlotEditActivity activity;

	RecordingSaveListener( final SlotEditActivity activity, final Sample sample, final Recording recording )
	{
		this.activity = activity;
		this.sample = sample;
		this.recording = recording;
	}

	public final void onClick( final DialogInterface dialog, final int which )
	{
        dialog.dismiss();
        new Thread(new SampleWriteTask(this, this.sample, this.recording)).start();
	}
}
