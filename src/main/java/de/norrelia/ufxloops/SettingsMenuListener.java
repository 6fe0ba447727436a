/*
 * Menu item handler that opens SettingsActivity. For premium users it first forces the
 * default-preferences flag sampleRateHigh to true. It sets AppSession's isLooping before starting
 * the activity, and returns false so the click is not consumed.
 */
package de.norrelia.ufxloops;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

final class SettingsMenuListener implements MenuItem.OnMenuItemClickListener {
    final MainActivity activity;

    SettingsMenuListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (UserStatusHelper.isPremium(activity.appStatus)) {
            // Non-premium users keep whatever value is stored, because the flag is never cleared
            // here.
            prefs.edit().putBoolean("sampleRateHigh", true).commit();
        }
        Intent preferencesActivity = new Intent(activity, SettingsActivity.class);
        AppSession.getInstance().isLooping = true;
        this.activity.startActivity(preferencesActivity);
        return false;
    }

}
