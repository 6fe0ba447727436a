/*
 * Dialog button handler that closes the dialog and asks the sample editor to confirm saving its
 * current sample as a copy.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleEditAlternateListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  SampleEditAlternateListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.confirmSaveCopy(this.activity.sample);
  }
}
