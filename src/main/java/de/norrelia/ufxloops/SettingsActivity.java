/*
 * Shows the preference screen with a custom title and copies each changed preference into
 * AppSession as soon as it changes. onSharedPreferenceChanged hands the key to the static
 * applyPreference, which maps each known key to one session value and ignores any other key.
 * onPreferenceTreeClick opens a Creative Commons dialog for the "ccinfo" entry.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;

/**
 * The Class SettingsActivity.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before super.onCreate, and the title layout
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		addPreferencesFromResource(R.xml.preferences);
		// From here on every change to a stored preference reaches onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		applyPreference(prefs, key);
	}

	/**
	 * The settings that AppSession holds. MainActivity reads them all at program start; a change
	 * is copied at once.
	 */
	static final String[] SESSION_KEYS = { "sampleRateUserHigh", "slotAnimations", "immersiveMode", "playJingle",
			"mixerLinesHigh", "audioProcessingHigh", "checkUpdate", "tipOfDay", "wifiOnly", "soundCache" };

	/**
	 * Reads the changed key with a default of true and writes it to one AppSession value; several
	 * keys go to fields with other names, such as slotAnimations into isMetronomeOn and wifiOnly
	 * into isTablet.
	 */
	static void applyPreference(SharedPreferences prefs, String key) {
		if ("sampleRateUserHigh".equals(key)) {
			// 44100 is used only when both flags are true, otherwise 22050; only a change of
			// "sampleRateUserHigh" re-evaluates this, so a change of "sampleRateHigh" alone does
			// not.
			boolean sampleRateHigh = prefs.getBoolean("sampleRateHigh", true);
			boolean sampleRateUserHigh = prefs.getBoolean("sampleRateUserHigh", true);
			if (sampleRateHigh && sampleRateUserHigh) {
				AppSession.getInstance().setPlaybackRate(44100);
			} else {
				AppSession.getInstance().setPlaybackRate(22050);
			}
		} else if ("slotAnimations".equals(key)) {
			boolean isSlotAnimations = prefs.getBoolean("slotAnimations", true);
			AppSession.getInstance().isMetronomeOn = isSlotAnimations;
		} else if ("immersiveMode".equals(key)) {
			boolean isImmersiveMode = prefs.getBoolean("immersiveMode", true);
			AppSession.getInstance().isKeyboardPresent = isImmersiveMode;
		} else if ("playJingle".equals(key)) {
			boolean isPlayJingle = prefs.getBoolean("playJingle", true);
			AppSession.getInstance().playJingle = isPlayJingle;
		} else if ("mixerLinesHigh".equals(key)) {
			boolean isMixerLinesHigh = prefs.getBoolean("mixerLinesHigh", true);
			AppSession.getInstance().isDebugMode = isMixerLinesHigh;
		} else if ("audioProcessingHigh".equals(key)) {
			boolean isAudioProcessingHigh = prefs.getBoolean("audioProcessingHigh", true);
			AppSession.getInstance().audioProcessingHigh = isAudioProcessingHigh;
		} else if ("checkUpdate".equals(key)) {
			boolean isCheckUpdate = prefs.getBoolean("checkUpdate", true);
			AppSession.getInstance().checkUpdate = isCheckUpdate;
		} else if ("tipOfDay".equals(key)) {
			boolean isTipOfDay = prefs.getBoolean("tipOfDay", true);
			AppSession.getInstance().tipOfDay = isTipOfDay;
		} else if ("wifiOnly".equals(key)) {
			boolean isWifiOnly = prefs.getBoolean("wifiOnly", true);
			AppSession.getInstance().isTablet = isWifiOnly;
		} else if ("soundCache".equals(key)) {
			boolean isSoundCache = prefs.getBoolean("soundCache", true);
			AppSession.getInstance().soundCache = isSoundCache;
		}

	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.PreferenceScreen, android.preference.Preference)
	 */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Only "ccinfo" is handled here and the click is consumed; every other preference returns
    	// false without calling the superclass.
    	if ("ccinfo".equals(preference.getKey())) {
        	LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View dialogContentView = inflater.inflate(R.layout.creative_commons_info, null);  
    		// The OK button gets a SettingsDismissListener built with this activity.
    		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        		.setTitle("Creative Commons")
        		.setView(dialogContentView)
        		.setPositiveButton(this.getResources().getString(R.string.ok), new SettingsDismissListener(this))
        		.show();
        	return true;
    	} else {
    		return false;
    	}
    }
	
}
