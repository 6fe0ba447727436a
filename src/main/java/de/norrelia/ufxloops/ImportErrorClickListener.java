/*
 * Dialog button handler for the import-error alert that SampleEditHandler raises; it asks the
 * editor for a reload, reruns onStart, and then closes the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ImportErrorClickListener implements DialogInterface.OnClickListener
{
  final SampleEditHandler handler;

  ImportErrorClickListener(SampleEditHandler paramSampleEditHandler)
  {
    this.handler = paramSampleEditHandler;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.handler.activity.requestReload();
    this.handler.activity.onStart();
    paramDialogInterface.dismiss();
  }
}
