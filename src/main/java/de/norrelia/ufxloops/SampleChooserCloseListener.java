/*
 * Dialog button handler for the sample chooser that just dismisses the dialog; its activity field
 * goes unused here.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleChooserCloseListener implements DialogInterface.OnClickListener
{
  final SampleChooserActivity activity;


  SampleChooserCloseListener(SampleChooserActivity mainActivity)
  {
    activity = mainActivity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
