package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tapjoy.TJConnectListener;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.model.ItemDetails;

import java.io.File;
import java.util.Hashtable;

/**
 * The launcher: runs the app initialization off the UI thread behind a progress dialog (results
 * are handled by InitHandler), then offers the five main areas, the settings and the help.
 */
public class MainActivity extends BaseActivity implements TJConnectListener {

    ProgressDialog progressDialog;
    Handler uiHandler;

    Button communityButton;
    Button projectsButton;
    Button libraryButton;
    Button instrumentsButton;
    Button recordingsButton;

    boolean activeChecked;
    boolean accountActive;
    /** The stored community account; "" means no account is set up yet. */
    String accountName = "";

    /** The appStart answer of the server, written by the request threads. */
    ItemDetails serverConfig;
    boolean nativeLibsReady;
    Exception lastException;
    String initError;
    boolean quitRequested;
    /** Tapjoy connect flags. */
    Hashtable<String, Object> settingsCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title has to be requested before setContentView. setFeatureInt can only
        // follow after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

        communityButton = (Button) findViewById(R.id.button_community);
        projectsButton = (Button) findViewById(R.id.button_projects);
        libraryButton = (Button) findViewById(R.id.button_library);
        instrumentsButton = (Button) findViewById(R.id.button_instruments);
        recordingsButton = (Button) findViewById(R.id.button_recordings);
        // Every button waits for the initialization; the community button also waits for the
        // server's answer (InitHandler, message 33).
        for (Button button : new Button[] {communityButton, projectsButton, libraryButton, instrumentsButton, recordingsButton}) {
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.btn_orange_disabled);
        }

        // Decided once on the UI thread. When false, initializeApp reports the stringValue as the
        // error.
        nativeLibsReady = adHelper != null && adHelper.intValue == 0;
        // The handler must exist before retryInit starts the thread, because initializeApp posts
        // its progress to it.
        uiHandler = new InitHandler(this);
        retryInit(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on the main screen after the start: the ad timing runs, and a start request that
        // got no answer is sent again.
        if (progressDialog == null && !quitRequested) {
            tryShowLoadedInterstitial();
            // A null serverConfig means no appStart answer has arrived yet.
            if (serverConfig == null && AppSession.isNetworkConnected(this)) {
                new ContentRequestThread(this).start();
            }
        }
    }

    /**
     * Runs on the VersionCheckThread. Loads the settings into the session, opens the database,
     * prepares the storage folders and reports whether the native libraries are loaded.
     */
    boolean initializeApp() throws Exception {
        // This runs off the UI thread, so every dialog change is posted. The three increments, 25
        // + 25 + 50, fill the 100 set by setMax in retryInit.
        uiHandler.post(new ProgressMessageRunnable(this, "Loading settings..."));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : SettingsActivity.SESSION_KEYS) {
            SettingsActivity.applyPreference(prefs, key);
        }
        uiHandler.post(new ProgressIncrementRunnable(this, 25));

        uiHandler.post(new ProgressMessageRunnable(this, "Opening database..."));
        // Called here for its effect of opening the database off the UI thread. The result is not
        // used.
        appStatus.getWritableDatabase();
        uiHandler.post(new ProgressIncrementRunnable(this, 25));

        uiHandler.post(new ProgressMessageRunnable(this, "Preparing storage..."));
        SampleUtils.ensureExportDir();
        SampleUtils.relinkSoundFiles(appStatus);
        boolean storageReady = true;
        for (String dir : new String[] {SampleFiles.samplesDirectory, Recording.recordingsDirectory,
                SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings"}) {
            File folder = new File(dir);
            // mkdirs returns false for a folder that already exists, so the isDirectory test has
            // to come first. A failure does not stop the loop, and initError keeps the last folder
            // that failed.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                initError = "storage folder could not be made: " + dir;
                storageReady = false;
            }
        }
        uiHandler.post(new ProgressIncrementRunnable(this, 50));

        // The storage is still prepared when the native libraries are missing. Their error then
        // replaces any storage error.
        if (!nativeLibsReady) {
            initError = adHelper != null ? adHelper.stringValue : "native libraries not loaded";
            return false;
        }
        return storageReady;
    }

    // --------------------------------------------------------------------------------------------
    // The five main buttons (android:onClick in activity_main)
    // --------------------------------------------------------------------------------------------

    /**
     * Wifi opens the community. On mobile data the wifi-only setting shows a notice instead; with
     * no network the user is asked to turn it on. Same rules as CommunityOnClickListener.
     */
    public void onCommunity(View view) {
        if (AppSession.isWifiConnected(this)) {
            startActivity(new Intent(this, CommunityActivity.class));
        } else if (AppSession.isNetworkConnected(this)) {
            // On mobile data only tablets get the notice; phones open the community.
            if (AppSession.getInstance().isTablet) {
                showWifiOnlyInfo();
            } else {
                startActivity(new Intent(this, CommunityActivity.class));
            }
        } else {
            showTurnNetworkOnInfo();
        }
    }

    public void onProjects(View view) {
        startActivity(new Intent(this, ProjectChooserActivity.class));
    }

    public void onLibrary(View view) {
        Intent intent = new Intent(this, SampleChooserActivity.class);
        intent.putExtra("SelectionMode", 0); // browse
        startActivity(intent);
    }

    public void onInstruments(View view) {
        Intent intent = new Intent(this, MultiSampleChooserActivity.class);
        intent.putExtra("SelectionMode", 0); // browse
        startActivity(intent);
    }

    public void onRecordings(View view) {
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("recordingsMode", true);
        // The same folder that initializeApp creates.
        intent.putExtra("START_PATH", SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings");
        startActivity(intent);
    }

    // --------------------------------------------------------------------------------------------
    // Menu, help and back key
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings").setOnMenuItemClickListener(new SettingsMenuListener(this));
        menu.add("Help").setOnMenuItemClickListener(new MenuClickListener(this));
        return true;
    }

    /**
     * Shows the quick-start video that the server names, or the tutorial list.
     */
    void showHelp() {
        Intent intent = new Intent(this, YoutubeDisplayActivity.class);
        // An empty value means the server named no video. applyServerConfig stores "" for a
        // missing one.
        if (!"".equals(getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getString("newQuickstartTutorial", ""))) {
            intent.putExtra("watch", "newQuickstartTutorial");
        } else {
            intent.putExtra("watch", "tutorial");
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // No dialog is built for an activity that is already finishing.
        if (!isFinishing()) {
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle("uFXloops")
                    .setMessage("Quit uFXloops?")
                    .setPositiveButton(getResources().getString(R.string.yes), new ExitPromptListener(this))
                    .setNegativeButton(getResources().getString(R.string.no), new DismissPromptListener(this))
                    .show();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Start-up dialogs
    // --------------------------------------------------------------------------------------------

    /**
     * No community account yet: offer to create one; "later" goes on with the sound cache check.
     */
    void showAccountSetup() {
        if (!isFinishing()) {
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle("uFXloops Community")
                    .setMessage("Create a free community account to share your projects and download sounds?")
                    .setPositiveButton(getResources().getString(R.string.yes), new CommunityOnClickListener(this))
                    .setNegativeButton("Later", new RefreshOnClickListener(this))
                    .show();
        }
    }

    void showInactiveReminder() {
        if (!isFinishing()) {
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle("uFXloops Community")
                    .setMessage("Your community account has not been used for a while. Log in again?")
                    .setPositiveButton(getResources().getString(R.string.yes), new CommunityOnClickListener(this))
                    .setNegativeButton(getResources().getString(R.string.no), new DismissInfoListener(this))
                    .show();
        }
    }

    /**
     * The sound cache (previews of the library) is downloaded once, when the soundCache setting
     * is on; that needs the network. Once it is there, it is trimmed instead.
     */
    void checkNetworkAndSoundCache() {
        // A cache that already exists is trimmed, and no download is started.
        if (SoundCacheService.isInitialized()) {
            new SoundCacheCleanupThread((byte) 0).start();
        } else if (AppSession.getInstance().soundCache) {
            if (AppSession.isNetworkConnected(this)) {
                startService(new Intent(this, SoundCacheService.class));
            } else if (!isFinishing()) {
                new ConfirmDialogBuilder(this, dialogTheme)
                        .setTitle("uFXloops")
                        .setMessage(getResources().getString(R.string.turnnetworkoninfo))
                        .setPositiveButton("Retry", new RetryDialogListener(this))
                        .setNegativeButton(getResources().getString(R.string.cancel), new DismissRetryListener(this))
                        .show();
            }
        }
    }

    /**
     * The initialization failed: retry, reset the settings, or leave. Back leaves too.
     */
    void showSevereProblem() {
        if (!isFinishing()) {
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle("uFXloops")
                    .setMessage("uFXloops could not be started. Retry, reset the settings, or leave.")
                    .setCancelable(false)
                    .setOnKeyListener(new BackKeyListener(this))
                    .setPositiveButton("Retry", new RetryOnClickListener(this))
                    .setNeutralButton("Reset", new ResetOnClickListener(this))
                    .setNegativeButton("Leave", new LeaveOnClickListener(this))
                    .show();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Helpers called by InitHandler, the threads and the listeners
    // --------------------------------------------------------------------------------------------

    static void clearProgress(MainActivity activity) {
        // Only drops the reference. onResume reads null as "startup is over".
        activity.progressDialog = null;
    }

    /**
     * Ad-block host entry without premium: every button stays locked; the only way on is out.
     */
    static void showNotActiveDialog(MainActivity activity) {
        if (!activity.isFinishing()) {
            new ConfirmDialogBuilder(activity, activity.dialogTheme)
                    .setTitle(R.string.adblockTitle)
                    .setMessage(R.string.adblock)
                    .setCancelable(false)
                    .setOnKeyListener(new BackKeyCancelListener(activity))
                    .setPositiveButton(activity.getResources().getString(R.string.ok), new ExitOnClickListener(activity))
                    .show();
        }
    }

    /**
     * Reads the stored community account into the session, so the community can log in with it.
     */
    static void loadAccountState(MainActivity activity) {
        String user = UserStatusHelper.getUser(activity.appStatus);
        // "" stands for "no account", the same as the field's initial value.
        activity.accountName = user != null ? user : "";
        if (user != null) {
            AppSession.getInstance().userEmail = user;
            AppSession.getInstance().userAvatar = UserStatusHelper.getPwHash(activity.appStatus);
        }
        // Set even when no account is stored, because the check itself has run.
        activity.activeChecked = true;
    }

    /**
     * An account counts as active while it has a logged-in community session.
     */
    static boolean isAccountActive(MainActivity activity) {
        return AppSession.getInstance().userToken != null;
    }

    /**
     * Copies the server's appStart answer into the session, the preferences and the user status.
     */
    static void applyServerConfig(MainActivity activity, ItemDetails config) {
        AppSession session = AppSession.getInstance();
        session.launchCount = config.getRank();
        // A timestamp of 0 or less means the server sent none, and the old offset stays. Example:
        // server 1,000,000 ms and local 999,000 ms give an offset of 1,000.
        if (config.getTimestamp() > 0) {
            // ApiClient adds this offset to the local clock to get the server's time
            session.startTime = config.getTimestamp() - System.currentTimeMillis();
        }
        session.sessionCount = config.getLevel();
        session.pendingEmail = config.getCategory();
        session.pendingUserName = config.getSubcategory();
        session.sampleName = config.getFolder();
        session.sessionToken = config.getUrl();
        session.isAdLoaded = !config.isExpanded();
        // Zero or less keeps the current buffer size.
        if (config.getPosition() > 0) {
            session.bufferSize = config.getPosition();
        }
        session.isNotificationsOnFlag = config.isMuted();
        session.timeoutSeconds = config.getVolume();
        session.isSoundOn = config.isLocked();
        session.isAnimationOn = config.isHidden();
        session.isHapticOn = config.isPinned();
        session.isExportReady = config.isFavorite();
        session.isPrimaryAdShown = config.isArchived();
        // The speed arrives as a percentage: 75 becomes 0.75.
        session.smoothing = config.getSpeed() / 100.0;

        SharedPreferences.Editor editor = activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit();
        // null is stored as "", so showHelp's empty-string test sees "none".
        editor.putString("newQuickstartTutorial", config.getComment() != null ? config.getComment() : "");
        editor.putString("newProjectTutorial", config.getSummary() != null ? config.getSummary() : "");
        editor.putString("newInstrumentTutorial", config.getAuthor() != null ? config.getAuthor() : "");
        editor.putString("newSampleTutorial", config.getGenre() != null ? config.getGenre() : "");
        editor.putBoolean("showSeekMusicAd", config.isLooping());
        editor.putBoolean("showLpToUFXAd", config.isReversed());
        // commit writes synchronously, so the values are in the preferences when this returns.
        editor.commit();

        // The server may grant premium or an ad-free time; taking them away is the account's job
        // (AccountInfoThread).
        if (config.isEnabled()) {
            UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
        }
        if (config.isVisible()) {
            UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
        }
        if (config.getYear() > 0) {
            // Stored as text, because the user status holds string values.
            UserStatusHelper.setUserStatus(activity.appStatus, "recTimeSeconds", "" + config.getYear());
            if (!UserStatusHelper.hasInterstitialsOff(activity.appStatus)) {
                session.bpm = config.getYear();
            }
        }
    }

    static void prepareTapjoy(MainActivity activity) {
        // A new table on each call, so earlier Tapjoy flags are not kept.
        activity.settingsCache = new Hashtable<String, Object>();
    }

    /**
     * The local areas are ready: their buttons are enabled.
     */
    static void finishStartup(MainActivity activity) {
        // The community button is left out. It waits for the server's answer.
        for (Button button : new Button[] {activity.projectsButton, activity.libraryButton, activity.instrumentsButton, activity.recordingsButton}) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.btn_orange);
        }
    }

    /**
     * Leaves the app: the ad on exit, the uptime, the app-stop report (CommunityService) and the
     * end of the session.
     */
    static void exitApp(MainActivity activity) {
        // Set first, so an onResume during the exit neither shows an ad nor sends a request.
        activity.quitRequested = true;
        activity.tryShowInterstitialMinTime();
        AppSession session = AppSession.getInstance();
        session.stopTimer();
        try {
            UserStatusHelper.addOverallUptime(activity.appStatus, session.totalSeconds);
        } catch (Exception e) {
            // the uptime is only statistics
        }
        // Set before the app-stop report is started, so the session counts as ending from here on.
        session.isFinishing = true;
        Intent intent = new Intent(activity, CommunityService.class);
        intent.putExtra("appStop", true);
        activity.startService(intent);
        activity.finish();
    }

    /**
     * Resets the settings to their defaults and starts the initialization again.
     */
    static void resetAll(MainActivity activity) {
        // commit, not apply: the cleared settings must be written before the new init thread reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        retryInit(activity);
    }

    /**
     * Shows the progress dialog and runs the initialization (again) on a VersionCheckThread.
     */
    static void retryInit(MainActivity activity) {
        // Cleared so a retry cannot report the previous attempt's failure.
        activity.lastException = null;
        activity.initError = null;
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setMax(100);
        // Not cancelable, so back cannot close it while the initialization runs.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.setMessage("Starting uFXloops...");
        activity.progressDialog.show();
        new VersionCheckThread(activity).start();
    }

    // --------------------------------------------------------------------------------------------
    // Tapjoy
    // --------------------------------------------------------------------------------------------

    @Override
    public void onConnectSuccess() {
        // the placements are requested by the screens that show them
    }

    @Override
    public void onConnectFailure() {
        // no offers then; nothing else depends on the connection
    }
}
