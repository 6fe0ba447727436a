/*
 * Dialog button handler whose only effect is to close the dialog that was clicked; it never
 * touches the sample editor.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleEditDismissListener
  implements DialogInterface.OnClickListener
{
  final SampleEditActivity activity;

  SampleEditDismissListener(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
