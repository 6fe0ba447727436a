/*
 * Dialog button handler that closes the dialog and switches the editor's tab host to the tab at
 * index 1.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SwitchTabListener
  implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  SwitchTabListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.activity.tabHost.setCurrentTab(1);
  }
}
