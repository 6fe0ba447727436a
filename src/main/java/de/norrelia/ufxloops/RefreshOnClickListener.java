/*
 * Dialog button that dismisses the dialog and reruns checkNetworkAndSoundCache, the same check
 * InitHandler starts for an inactive account.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class RefreshOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  RefreshOnClickListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    activity.checkNetworkAndSoundCache();
  }
}
