package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Finishes the activity without dismissing the dialog first.
 */
final class ExitOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  ExitOnClickListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    activity.finish();
  }
}
