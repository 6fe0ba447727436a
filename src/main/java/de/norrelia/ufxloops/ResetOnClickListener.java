/*
 * Dialog button that calls MainActivity.resetAll before dismissing, so the dialog stays visible
 * while the reset runs on the UI thread.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;
  
  ResetOnClickListener(MainActivity mainActivity) {
      activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    MainActivity.resetAll(activity);
    dialogInterface.dismiss();
  }
}
