/*
 * Dismisses the dialog and stores APP_RATED = true in the private "uFXloops" preferences.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class RateDismissListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  RateDismissListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    AppSession.getInstance();
    // commit writes synchronously, so the flag is saved before onClick returns.
    activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("APP_RATED", true).commit();
  }
}
