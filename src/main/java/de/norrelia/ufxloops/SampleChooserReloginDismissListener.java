/*
 * Handles the OK button of the re-login dialog by dismissing it; the handler clears the user token
 * before that dialog is shown.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleChooserReloginDismissListener implements DialogInterface.OnClickListener
{
  final SampleChooserHandler handler;

  SampleChooserReloginDismissListener(SampleChooserHandler sampleChooserHandler)
  {
    this.handler = sampleChooserHandler;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
