/*
 * Dialog button that dismisses first and then calls MainActivity.resetAll; ResetOnClickListener
 * runs the same two steps in reverse order.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ResetDismissListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  ResetDismissListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    MainActivity.resetAll(activity);
  }
}
