/*
 * Runs activity.initializeApp off the UI thread and reports to InitHandler: message 0 on success
 * and 1 on failure. If it throws, the exception is stored in lastException for the error report
 * and message 44 is sent. On success, the stored APP_VERSION preference is rewritten only when it
 * differs.
 */
package de.norrelia.ufxloops;

import android.content.Context;

import de.norrelia.ufxloops.core.AppSession;

final class VersionCheckThread extends Thread {
    final MainActivity activity;

    VersionCheckThread(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public final void run() {
        try {
            boolean result = activity.initializeApp();
            if (result) {
                // update the saved version
                try {
                    AppSession.getInstance();
                    if (!activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getString("APP_VERSION", "").equals("2.16")) {
                        AppSession.getInstance();
                        activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putString("APP_VERSION", "2.16").commit();
                    }
                } catch (Exception e) {
                    // ignore, if updating the prefs fails
                }
            }
            activity.uiHandler.sendEmptyMessage(result? 0 : 1);
        } catch (Exception e) {
            activity.lastException = e;
            activity.uiHandler.sendEmptyMessage(44);
        }
    }
    
}
