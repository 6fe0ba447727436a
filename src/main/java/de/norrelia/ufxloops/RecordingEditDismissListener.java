/*
 * Button handler that dismisses the dialog it belongs to and does nothing else with the stored
 * activity.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class RecordingEditDismissListener implements DialogInterface.OnClickListener
{
  final RecordingEditActivity activity;


  RecordingEditDismissListener(RecordingEditActivity mainActivity)
  {
    activity = mainActivity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
