/*
 * Exits the app when Back is released on a dialog and cancels the dialog; it runs the same code as
 * BackKeyCancelListener.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
  final MainActivity activity;

  BackKeyListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) {
      // Returning false here passes every other key event on to the dialog's default handling.
      return false;
    }
    MainActivity.exitApp(activity);
    dialogInterface.cancel();
    return true;
  }
}
