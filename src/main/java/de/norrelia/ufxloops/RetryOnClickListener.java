/*
 * Dialog button that dismisses the dialog and restarts initialization through
 * MainActivity.retryInit; SyncOnClickListener does the same.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class RetryOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  RetryOnClickListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    MainActivity.retryInit(activity);
  }
}
