/*
 * Dialog button handler that closes the dialog and reopens the file picker in the sample editor,
 * so that a different audio file can be chosen.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ResetEditListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  ResetEditListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.openFilePicker();
  }
}
