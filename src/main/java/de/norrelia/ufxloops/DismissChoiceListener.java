/*
 * Dialog button that only closes its dialog, with no further action on MainActivity.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DismissChoiceListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  DismissChoiceListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
  }
}
