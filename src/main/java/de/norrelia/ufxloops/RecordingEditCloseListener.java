/*
 * Dialog button handler that only dismisses its dialog; the activity reference it stores is not
 * read by it.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class RecordingEditCloseListener implements DialogInterface.OnClickListener
{
  final RecordingEditActivity activity;


  RecordingEditCloseListener(RecordingEditActivity mainActivity)
  {
    activity = mainActivity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
