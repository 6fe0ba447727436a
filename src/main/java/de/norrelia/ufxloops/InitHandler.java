/*
 * Drives startup on the UI thread from message codes. Code 0 means initializeApp succeeded, code
 * 44 means it threw, and code 33 means a server config has arrived. Every message first closes the
 * progress dialog. Codes other than 33 then call finishStartup, unless the low-power branch
 * returns first. After that, a success with a network starts ServerSyncThread, while a failure
 * fills initError with a stack trace and starts ErrorUploadThread. Code 33 applies the config, and
 * may enable the community button and connect Tapjoy.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tapjoy.Tapjoy;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

final class InitHandler extends Handler {
  final MainActivity activity;

  InitHandler(MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override
  public final void handleMessage(Message msg) {
    // Only code 0 leaves this true. Every failure branch clears it, and that choice picks sync or
    // error upload at the end.
    boolean startup = true;
    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
      try {
        activity.progressDialog.dismiss();
      } catch (Exception e) {
        // ignore
      } finally {
        // clearProgress is in finally, so it runs even when dismiss throws.
        MainActivity.clearProgress(activity);
      }
    }
    if (msg.what == 0) { // initialization succeeded
      // On low-power devices without premium status, all five feature buttons are disabled and
      // greyed out and the not-active dialog is shown. This branch returns before finishStartup or
      // any server sync.
      if (AppSession.getInstance().isLowPower && !UserStatusHelper.isPremium(activity.appStatus)) {
        activity.communityButton.setEnabled(false);
        activity.projectsButton.setEnabled(false);
        activity.libraryButton.setEnabled(false);
        activity.instrumentsButton.setEnabled(false);
        activity.recordingsButton.setEnabled(false);
        activity.communityButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        activity.projectsButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        activity.libraryButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        activity.instrumentsButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        activity.recordingsButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        MainActivity.showNotActiveDialog(activity);
        return;
      }
      // Once activeChecked is set, the stored accountActive is reused without reloading the
      // account state.
      if (!activity.activeChecked) {
        MainActivity.loadAccountState(activity);
        activity.accountActive = MainActivity.isAccountActive(activity);
      }
      // An empty account name leads to account setup. An inactive account leads to the network and
      // sound-cache check instead.
      if ("".equals(activity.accountName)) {
        activity.showAccountSetup();
      } else if (!activity.accountActive) {
        activity.checkNetworkAndSoundCache();
      } else {
        AppSession.getInstance();
        if (activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("inactiveReminder", false) && !activity.accountActive) {
          AppSession.getInstance();
          activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("inactiveReminder", false).commit();
          AppSession.getInstance();
          if (!activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("inactiveReminderShown", false)) {
            AppSession.getInstance();
            activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("inactiveReminderShown", true).commit();
            activity.showInactiveReminder();
          }
        }
      }
    } else if (msg.what == 33) { // server responded
      if (activity.serverConfig != null) {
        MainActivity.applyServerConfig(activity, activity.serverConfig);
        // The config is applied first in every case, but community stays disabled if native
        // libraries are not ready or any startup error was recorded.
        if (!activity.nativeLibsReady || activity.lastException != null || activity.initError != null) {
            return;
        }
        activity.communityButton.setEnabled(true);
        activity.communityButton.setBackgroundResource(R.drawable.btn_orange);
        // Tapjoy connects only when no quit was requested and isPrimaryAdShown is set. The
        // persistent-ID option goes into settingsCache before connect receives it.
        if (activity.quitRequested || !AppSession.getInstance().isPrimaryAdShown) {
            return;
        }
        MainActivity.prepareTapjoy(activity);
        activity.settingsCache.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
        Tapjoy.connect(activity, "YOUR_TAPJOY_SDK_KEY", activity.settingsCache, activity);
        return;
      }
      return;
    } else if (msg.what == 44) {
      activity.showSevereProblem();
      startup = false;
    } else if (!activity.nativeLibsReady) {
      activity.showSevereProblem();
      startup = false;
    } else {
      Toast.makeText(activity, "Initialization Problems - SD Card missing?", Toast.LENGTH_LONG).show();
      activity.showSevereProblem();
      startup = false;
    }
    MainActivity.finishStartup(activity);
    if (startup) {
      AppSession.getInstance();
      // On success without a network, no thread is started and handling ends here.
      if (AppSession.isNetworkConnected(activity)) {
        new ServerSyncThread(this).start();
        return;
      }
    }
    if (!startup) {
      // An existing initError is kept. Otherwise the recorded exception's full stack trace becomes
      // the text ErrorUploadThread sends.
      if (activity.initError == null && activity.lastException != null) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        activity.lastException.printStackTrace(pw);
        activity.initError = sw.toString();
      }
      new ErrorUploadThread(this).start();
    }
    
  }
}
