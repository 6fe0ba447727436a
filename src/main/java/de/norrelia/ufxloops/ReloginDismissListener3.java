package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
final class ReloginDismissListener3 implements DialogInterface.OnClickListener
{
  final SampleChooserHandler handler;

  ReloginDismissListener3(SampleChooserHandler sampleChooserHandler)
  {
    this.handler = sampleChooserHandler;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
