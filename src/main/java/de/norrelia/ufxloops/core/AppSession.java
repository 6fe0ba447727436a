/*
 * Holds process-wide app state in one lazily created singleton: user identity and tokens, feature
 * flags and counters, the current editing selection from project down to sample, ad placements and
 * the shared audio engine. resetInstance discards the singleton only once isFinishing is set, and
 * the next getInstance starts again from constructor defaults. Screen density and size live in
 * static fields that initDisplay fills, so the static screen queries give real answers only after
 * it has run. The engine is created, retuned and disposed only through obtainEngine and
 * stopEngine, which share the instance lock.
 */
package de.norrelia.ufxloops.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.b.a.a_2;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.TJPlacement;

import de.norrelia.ufxloops.CallStateListener;
import de.norrelia.ufxloops.PlaybackSettings;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.export.ProjectExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppSession {
	private static AppSession instance;
	private static int densityDpi;

	/**
	 * in dp
	 */
	private static int widthDp;

	/**
	 * in dp
	 */
	private static int heightDp;

	public boolean isFirstRun;
	public boolean isPlaying;
	public boolean isRecording;
	public boolean isLooping;
	public boolean isMuted;
	public boolean isMetronomeOn;
	public boolean isKeyboardPresent;
	public boolean isDebugMode;
	public boolean isHighRes;
	public boolean isAutomationEnabled;
	public boolean isFxEnabled;
	public boolean isAutoSave;
	public boolean isDebugLog;
	public boolean isCompact;
	public boolean isLandscape;
	public boolean isTablet;
	public int volumeLevel;
	public int pitchLevel;
	public int playbackRate = 44100;
	public int slotIndex;
	public int launchCount;
	public int totalSeconds;
	public int saveCount;
	public int fxIndex;
	public int loadCount;
	public int sessionCount;
	public int timeoutSeconds;
	public int fxCount;
	public int exportCount;
	public int retryCount = 0;
	public int adAttempts;
	// Forum posts sent in this session (CommunityActivity.postForumMessage).
	public int forumPostCount;
	public float volumeGainDefault;
	public long bpm = 90L;
	public long startTime;
	public String displayName;
	public String userEmail;
	public String userId;
	public String userAvatar;
	public String countryCode;
	public String userRegion;
	public String sessionToken;
	public String lastError;
	public String tokenDev;
	public String tokenProd;
	public String projectName;
	public String sampleName;
	public String language;
	public int bufferSize;
	public boolean isDirty;
	public Project project;
	public Part part;
	public boolean isImportReady;
	public boolean isExportReady;
	public String pendingEmail;
	public String pendingUserName;
	public String userToken;
	public boolean isSynced;
	public int screenOrientation;
	public boolean isShareEnabled;
	public boolean isProUnlocked;
	public long lastSyncTime;
	public boolean isRated;
	public boolean isPremium;
	public boolean isFinishing;
	public boolean isTrialActive;
	public boolean isOfflineMode;
	public boolean isAdLoaded;
	public boolean isOnline;
	public boolean isTutorialShown;
	public boolean isPrimaryAdShown;
	public boolean isSecondaryAdShown;
	/**
	 * Imports from the free orchestra soundfont get an open licence; nothing sets it in the app.
	 */
	public boolean freeSoundfontImport;
	public MultiSample multiSample;
	public Sample sample;
	public SampleNote sampleNote;
	public SampleInSlot sampleInSlot;
	public Slot slot;
	public Pattern pattern;
	public double smoothing = 0.05;
	public Tracker tracker;
	public InterstitialAd interstitialAd;
	public PartVariant partVariant;
	public Recording recording;
	public List sampleList;
	public AutomationCurve automationCurve;
	public FxSetting fxSetting;
	public List fxList;
	public TJPlacement primaryAd;
	public TJPlacement secondaryAd;
	private SlotQueue audioEngine;
	private PatternNote patternNote;
	private TrackSlotPair userPrefs;
	/**
	 * Zero means no timer is running; startTimer and stopTimer use it as their only state.
	 */
	private long recordStartMillis;
	public Map settings;
	public PlaybackSettings appConfig;
	public CallStateListener phoneStateTracker;
	public File exportFile;
	public Map slotSettings;
	public List pendingSamples;
	public boolean isNotificationsOnFlag;
	public int timeoutDefault;
	public Map shownKeys;
	public List samples;
	public List deletedSamples;
	public List loadedSamplesList;
	public boolean isAutoSaveDefault;
	public boolean isDebugLogDefault;
	public List samplesList;
	public Map shownMessages;
	public boolean isMetronomeDefault;
	public boolean isSoundOn;
	// The server allows the import from MMJ packs (SlotEditActivity).
	public boolean isHapticOn;
	public boolean isAnimationOn;
	// Settings copied from the preferences (SettingsActivity); soundCache gates the sound cache download.
	public boolean playJingle;
	public boolean audioProcessingHigh;
	public boolean checkUpdate;
	public boolean tipOfDay;
	public boolean soundCache;
	public boolean isLowPower;
	public Map pendingKeys;
	public Map doneKeys;

	/**
	 * The MIDI file being imported into or exported from a pattern.
	 */
	public a_2 adPlacement;

	/**
	 * Private, so getInstance is the only way in; collections start empty rather than null, so the
	 * add, mark and clear methods need no null checks, and isLowPower is read once here.
	 */
	private AppSession() {
		this.isFirstRun = true;
		this.isNotificationsOnFlag = true;
		this.timeoutDefault = 30;
		this.shownKeys = new HashMap();
		this.slotSettings = new HashMap();
		this.volumeGainDefault = 1.0f;
		this.pendingSamples = new ArrayList();
		this.samples = new ArrayList();
		this.deletedSamples = new ArrayList();
		this.loadedSamplesList = new ArrayList();
		this.isAutoSaveDefault = true;
		this.isDebugLogDefault = false;
		this.bufferSize = 144;
		this.shownMessages = new HashMap();
		this.isMetronomeDefault = true;
		this.isSoundOn = true;
		this.isAnimationOn = true;
		this.isLowPower = ProjectExporter.hasAdBlockHostEntry();
		this.pendingKeys = new HashMap();
		this.doneKeys = new HashMap();
	}

	/**
	 * Static synchronized, so it shares the class lock with getInstance; while isFinishing is
	 * false the existing instance is kept.
	 */
	public static synchronized void resetInstance() {
		if (instance != null)
			if (instance.isFinishing)
				instance = null;
	}

	public synchronized static AppSession getInstance() {
		if (instance == null)
			instance = new AppSession();
		return instance;
	}

	public void setProject(Project sample) {
		project = sample;
	}

	public String selectToken(boolean test) {
		if (test)
			return tokenProd;
		else
			return tokenDev;
	}

	public void initDisplay(Context context) {
		// A fresh TrackSlotPair on each call, so whatever getProfile returned before is dropped;
		// getProfile creates one itself if this never ran.
		userPrefs = new TrackSlotPair();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		densityDpi = metrics.densityDpi;

		/* Using density-independent pixels (dp) */
		widthDp = (int) (metrics.widthPixels * (160.0f / densityDpi));

		heightDp = (int) (metrics.heightPixels * (160.0f / densityDpi));

		// The listener is assigned before registering, so if getSystemService or listen throws,
		// the exception is swallowed and later calls do not retry.
		if (phoneStateTracker == null) {
			phoneStateTracker = new CallStateListener();
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					tm.listen(phoneStateTracker, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True for 120 and 160 dpi only; before initDisplay densityDpi is 0 and this returns false.
	 */
	public static boolean isLdpi() {
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_DEFAULT:
			return true;
		default:
			return false;
		}

	}

	/**
	 * Strictly above 320 dpi, so a screen at exactly 320 gives false and one at 480 gives true.
	 */
	public static boolean isXhighDensity() {
		return densityDpi > DisplayMetrics.DENSITY_XHIGH;
	}

	/**
	 * 600 dp counts as wide and 599 does not; stays false until initDisplay sets widthDp.
	 */
	public static boolean isWideScreen() {
		return widthDp >= 600;
	}

	/**
	 * A known height under 540 dp is short outright; otherwise a device with no hardware back key
	 * and no keyboard is still short under 560 dp, so 550 dp is short only in that case. With
	 * heightDp still 0 the first test is skipped, but the second can then return true.
	 */
	public static boolean isShortScreen() {
		if (heightDp != 0 && heightDp < 540) {
			return true;
		}
		if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
			if (!getInstance().isKeyboardPresent) {
				if (heightDp < 560) {
					return true;
				}
			}

		return false;
	}

	public void setUserToken(String token) {
		userToken = token;
	}

	public synchronized void stopEngine() {
		if ((audioEngine != null) && audioEngine.isInitialized()) {
			audioEngine.dispose();
			audioEngine = null;
		} else if (audioEngine != null) {
			audioEngine.isInitialized();
		}

	}

	/**
	 * A running engine is reused and retuned only when its bpm differs, e.g. one at 120 asked for
	 * 90 gets setBpm(90) and is returned; with none, a new one is built and initialised. An engine
	 * that exists but reports not initialised yields null and stays in place, so callers must
	 * handle null.
	 */
	public synchronized SlotQueue obtainEngine(
			double d) {
		if ((audioEngine != null) && audioEngine.isInitialized()) {
			double rate = audioEngine.getBpm();
			if (rate != d)
				audioEngine.setBpm(d);
		} else if (audioEngine == null) {
			audioEngine = new SlotQueue(d);
			audioEngine.init();
		} else {
			// engine exists but is not running
			return null;
		}

		return audioEngine;
	}

	/**
	 * Drops every selection reference from project down to recording; pendingSamples is emptied in
	 * place, while samples, deletedSamples and the engine are untouched.
	 */
	public void clearSelection() {
		partVariant = null;
		part = null;
		project = null;

		multiSample = null;
		sampleNote = null;
		pattern = null;
		patternNote = null;

		sample = null;
		sampleInSlot = null;
		slot = null;

		recording = null;
		pendingSamples.clear();
	}

	public void setPlaybackRate(int playbackRate) {
		this.playbackRate = playbackRate;

	}

	public synchronized TrackSlotPair getProfile() {
		if (userPrefs == null)
			userPrefs = new TrackSlotPair();
		return userPrefs;
	}

	/**
	 * Asks only about the Wi-Fi network type, not the active network; a null context gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		}
		return false;
	}

	/**
	 * Uses whichever network is active; with none, getActiveNetworkInfo returns null and the
	 * result is false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			NetworkInfo networkInfo = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		} else
			return false;
	}

	public void addSample(Sample sample) {
		samples.add(sample);
	}

	public void addDeletedSample(Sample sample) {
		sample.clearPcmCache();
		deletedSamples.add(sample);
	}

	public List getSamples() {
		return samples;
	}

	/**
	 * The int is boxed to an Integer key, so only entries stored under Integer keys are removed; a
	 * missing key is ignored.
	 */
	public void clearSlotSetting(int index) {
		slotSettings.remove(index);

	}

	/**
	 * Returns false and leaves the running start time alone if a timer is already running, so
	 * repeated starts do not reset it.
	 */
	public boolean startTimer() {
		if (recordStartMillis == 0) {
			recordStartMillis = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	public boolean stopTimer() {
		if (recordStartMillis != 0) {
			// Whole seconds are added and the remainder dropped, e.g. a start at 10 000 ms and a
			// stop at 72 500 ms adds 62, so totals accumulate across runs.
			totalSeconds = (int) ((System.currentTimeMillis() - recordStartMillis) / (long) 1000 + totalSeconds);
			recordStartMillis = 0;

			return true;
		} else {
			return false;
		}
	}

	public boolean isTrialAllowed() {

		// isFirstRun alone allows it; otherwise launchCount must stay under 20, so 19 allows and
		// 20 refuses.
		if ((isFirstRun) || launchCount < 20) {
			return true;
		} else
			return false;
	}

	public boolean hasUserName() {
		return userEmail != null ? true : false;
	}

	public boolean hasUserEmail() {
		return userId != null ? true : false;
	}

	/**
	 * userEmail wins over userId; null when neither is set.
	 */
	public String getDisplayName() {
		if (userEmail != null) {
			return userEmail;
		} else if (userId != null) {
			return userId;
		}
		return null;
	}

	public String getCountryCode() {
		if (countryCode != null) {
			return countryCode;
		}
		return "";
	}

	public int getBufferSize() {
		// Treats 0 as unset and falls back to 144, the constructor default.
		return (bufferSize == 0) ? 144 : bufferSize;

	}

	// --------------------------------------------------------------------------------------------------------------------
	// Done
	// Markers
	// --------------------------------------------------------------------------------------------------------------------

	public void markShown(String key) {
		// Null keys are skipped; each key is stored with value 0, and marking twice keeps one
		// entry.
		if (key != null) {
			shownMessages.put(key, 0);
		}
	}

	public void markPending(String key) {
		pendingKeys.put(key, "");
	}

	public void markDone(String key) {
		// Moves the key from pending to done; removing a key that was never pending is harmless.
		doneKeys.put(key, "");
		pendingKeys.remove(key);
	}

	public void unmarkDone(String key) {
		doneKeys.remove(key);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Ads
	// --------------------------------------------------------------------------------------------------------------------

	public boolean isPrimaryAdReady() {
		return primaryAd != null && primaryAd.isContentReady();
	}

	public boolean isSecondaryAdReady() {
		return secondaryAd != null && secondaryAd.isContentReady();
	}
}
