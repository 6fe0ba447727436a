/*
 * Dialog button that dismisses the dialog and then exits through MainActivity.exitApp, the same
 * steps as ExitPromptListener.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class LeaveOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  LeaveOnClickListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    MainActivity.exitApp(activity);
  }

}
