/*
 * InitHandler starts this thread after a failed startup. It sends initError to the server with
 * request mode 1 and stores the reply in serverConfig. When the reply's index is 0, message 33
 * hands it to the UI thread.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

final class ErrorUploadThread extends Thread {
  /**
   * This holds an InitHandler, not an activity, so the MainActivity is reached as
   * activity.activity.
   */
  final InitHandler activity;

  ErrorUploadThread(InitHandler handler) {
    activity = handler;
  }

  @Override
  public final void run() {
      try {
          AppSession.getInstance();
          // The upload is skipped when both checks fail; the Wi-Fi check lets a Wi-Fi link count
          // even if the general network check says no.
          if (!AppSession.isNetworkConnected(activity.activity)) {
            AppSession.getInstance();
            if (!AppSession.isWifiConnected(activity.activity)) {
                return;
            }
           }
          AppSession.getInstance();
          String networkMode = AppSession.isWifiConnected(activity.activity)? "wifi" : "mobile";
          // Any exception in the request is swallowed below, and then no message is posted.
          activity.activity.serverConfig = ApiClient.getInstance().requestAppStart(1, AppSession.getInstance().launchCount, SampleUtils.getDeviceToken(activity.activity), networkMode, activity.activity.initError);
          if (activity.activity.serverConfig != null && activity.activity.serverConfig.getIndex() == 0) {
              activity.activity.uiHandler.sendEmptyMessage(33);
          }
      } catch (Exception e) {
          // ignore
      }
  }
}
