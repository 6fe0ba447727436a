/*
 * InitHandler starts this thread after a successful startup with a network. It sends the normal
 * app-start request (mode 0, no error text) and stores the reply in serverConfig. When the reply's
 * index is 0, message 33 passes it back to the UI thread.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

final class ServerSyncThread extends Thread {
  final InitHandler activity;

  ServerSyncThread(InitHandler handler) {
    activity = handler;
  }

  @Override
  public final void run() {
      try {
          AppSession.getInstance();
          // Nothing is sent when both the network check and the Wi-Fi check fail.
          if (!AppSession.isNetworkConnected(activity.activity)) {
            AppSession.getInstance();
            if (!AppSession.isWifiConnected(activity.activity)) {
                return;
            }
           }
          AppSession.getInstance();
          String networkMode = AppSession.isWifiConnected(activity.activity)? "wifi" : "mobile";
          // The MainActivity is reached through the handler as activity.activity. A thrown
          // exception is swallowed and leaves serverConfig unchanged.
          activity.activity.serverConfig = ApiClient.getInstance().requestAppStart(0, AppSession.getInstance().launchCount, SampleUtils.getDeviceToken(activity.activity), networkMode, null);
          if (activity.activity.serverConfig != null && activity.activity.serverConfig.getIndex() == 0) {
              activity.activity.uiHandler.sendEmptyMessage(33);
          }
      } catch (Exception e) {
          // ignore
      }
  }
}
