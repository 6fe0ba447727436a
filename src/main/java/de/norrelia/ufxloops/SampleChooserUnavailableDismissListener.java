/*
 * Handles the OK button of the unavailable dialog that the handler shows after a failed result;
 * pressing it only dismisses that dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleChooserUnavailableDismissListener implements DialogInterface.OnClickListener
{
  final SampleChooserHandler handler;

  SampleChooserUnavailableDismissListener(SampleChooserHandler sampleChooserHandler)
  {
    this.handler = sampleChooserHandler;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
