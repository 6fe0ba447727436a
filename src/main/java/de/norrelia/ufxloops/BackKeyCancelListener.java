/*
 * Exits the app when Back is released on the dialog it is attached to, then cancels that dialog
 * and consumes the event.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyCancelListener implements DialogInterface.OnKeyListener {
  final MainActivity activity;

  BackKeyCancelListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) {
      // Other keys, key-down events and canceled presses return false, so the dialog's normal key
      // handling still runs.
      return false;
    }
    MainActivity.exitApp(activity);
    dialogInterface.cancel();
    return true;
  }
}
