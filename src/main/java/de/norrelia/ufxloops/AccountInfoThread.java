/*
 * Runs on a background thread to refresh the signed-in account from the server and copy the reply
 * into the shared AppSession singleton and the CommunityActivity. When a user token exists and the
 * ping reply has index 0, it writes the session and activity fields, the "uFXloops" and default
 * preferences, and the user status flags, then posts message 1 to uiHandler. Otherwise it clears
 * the token and either posts 78 so the handler asks for a login, or logs in again with the stored
 * name and avatar and then posts 1. All writes come before the message, so the handler reads the
 * updated state.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.model.SampleInfo;

final class AccountInfoThread extends Thread {
    final CommunityActivity activity;

    AccountInfoThread(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The ping is only sent when a token is present; without one, credentials stays null and
        // the logout branch runs.
        SampleInfo credentials =
                (AppSession.getInstance().userToken != null) ?
                        ApiClient.getInstance().ping() : null;
        // Index 0 is the only success case. A null reply or any other index falls through to the
        // else branch, which drops the token.
        if (credentials != null && credentials.getIndex() == 0) {
            CommunityActivity.markLoginRequest(activity);
            CommunityActivity.resetResultCode(activity);
            AppSession.getInstance().volumeLevel = credentials.getNumPlays();
            AppSession.getInstance().screenOrientation = credentials.getNumReviews();
            AppSession.getInstance().displayName = credentials.getFilePath();
            AppSession.getInstance().projectName = credentials.getDisplayName();
            AppSession.getInstance().isFirstRun = credentials.isFeatured();
            activity.displayName = credentials.getFilePath();
            activity.projectName = credentials.getDisplayName();
            AppSession.getInstance().isDebugLog = credentials.isLooped();
            // inactiveReminder is stored as false when the reply is looped or the session has no
            // user name, and as true in every other case.
            if (credentials.isLooped() || !AppSession.getInstance().hasUserName()) {
                activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("inactiveReminder", false).commit();
            } else {
                activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("inactiveReminder", true).commit();
            }
            AppSession.getInstance().loadCount = credentials.getDuration();
            AppSession.getInstance().adAttempts = credentials.getSizeKb();
            // The premium status only changes when the server flag and the local status disagree.
            // If the reply is published and the user is already premium, nothing here is written.
            if (credentials.isPublished() && !UserStatusHelper.isPremium(activity.appStatus)) {
                UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
                // premium user gets access to high sample rate
                AppSession.getInstance().isHighRes = true;
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                sharedPrefs.edit().putBoolean("sampleRateHigh", true).commit();
                // if user had set high res as his profile default we switch to high res now
                if (sharedPrefs.getBoolean("sampleRateUserHigh", false)) {
                    AppSession.getInstance().setPlaybackRate(44100);
                }
            } else if (!credentials.isPublished() && UserStatusHelper.isPremium(activity.appStatus)) {
                UserStatusHelper.setUserStatus(activity.appStatus, "premium", "false");
                // non-premium users get downgraded to regular sample rate
                AppSession.getInstance().isHighRes = false;
                AppSession.getInstance().setPlaybackRate(22050);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sampleRateHigh", false).commit();
            }
            // premiumEnd is saved as the decimal string of getCreatedAt() and then read back
            // through getPremiumEnd(), so the activity holds the value as UserStatusHelper parses
            // it.
            UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", credentials.getCreatedAt() + "");
            activity.premiumEnd = UserStatusHelper.getPremiumEnd(activity.appStatus);
            // A sold reply turns interstitials off and fixes bpm at 180. Otherwise bpm is taken
            // from getRecTimeSeconds of the stored status.
            if (credentials.isSold()) {
                UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
                AppSession.getInstance().bpm = 180L;
            } else  {
                UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "false");
                AppSession.getInstance().bpm = UserStatusHelper.getRecTimeSeconds(activity.appStatus);
            }
            AppSession.getInstance().fxCount = credentials.getLengthMs();
            AppSession.getInstance().fxIndex = credentials.getBitDepth();
            AppSession.getInstance().isFxEnabled = credentials.isExclusive();
            // Message 1 is posted last, so the handler sees every field written above.
            activity.uiHandler.sendEmptyMessage(1);
        } else {
            AppSession.getInstance().setUserToken((String)null);
            // If a display name is stored but the avatar is null or empty, message 78 makes the
            // handler show the login panel. In every other case, including no stored display name,
            // performLogin runs on this thread and message 1 follows.
            if (AppSession.getInstance().getDisplayName() != null && (AppSession.getInstance().userAvatar == null || "".equals(AppSession.getInstance().userAvatar))) {
                activity.uiHandler.sendEmptyMessage(78);
            } else {
                CommunityActivity.performLogin(activity, AppSession.getInstance().getDisplayName(), AppSession.getInstance().userAvatar, null);
                activity.uiHandler.sendEmptyMessage(1);
            }
        }
    }
}
