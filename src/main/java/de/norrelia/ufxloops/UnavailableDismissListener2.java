package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
final class UnavailableDismissListener2 implements DialogInterface.OnClickListener
{
  final SampleChooserHandler handler;

  UnavailableDismissListener2(SampleChooserHandler sampleChooserHandler)
  {
    this.handler = sampleChooserHandler;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
