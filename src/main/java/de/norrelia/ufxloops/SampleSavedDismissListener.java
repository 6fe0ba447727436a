/*
 * Dialog button handler for the saved notice shown by SampleEditHandler; its only effect is to
 * close that dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleSavedDismissListener implements DialogInterface.OnClickListener
{
  final SampleEditHandler handler;

  SampleSavedDismissListener(SampleEditHandler paramSampleEditHandler)
  {
    this.handler = paramSampleEditHandler;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
