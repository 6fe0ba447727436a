/*
 * Dialog button handler that deletes the editor's current sample, clears the activity's sample
 * reference, and then reruns onStart so the editor redraws with no sample set.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DeleteSampleListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  DeleteSampleListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.deleteSample(this.activity.sample);
    this.activity.sample = null;
    this.activity.onStart();
  }
}
