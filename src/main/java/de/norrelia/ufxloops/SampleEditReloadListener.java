/*
 * Dialog button handler that closes the dialog and asks the editor to copy and save its current
 * sample, passing false as the second argument.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleEditReloadListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  SampleEditReloadListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.copyAndSaveSample(this.activity.sample, false);
  }
}
