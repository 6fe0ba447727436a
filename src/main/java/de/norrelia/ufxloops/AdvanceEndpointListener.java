/*
 * Dialog button handler for the sample editor that slides the pending import window forward, or
 * reopens the file picker when it cannot. Each click moves the window on the activity's
 * pendingChunk on by maxImportSeconds and imports it again.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class AdvanceEndpointListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  AdvanceEndpointListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();

    // The window advances only when a chunk exists, its status is 0 or 3, and its previous end
    // lies strictly before the duration and is not zero.
    if ((this.activity.pendingChunk != null) && ((this.activity.pendingChunk.status == 0) || (this.activity.pendingChunk.status == 3)) && (this.activity.pendingChunk.endTime < this.activity.pendingChunk.duration) && (this.activity.pendingChunk.endTime != 0.0D))
    {
      this.activity.pendingChunk.startTime = this.activity.pendingChunk.endTime;
      this.activity.pendingChunk.endTime += this.activity.maxImportSeconds;
      // The end is clamped to the duration: with a 25 s duration, an old end of 20 s and a 10 s
      // limit, the new window runs from 20 to 25 s.
      if (this.activity.pendingChunk.endTime > this.activity.pendingChunk.duration)
        this.activity.pendingChunk.endTime = this.activity.pendingChunk.duration;
      this.activity.importSampleForceEncode(this.activity.pendingChunk, this.activity.pendingChunk.startTime, this.activity.pendingChunk.endTime, this.activity.pendingChunk.loopMode, this.activity.pendingChunk.targetRate);
      return;
    }
    this.activity.openFilePicker();
  }
}
