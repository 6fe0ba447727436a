/*
 * Dialog button handler that closes the dialog and then finishes the sample editor activity it was
 * built with, leaving that screen.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ApplyEditListener
  implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  ApplyEditListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.finish();
  }
}
