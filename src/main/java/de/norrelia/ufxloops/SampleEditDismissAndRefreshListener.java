/*
 * Dialog button handler that closes the dialog and then passes the editor's current sample to
 * saveCopyInBackground on the owning activity.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleEditDismissAndRefreshListener implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  SampleEditDismissAndRefreshListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.saveCopyInBackground(this.activity.sample);
  }
}
