/*
 * Sends the app-start request to the server off the UI thread and stores the reply in
 * activity.serverConfig. A reply whose index is 0 is passed to InitHandler as message 33.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

final class ContentRequestThread extends Thread {
  final MainActivity activity;

  ContentRequestThread(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void run() {
      try {
          AppSession.getInstance();
          String networkMode = AppSession.isWifiConnected(activity)? "wifi" : "mobile";
          int requestMode = 0;
          // Request mode 1 is sent once a startup exception has been recorded, and mode 0
          // otherwise.
          if (activity.lastException != null) {
              requestMode = 1;
          }
          // If the request throws, the assignment never happens, so serverConfig keeps its old
          // value and no message is posted.
          activity.serverConfig = ApiClient.getInstance().requestAppStart(requestMode, AppSession.getInstance().launchCount, SampleUtils.getDeviceToken(activity), networkMode, activity.initError);
          if (activity.serverConfig != null && activity.serverConfig.getIndex() == 0) {
              activity.uiHandler.sendEmptyMessage(33);
          }
      } catch (Exception e) {
          // ignore
      }
      
  }
}
