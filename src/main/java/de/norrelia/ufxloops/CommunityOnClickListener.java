/*
 * Dismisses the dialog and opens CommunityActivity depending on connectivity. Wi-Fi always opens
 * it. Another network connection opens it on phones but shows a Wi-Fi-only notice on tablets. With
 * no network, it asks the user to turn the network on.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.content.Intent;

import de.norrelia.ufxloops.core.AppSession;

final class CommunityOnClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

  CommunityOnClickListener(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int choice) {
    dialogInterface.dismiss();
    AppSession.getInstance();
    if (AppSession.isWifiConnected(activity)) {
      activity.startActivity(new Intent(activity, CommunityActivity.class));
    } else {
      AppSession.getInstance();
      if (AppSession.isNetworkConnected(activity)) {
        if (AppSession.getInstance().isTablet) {
          activity.showWifiOnlyInfo();
        } else {
          activity.startActivity(new Intent(activity, CommunityActivity.class));
        }
      } else {
        activity.showTurnNetworkOnInfo();
      }
    }
  }
}
