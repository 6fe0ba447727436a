/*
 * Confirm handler that sizes a PCM buffer for the slot's length and starts a mic recording into
 * it. It marks the mic button selected, and undoes that and drops the sample if recording fails to
 * start.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Sample;

final class RecordLengthConfirmListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;

	RecordLengthConfirmListener( final SlotEditActivity activity )
	{
		this.activity = activity;
	}
	
	public final void onClick(final DialogInterface dialog, final int which) 
	{
        dialog.dismiss();
		this.activity.micButton.setSelected(true);
        // The length is four beats per bar plus a quarter beat; at 120 bpm and 2 bars that is 0.5
        // s × 8.25 = 4.125 s, or 181912 samples at 44100 per second.
        final double recordLengthSeconds = ( 60.0 / this.activity.slot.getPart().getBpm() * ( this.activity.slot.getBars() * 4.0f + 0.25f ) );
        final int length = (int) ( 44100.0 * recordLengthSeconds );
        this.activity.recordedSample = new Sample();

        final short[] data = new short[length];
        this.activity.recordedSample.setPcmData(data);
        
        if ( ! SlotEditActivity.startVoiceRecording(this.activity, this.activity.recordedSample) )
        {
            this.activity.micButton.setSelected(false);
            this.activity.recordedSample = null;
        }
	}
}
