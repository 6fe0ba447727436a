/*
 * Acts as the shared parent of the app's activities. On creation it reads the dialog-theme and
 * font preferences and runs a once-per-session setup of the AppSession singleton. It also decides
 * when to request and show the interstitial ad, or an in-app promo dialog instead. The ad object,
 * show counters, load flags and timing values all live in AppSession, so every subclass works on
 * the same state. maybeShowInterstitial requests a load, and the show methods check premium and
 * ad-free status, elapsed session seconds and load state before calling show(). onPause and
 * onResume stop and start the session timer, and the remaining helpers show message dialogs, apply
 * immersive mode and toggle the tutorial panel by activity class.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.IntStringPair;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.persistence.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses are told apart with getClass() == comparisons, so behaviour tied to MainActivity,
 * SoundBoardActivity, ProjectChooserActivity or MultiSampleChooserActivity applies only to those
 * exact classes, never to classes extending them.
 */
public class BaseActivity extends Activity {

    /**
     * Singleton helper obtained in onCreate. The ad methods pass it to UserStatusHelper for the
     * premium and ad-free checks, so none of them may run before onCreate has set it.
     */
    protected DatabaseHelper appStatus;
    /**
     * Theme id for the ad and promo dialogs. onCreate overwrites it with the number stored in the
     * popup_theme preference, and that number goes straight to ConfirmDialogBuilder as the theme.
     */
    protected int popupTheme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    /**
     * Last promo dialog opened by showFakeInterstitial, kept so its Ok handler can close it
     * through dismissDialog.
     */
    Dialog dialog;
    /**
     * Theme for message, reward and network dialogs. onCreate derives it from popupTheme, and any
     * popupTheme other than 1, 2 or 4 leaves this light default.
     */
    protected int dialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    /**
     * Set by updateTutorialVisibility. While it is null, showTutorialIfAllowed does nothing and
     * onHideTutorial only stores the hide flag.
     */
    protected View tutorialLayout;

    /**
     * This class only ever sets this flag, in onTapJoyVideo, right before the secondary ad's
     * content is shown.
     */
    protected boolean tapJoyContentShown;

    /**
     * Static, so the font asset is loaded at most once and shared by every activity. Null means
     * the system font, either because the customFont preference is off or because loading failed.
     */
    protected static Typeface customTypeface;

    /**
     * Filled from SampleUtils.loadNativeLibraries during the once-per-session setup in onCreate
     * and shared statically across activities.
     */
    public static IntStringPair adHelper;

    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so this shared instance must
     * not be used from several threads at once.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 1000*60*60*24*7*4 = 2,419,200,000 ms. That exceeds the int maximum of 2,147,483,647, so the
     * leading long literal is what keeps the product from overflowing.
     */
    public static long FOUR_WEEKS_MILLIS = 1000L * 60 * 60 * 24 * 7 * 4;

    static
    {
        // Makes the class loader that loaded the app's activities the context loader of the thread
        // initialising this class, so lookups through the thread context loader can find app
        // classes.
        Thread.currentThread().setContextClassLoader(
                MainActivity.class.getClassLoader());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the main activity starts a fresh session. Returning to it discards the shared ad
        // counters, timing values and loaded ad, while every other activity keeps using the
        // existing session.
        if (getClass() == MainActivity.class)
        {
            AppSession.resetInstance();
        }

        // Must be assigned before maybeShowInterstitial runs at the end of onCreate, because that
        // method reads it.
        appStatus = DatabaseHelper.getInstance(getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. An empty value means no choice was ever made, and
        // the default "2" is used instead, which maps to the Holo light dialog theme below.
        String itemValue = prefs.getString("popup_theme","");
        // not set yet, use the default theme value
        if ("".equals(itemValue)) {
            itemValue = "2";
        }

        // A non-numeric value makes Integer.valueOf throw; the exception is swallowed, leaving
        // popupTheme at its dark default and dialogTheme at light.
        try {
            popupTheme = Integer.valueOf(itemValue);
            if (popupTheme == 4) {
                dialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
            }
            else if (popupTheme == 2) {
                dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
            }
            else if (popupTheme == 1) {
                dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
            }
        } catch (Exception e) {

        }

        // The preference defaults to true, so the font is tried on first run. A loaded font is
        // reused by later activities because customTypeface is static.
        if (prefs.getBoolean("customFont", true))
        {
            if (customTypeface == null)
            {
                try {
                    customTypeface = Typeface.createFromAsset(getAssets(), "enigmab2.ttf");
                } catch (Exception e) {
                    // Storing false means later activities take the else branch and keep
                    // customTypeface null, instead of retrying a load that failed.
                    prefs.edit().putBoolean("customFont", false).commit();
                }
            }
        }
        else
        {
            customTypeface = null;
        }

        // isTrialActive works as a once-per-session marker here. The block runs for the first
        // activity created after a session reset and sets the flag at its end, so later activities
        // skip it.
        if (!(AppSession.getInstance().isTrialActive)) {

            AppSession.getInstance().initDisplay(this);

            // Defaults are written only when tokenProd is unset, so values stored earlier in the
            // session are kept.
            if (AppSession.getInstance().tokenProd == null)
            {
                AppSession.getInstance().tokenProd = "https://www.loopstudio.example/";
                AppSession.getInstance().tokenDev = "http://nossl.loopstudio.example/";
            }

            try {
                // lastError first gets the locale's country and countryCode gets the locale's
                // language. Example: locale en_US with a SIM reporting "gb" ends with lastError
                // "gb" and countryCode "en".
                String country = getResources().getConfiguration().locale.getCountry();
                AppSession.getInstance().lastError = country;
                country = getResources().getConfiguration().locale.getLanguage();
                AppSession.getInstance().countryCode = country;

                TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // A missing or blank SIM country leaves the locale country in lastError. Any
                // exception during these lookups is ignored, and the session keeps whatever was
                // set before it.
                if (telMgr != null && (telMgr.getSimCountryIso() != null) && (!"".equals(telMgr.getSimCountryIso().trim())))
                {
                    AppSession.getInstance().lastError = telMgr.getSimCountryIso();
                }
            }
            catch (Exception e)
            {

            }

            // Runs inside the once-per-session block, so this call happens at most once between
            // session resets.
            adHelper = SampleUtils.loadNativeLibraries(getApplicationContext());

            // Set last, so an exception escaping the steps above would leave the flag false and
            // the setup would run again for the next activity.
            AppSession.getInstance().isTrialActive = true;

        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // MainActivity never preloads an ad at creation. SoundBoardActivity preloads in onStart
        // instead, so it also requests one when the screen comes back without being recreated.
        if ((getClass() == SoundBoardActivity.class) || (getClass() == MainActivity.class))
        {
            //do nothing
        }
        else
        {
            // Preloads without force, so after the first ad has been shown the 60-second gap in
            // maybeShowInterstitial still applies.
            maybeShowInterstitial(false);
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        if ((getClass() == SoundBoardActivity.class))
        {
            // onStart runs on each return to the screen, so this repeats the preload attempt every
            // time SoundBoardActivity becomes visible.
            maybeShowInterstitial(false);
        }
    }


    /**
     * Creates the shared interstitial if none exists and sends a load request when allowed. It
     * uses isSynced as "request already sent" and isImportReady as "last attempt was offline,
     * retry next time". It never shows anything itself.
     */
    private void maybeShowInterstitial(boolean force)
    {
        boolean donate = UserStatusHelper.isPremium(appStatus);
        boolean adFreeHour = (UserStatusHelper.hasInterstitialsOff(appStatus));

        // Skipped for premium users, during an ad-free period, and in MainActivity while isLooping
        // is set.
        if (!donate && !adFreeHour && !(getClass() == MainActivity.class && AppSession.getInstance().isLooping))
        {
            boolean doTry = true;
            // retryCount counts shown ads, so before the first show a request is always allowed.
            // Afterwards, diff is measured against pitchLevel, the totalSeconds value recorded at
            // the last show. Example: totalSeconds 500 and pitchLevel 450 give diff 50, so without
            // force nothing is requested.
            if (AppSession.getInstance().retryCount != 0)
            {
                int diff = AppSession.getInstance().totalSeconds - AppSession.getInstance().pitchLevel;
                int timeCheck = AppSession.getInstance().getBufferSize();
                //minimum time between ads: 60 secs unless forced
                if ((diff > 60) || (force))
                {
                    doTry = true;
                }
                else
                {
                    doTry = false;
                }
            }

            if (doTry)
            {
                InterstitialAd oldInterstitial = AppSession.getInstance().interstitialAd;

                // Created lazily and stored in the session so that all activities share one ad
                // object. isSynced false marks it as not yet requested.
                if (oldInterstitial == null) {
                    oldInterstitial = new InterstitialAd(this);
                    oldInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    AppSession.getInstance().isSynced = false;
                    AppSession.getInstance().interstitialAd = oldInterstitial;
                }

                // A previous offline attempt set isImportReady. Clearing it together with isSynced
                // lets this call try the request again.
                if (AppSession.getInstance().isImportReady)
                {
                    AppSession.getInstance().isImportReady = false;
                    AppSession.getInstance().isSynced = false;
                }

                // loadAd is only called when the ad is neither loaded nor loading. isSynced is set
                // in both cases so later calls do not request again. If an exception occurs,
                // isSynced stays false and a later call retries.
                if (!AppSession.getInstance().isSynced && AppSession.isNetworkConnected(this))
                {
                    try {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        if ((!oldInterstitial.isLoaded()) && (!oldInterstitial.isLoading()))
                        {
                            oldInterstitial.loadAd(adRequest);
                        }
                        AppSession.getInstance().isSynced = true;
                    }
                    catch (Exception e)
                    {

                    }
                }
                else if (!AppSession.isNetworkConnected(this))
                {
                    // Offline: isSynced true stops the show methods from calling back here on
                    // every attempt, and isImportReady makes the next call of this method reset
                    // the flags and retry.
                    AppSession.getInstance().isImportReady = true;
                    AppSession.getInstance().isSynced = true;
                }
            }
        }
    }


    /**
     * Uses the normal interval rather than the shortened one; like the other show methods, it is
     * synchronised on the activity instance.
     */
    public final synchronized boolean tryShowInterstitial()
    {
        return showInterstitialWithTiming(false);
    }

    /**
     * Shows the loaded ad once more than 20 seconds of session time have passed since the last
     * show. After showing, it drops the ad object and immediately requests a new one. Returns true
     * only when show() was called.
     */
    public final synchronized boolean tryShowLoadedInterstitial()
    {
        boolean result = false;

        boolean donate = UserStatusHelper.isPremium(appStatus);
        boolean adFreeHour = (UserStatusHelper.hasInterstitialsOff(appStatus));


        if (!donate && !adFreeHour)
        {
            // Nothing is done while a load is still in progress.
            if ((AppSession.getInstance().interstitialAd == null) || (!AppSession.getInstance().interstitialAd.isLoading()))
            {
                if ((AppSession.getInstance().interstitialAd != null) && AppSession.getInstance().isSynced)
                {
                    // The 20-second gap is far shorter than the bufferSize-based interval of
                    // showInterstitialWithTiming. pitchLevel is reset as soon as the gap has
                    // passed, even if no ad is shown, so a miss also restarts the gap.
                    int diff = AppSession.getInstance().totalSeconds - AppSession.getInstance().pitchLevel;
                    if (diff > 20)
                    {
                        AppSession.getInstance().pitchLevel = AppSession.getInstance().totalSeconds;

                        // A loaded ad is shown unless all three hold: the 5% random miss,
                        // launchCount of at least 3, and retryCount of at least 2. So the first
                        // two shows and the first launches are never skipped by chance.
                        if ((AppSession.getInstance().interstitialAd.isLoaded() && ((Math.random() < 0.95) || AppSession.getInstance().launchCount < 3)) ||
                                AppSession.getInstance().interstitialAd.isLoaded()
                                        && (AppSession.getInstance().retryCount < 2)
)
                        {
                            result = true;
                            // retryCount counts shows, and each show lengthens bufferSize, the
                            // interval used by showInterstitialWithTiming: first by 1.2 and again
                            // by 1.2 while the product stays under 216, then by 1.2 on the second
                            // show and 1.1 after that.
                            AppSession.getInstance().retryCount++;
                            if (AppSession.getInstance().retryCount == 1)
                            {
                                // Example of the first show: 120 becomes 144, and since 144*1.2 =
                                // 172.8 is under 216 it becomes 172. Starting at 200 gives 240,
                                // and 288 is not under 216, so it stays 240.
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                                if ((AppSession.getInstance().getBufferSize() * 1.2f) < 216)
                                {
                                    AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                                }

                            }
                            else if (AppSession.getInstance().retryCount == 2)
                            {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                            }
                            else {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.1f);
                            }

                            // Keeps the interval between 120 and 360 seconds whatever the growth
                            // steps produced.
                            if (AppSession.getInstance().getBufferSize() > 360)
                            {
                                AppSession.getInstance().bufferSize = 360;
                            }
                            if (AppSession.getInstance().getBufferSize() < 120)
                            {
                                AppSession.getInstance().bufferSize = 120;
                            }

                            // The shown ad is discarded and isSynced cleared.
                            // maybeShowInterstitial(true) then creates a fresh ad object and
                            // requests it, bypassing the 60-second gap.
                            AppSession.getInstance().interstitialAd.show();
                            AppSession.getInstance().isSynced = false;
                            AppSession.getInstance().interstitialAd = null;

                            maybeShowInterstitial(true);

                        }
                        else
                        {
                            // A missing load clears isSynced so that a later call requests again.
                            if (!AppSession.getInstance().interstitialAd.isLoaded())
                            {
                                AppSession.getInstance().isSynced = false;
                            }
                            // From the third launch on, a missed ad stretches the interval by 15%
                            // (clamped to 120..360) and an in-app promo dialog is offered instead.
                            // Example: 200 becomes 230.
                            if (AppSession.getInstance().launchCount > 2)
                            {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.15f);
                                if (AppSession.getInstance().getBufferSize() > 360)
                                {
                                    AppSession.getInstance().bufferSize = 360;
                                }

                                if (AppSession.getInstance().getBufferSize() < 120)
                                {
                                    AppSession.getInstance().bufferSize = 120;
                                }

                                showFakeInterstitial();
                            }
                        }
                    }
                    else
                    {
                        //not displayed on timing mismatch
                    }
                }
                else if (AppSession.getInstance().isSynced)
                {
                    //synced, but not loaded, so no action here
                }
                else
                {
                    // Reached when there is no ad object, or it exists but was never requested;
                    // one is created and requested at once.
                    maybeShowInterstitial(true);
                }
            }
        }
        return result;
    }

    /**
     * Works only while isNotificationsOnFlag is set. It shows a loaded ad once totalSeconds
     * exceeds timeoutSeconds, which is compared with total session time rather than time since the
     * last show. It records pitchLevel and retryCount like the other show methods but leaves
     * bufferSize unchanged.
     */
    public final synchronized boolean tryShowInterstitialMinTime() {
        boolean result = false;

        boolean donate = UserStatusHelper.isPremium(appStatus);
        boolean adFreeHour = (UserStatusHelper.hasInterstitialsOff(appStatus));

        if (!donate && !adFreeHour) {
            if (AppSession.getInstance().isNotificationsOnFlag) {
                String msg = "checking with mintime="+AppSession.getInstance().timeoutSeconds;
                if ((AppSession.getInstance().interstitialAd != null) && (AppSession.getInstance().interstitialAd.isLoaded()) && (AppSession.getInstance().totalSeconds > AppSession.getInstance().timeoutSeconds)) {
                    result = true;

                    AppSession.getInstance().pitchLevel = AppSession.getInstance().totalSeconds;
                    AppSession.getInstance().retryCount++;
                    AppSession.getInstance().interstitialAd.show();
                    AppSession.getInstance().isSynced = false;

                } else if ((AppSession.getInstance().interstitialAd != null) && (AppSession.getInstance().isSynced) && (!AppSession.getInstance().interstitialAd.isLoaded()) && (AppSession.getInstance().totalSeconds > AppSession.getInstance().timeoutSeconds)) {
                    if (AppSession.getInstance().retryCount == 0) {
                    }

                }
            }

        }
        return result;
    }

    /**
     * Main show path. It requires more than a threshold derived from bufferSize since the last
     * show, carries part of any overshoot into the next interval, lengthens bufferSize after each
     * show, and falls back to a promo dialog when no ad is ready.
     */
    public final synchronized boolean showInterstitialWithTiming(boolean fast)
    {
        boolean result = false;

        boolean donate = UserStatusHelper.isPremium(appStatus);
        boolean adFreeHour = (UserStatusHelper.hasInterstitialsOff(appStatus));

        if (!donate && !adFreeHour) {
            if ((AppSession.getInstance().interstitialAd == null) || (!AppSession.getInstance().interstitialAd.isLoading()))
            {
                if ((AppSession.getInstance().interstitialAd != null) && AppSession.getInstance().isSynced)
                {
                    int diff = AppSession.getInstance().totalSeconds - AppSession.getInstance().pitchLevel;
                    // The compound assignment truncates the float result to int, and fast mode
                    // never goes below 90. Example: 180 becomes 135, while 100 becomes 75 and is
                    // then raised to 90.
                    int timeCheck = AppSession.getInstance().getBufferSize();

                    if (fast)
                    {
                        timeCheck *= 0.75f;
                        if (timeCheck < 90)
                        {
                            timeCheck = 90;
                        }

                    }

                    // MainActivity uses its own threshold, the tolerance below still uses timeCheck
                    int threshold = timeCheck;
                    // Example with timeCheck 200: after any show the threshold is 250. Before any
                    // show without isNotificationsOnFlag it is 150 from the third launch on, and
                    // min(170, 300) = 170 before that.
                    if (getClass() == MainActivity.class) {
                        if (AppSession.getInstance().retryCount > 0)
                        {
                            threshold = (int) (timeCheck * 1.25);
                        }
                        else if (!AppSession.getInstance().isNotificationsOnFlag)
                        {
                            if (AppSession.getInstance().launchCount > 2) {
                                threshold = (int) (timeCheck * 0.75f);
                            }
                            else {
                                threshold = (int) Math.min(timeCheck * 0.85f, 300);
                            }
                        }
                    }

                    // The time past timeCheck is kept as a head start for the next interval, but
                    // shortened so that at least 150 seconds remain. Example: timeCheck 180 and
                    // diff 200 keep 20, since 180-20 = 160 is not under 150. A diff of 300 would
                    // keep 120, so it is cut to 180-150 = 30.
                    if (diff > threshold) {
                        diff -= timeCheck;
                        if (diff < 0)
                        {
                          diff = 0;
                        }
                        if ((timeCheck - diff) < 150)
                        {
                            //max 2,5 min tolerable
                            diff = (timeCheck - 150);
                            if (diff < 0)
                            {
                                diff = 0;
                            }
                        }
                        // Moving pitchLevel back by the kept amount makes the next interval count
                        // from that many seconds ago.
                        AppSession.getInstance().pitchLevel = AppSession.getInstance().totalSeconds - diff;;

                        // Same rule as tryShowLoadedInterstitial: a loaded ad is skipped only on
                        // the 5% random miss when launchCount is at least 3 and retryCount at
                        // least 2.
                        if ((AppSession.getInstance().interstitialAd.isLoaded() && ((Math.random() < 0.95) || AppSession.getInstance().launchCount < 3)) ||
                                AppSession.getInstance().interstitialAd.isLoaded()
                                        && (AppSession.getInstance().retryCount < 2)
                )
                        {
                            result = true;
                            AppSession.getInstance().retryCount++;
                            // Same growth as in tryShowLoadedInterstitial: 120 becomes 172 on the
                            // first show, then later shows multiply by 1.2 or 1.1 within 120..360.
                            if (AppSession.getInstance().retryCount == 1)
                            {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                                if ((AppSession.getInstance().getBufferSize() * 1.2f) < 216)
                                {
                                    AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                                }
                            }
                            else if (AppSession.getInstance().retryCount == 2)
                            {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.2f);
                            }
                            else {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.1f);
                            }
                            if (AppSession.getInstance().getBufferSize() > 360)
                            {
                                AppSession.getInstance().bufferSize = 360;
                            }
                            if (AppSession.getInstance().getBufferSize() < 120)
                            {
                                AppSession.getInstance().bufferSize = 120;
                            }

                            // Unlike tryShowLoadedInterstitial, the ad object stays in the session
                            // after show; only isSynced is cleared here.
                            AppSession.getInstance().interstitialAd.show();
                            AppSession.getInstance().isSynced = false;

                        }
                        else
                        {
                            if (!AppSession.getInstance().interstitialAd.isLoaded())
                            {
                                AppSession.getInstance().isSynced = false;
                            }
                            // From the third launch on, a miss lengthens the interval by 15%
                            // within 120..360 and offers a promo dialog instead, as in
                            // tryShowLoadedInterstitial.
                            if (AppSession.getInstance().launchCount > 2)
                            {
                                AppSession.getInstance().bufferSize = (int) (AppSession.getInstance().getBufferSize() * 1.15f);
                                if (AppSession.getInstance().getBufferSize() > 360)
                                {
                                    AppSession.getInstance().bufferSize = 360;
                                }

                                if (AppSession.getInstance().getBufferSize() < 120)
                                {
                                    AppSession.getInstance().bufferSize = 120;
                                }

                                showFakeInterstitial();
                            }
                        }
                    }
                    else
                    {
                        //not displayed on timing mismatch
                    }
                }
                else if (AppSession.getInstance().isSynced) {
                    if (AppSession.getInstance().retryCount == 0) {
                    }
                }
                else
                {
                    // Not yet requested: only SoundBoardActivity requests here, without force, so
                    // the 60-second gap after a show still applies.
                    if (getClass() == SoundBoardActivity.class) {
                        maybeShowInterstitial(false);
                    }

                }
            }

        }
        return result;
    }

    /**
     * Picks an in-app promo dialog to show in place of a missing interstitial. It first checks the
     * two product promos, which depend on installed packages and preferences, each with a 15%
     * chance. Otherwise it uses a generic message chosen by a roll of one to eight. It may show
     * nothing at all.
     */
    private void showFakeInterstitial()
    {
        boolean dialogShown = false;

        // Showing a dialog for an activity that is finishing can throw, so nothing is shown then.
        // Any exception from the whole method is swallowed.
        final boolean finishing = isFinishing();

        try {
            if (!finishing) {

                boolean showSeekMusicAd = false;
                Calendar c = Calendar.getInstance();

                Date currentDate = new Date();

                // Only the date fields are set, so the cutoff keeps the current time of day.
                // Calendar months count from zero.
                c.set(2015, 6, 19);
                Date beginDate = c.getTime();

                {
                    // First candidate: qualifies before the cutoff or when a given package is
                    // missing, but only if the showSeekMusicAd preference is true, and that
                    // preference defaults to false.
                    if ((currentDate.before(beginDate)) || (!isPackageInstalled(this, "de.ufxmedia.musicstyles"))) {
                        showSeekMusicAd = true;
                    }
                    if (showSeekMusicAd)
                    {
                        AppSession.getInstance();
                        if (!getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("showSeekMusicAd", false))
                        {
                            showSeekMusicAd = false;
                        }
                    }
                }

                boolean showLP2UFXAd = false;
                {
                    // Second candidate: qualifies when one given package is installed and another
                    // is not, unless the showLpToUFXAd preference was turned off; it defaults to
                    // true.
                    if ((isPackageInstalled(this, "com.sampledev.dubsteplaunchpad24")) && (!isPackageInstalled(this, "de.ufxmedia.lpconvert2ufx"))) {
                        showLP2UFXAd = true;
                    }
                    if (showLP2UFXAd)
                    {
                        AppSession.getInstance();
                        if (!getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("showLpToUFXAd", true))
                        {
                            showLP2UFXAd = false;
                        }
                    }
                }

                // When both qualify, half the time the first is dropped so that the second can be
                // chosen in the next step.
                if ((showSeekMusicAd && showLP2UFXAd && ((Math.random() < 0.5))))
                {
                    showSeekMusicAd = false;
                }

                // Each candidate then appears with 15% probability, and the second is only tried
                // when the first was not shown.
                if (showSeekMusicAd && (Math.random() < 0.15))
                {
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                    // Inflate the custom layout
                    View dialogContentView = inflater.inflate( R.layout.interstitial_dialog, null);
                    ViewStyler.applyTypeface(dialogContentView, customTypeface);

                    TextView datetextView = (TextView) dialogContentView.findViewById(R.id.datetext);
                    TextView playtextView = (TextView) dialogContentView.findViewById(R.id.playtext);
                    Button getSeekMusic = (Button) dialogContentView.findViewById(R.id.getSeekMusic);

                    // Before the cutoff the dialog shows the date and play texts; afterwards it
                    // shows a button that opens GetPremiumActivity.
                    if (currentDate.before(beginDate)) {
                        datetextView.setVisibility(View.VISIBLE);
                        playtextView.setVisibility(View.VISIBLE);
                        getSeekMusic.setVisibility(View.GONE);
                    }
                    else
                    {
                        datetextView.setVisibility(View.GONE);
                        playtextView.setVisibility(View.GONE);
                        getSeekMusic.setVisibility(View.VISIBLE);
                        getSeekMusic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(BaseActivity.this, GetPremiumActivity.class));
                            }
                        });
                    }

                    // create the confirm dialog
                    dialog =  new ConfirmDialogBuilder(this, popupTheme)
                            .setTitle("")
                            .setView(dialogContentView)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissDialog();
                                }
                            })
                            .show();

                    // Marks a promo as shown so the generic dialog below is skipped.
                    dialogShown = true;
                }
                else if (showLP2UFXAd && (Math.random() < 0.15))
                {
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                    // Inflate the custom layout
                    View dialogContentView = inflater.inflate( R.layout.lp2ufx_dialog, null);

                    Button getLP2UFX = (Button) dialogContentView.findViewById(R.id.getLp2ToUfx);
                    // The button opens Lp2UfxUpgradeActivity while the promo dialog stays open
                    // behind it.
                    getLP2UFX.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(BaseActivity.this, Lp2UfxUpgradeActivity.class));
                        }
                    });

                    // create the confirm dialog
                    dialog =  new ConfirmDialogBuilder(this, popupTheme)
                            .setTitle("")
                            .setView(dialogContentView)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissDialog();
                                }
                            })
                            .show();

                    dialogShown = true;
                }
                // Generic fallback, used when neither product promo was chosen.
                if (!dialogShown)
                {
                    // create the confirm dialog

                    int diceRoll = (int) ((Math.random() * 8) + 1);

                    // (int)(random*8+1) yields 1 to 8, each with chance 1/8. Example: random 0.9
                    // gives 8.2, cast to 8. A roll of 8 shows a dialog only if isPrimaryAdShown is
                    // set; otherwise this call shows nothing.
                    if ((diceRoll != 8) || (AppSession.getInstance().isPrimaryAdShown))
                    {
                        String title = "";
                        String subtitle = "";
                        String desc = "";

                        switch (diceRoll)
                        {
                            case 1:
                                title = getResources().getString(R.string.int_title1);
                                subtitle = getResources().getString(R.string.int_subtitle1);
                                desc = getResources().getString(R.string.int_description1);
                                break;
                            case 2:
                                title = getResources().getString(R.string.int_title2);
                                subtitle = getResources().getString(R.string.int_subtitle2);
                                desc = getResources().getString(R.string.int_description2);
                                break;
                            case 3:
                                title = getResources().getString(R.string.int_title3);
                                subtitle = getResources().getString(R.string.int_subtitle3);
                                desc = getResources().getString(R.string.int_description3);
                                break;
                            case 4:
                                title = getResources().getString(R.string.int_title4);
                                subtitle = getResources().getString(R.string.int_subtitle4);
                                desc = getResources().getString(R.string.int_description4);
                                break;
                            case 5:
                                title = getResources().getString(R.string.int_title5);
                                subtitle = getResources().getString(R.string.int_subtitle5);
                                desc = getResources().getString(R.string.int_description5);
                                break;
                            case 6:
                                title = getResources().getString(R.string.int_title6);
                                subtitle = getResources().getString(R.string.int_subtitle6);
                                desc = getResources().getString(R.string.int_description6);
                                break;
                            case 7:
                                title = getResources().getString(R.string.int_title7);
                                subtitle = getResources().getString(R.string.int_subtitle7);
                                desc = getResources().getString(R.string.int_description7);
                                break;
                            case 8:
                                title = getResources().getString(R.string.int_title8);
                                subtitle = getResources().getString(R.string.int_subtitle8);
                                desc = getResources().getString(R.string.int_description8);
                                break;

                        }

                        // Every roll that gets here matches a case, so the three texts are always
                        // filled from resources before the layout is inflated.
                        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflate the custom layout
                        View dialogContentView = inflater.inflate(R.layout.generic_interstitial_dialog, null);

                        TextView titletextView = (TextView)  dialogContentView.findViewById(R.id.titletext);
                        TextView subtextView = (TextView)  dialogContentView.findViewById(R.id.subtext);
                        TextView descView = (TextView)  dialogContentView.findViewById(R.id.description);
                        titletextView.setText(title);
                        subtextView.setText(subtitle);
                        descView.setText(desc);

                        // Kept in the dialog field so the Ok button can close it through
                        // dismissDialog.
                        dialog = new ConfirmDialogBuilder(this, popupTheme)
                                .setTitle("")
                                .setView(dialogContentView)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
                                    }
                                })
                                .show();

                        dialogShown = true;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        // stop the timer
        super.onPause();
        // Stops the shared session timer while no activity of this kind is in front; onResume
        // starts it again.
        AppSession.getInstance().stopTimer();
        String msg = "Timer stopped, current uptime is: " + AppSession.getInstance().totalSeconds;
    }

    @Override
    public void onResume() {
        // start timer
        super.onResume();
        if (AppSession.getInstance() != null) {
            // Restarted on every resume, so each activity resumes the one shared timer that
            // onPause stopped.
            AppSession.getInstance().startTimer();
            String msg = "Timer started, current uptime is: " + AppSession.getInstance().totalSeconds;
        }
    }

    public final void showTurnNetworkOnInfo() {
        AppSession.getInstance();
        // Uses a fixed title string and a localised body through the shared message dialog.
        showMessageDialog("uFXloops", getResources().getString(R.string.turnnetworkoninfo));
    }

    public final void showWifiOnlyInfo() {
        AppSession.getInstance();
        showMessageDialog("uFXloops", getResources().getString(R.string.wifiOnlySetinfo));
    }

    /**
     * Skipped while finishing. The Ok handler has no body because AlertDialog buttons dismiss the
     * dialog on their own.
     */
    public final void showMessageDialog(String title, String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this, dialogTheme)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    protected final void showImmersiveModeInfo() {
        // Title and body both come from localised resources.
        showMessageDialog(getResources().getString(R.string.immersivemode_title), getResources().getString(R.string.immersivemode));
    }

    protected final void showDownloaderInfo() {
        showMessageDialog(getResources().getString(R.string.downloader_title), getResources().getString(R.string.downloader));
    }

    public static boolean isPreKitKat = false;

    static {
        // Computed once when the class loads; immersive mode below is only applied when this is
        // false.
        isPreKitKat=Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Applies immersive mode now and, when it was applied, re-applies it 100 ms after the
     * navigation bar becomes visible again. The delay lets the system finish its own visibility
     * change first.
     */
    protected final void setupSystemUiListener()
    {
        {
            final View decorView = applyImmersiveMode();
            if (decorView != null)
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility)
                        {
                            // Note that system bars will only be "visible" if none of the
                            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                // system bars are visible again, re-apply immersive mode
                                decorView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyImmersiveMode();
                                    }
                                }, 100);
                            }
                        }

                    });
        }
    }

    /**
     * Hides the navigation and status bars with sticky immersive flags. Returns the decor view
     * when it applied them and null otherwise, so callers can tell whether to attach listeners.
     */
    protected View applyImmersiveMode() {

        View decorView = null;

        if (!isPreKitKat)
        {
            // Applied only when isKeyboardPresent is set. Otherwise null is returned and
            // setupSystemUiListener attaches no listener.
            if (AppSession.getInstance().isKeyboardPresent)
            {

                decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // hide nav bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        return decorView;
    }

    /**
     * Re-applies immersive mode after 200 ms on the given handler, under the same version and
     * isKeyboardPresent conditions as applyImmersiveMode; the handler must not be null.
     */
    protected final void postImmersiveMode(Handler handler) {
        if (!isPreKitKat)
        {
            if (AppSession.getInstance().isKeyboardPresent)
            {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyImmersiveMode();
                    }
                }, 200);
            }
        }
    }

    /**
     * Every layout set through this int overload gets customTypeface applied to its content view
     * tree; the View-based setContentView overloads are not overridden.
     */
    @Override
    public void setContentView(int resourceID)
    {
        super.setContentView(resourceID);

            View someview = findViewById(android.R.id.content);
            if (someview != null) {
                ViewStyler.applyTypeface(someview, customTypeface);
            }

    }


    /**
     * Shows the reward message with premiumDays inserted. With addImmersive set, it also fills the
     * download text. Unlike the promo dialogs it uses dialogTheme, and it is not stored in the
     * dialog field.
     */
    protected final void showRewardDialog(int premiumDays, boolean addImmersive)
    {

        if (!isFinishing())
        {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // Inflate the custom layout
            View dialogContentView = inflater.inflate( R.layout.reward_dialog, null);

            TextView daytextView = (TextView) dialogContentView.findViewById(R.id.rewardtext);
            // "$$" in the resource text is replaced by the day count, e.g. 7 turns "$$ days" into
            // "7 days"; all occurrences are replaced.
            daytextView.setText(getResources().getString(R.string.rewardtext).replace("$$", ""+premiumDays));

            if (addImmersive)
            {
                String addText = this.getResources().getString(R.string.downloader);
                TextView dltextView = (TextView) dialogContentView.findViewById(R.id.firstdownloadtext);
                dltextView.setText(addText);
            }

            ViewStyler.applyTypeface(dialogContentView, customTypeface);

            // create the confirm dialog
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle(getResources().getString(R.string.rewardtitle))
                    .setView(dialogContentView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

    }



    /**
     * Returns false only when the package manager throws NameNotFoundException for the name; any
     * other exception propagates to the caller.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        boolean found = true;
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Closes only the dialog stored by showFakeInterstitial and clears the field afterwards.
     * Errors while dismissing, such as a detached window, are ignored.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the coin balance dialog the first time this runs, and only if volumeLevel is 0 at that
     * moment; returns true when it was shown.
     */
    protected final boolean showCoinsBalanceIfFirst()
    {
        AppSession.getInstance();
        boolean coinsBalanceShown = getSharedPreferences("uFXloops", Context.MODE_PRIVATE)
                .getBoolean("FIRST_COINS_BALANCE", false);

        // The flag is stored before the volumeLevel check, so the dialog is offered at most once
        // per app data. If volumeLevel is nonzero on that first run, it is never shown.
        if (!coinsBalanceShown) {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE)
                    .edit().putBoolean("FIRST_COINS_BALANCE", true).commit();

            if (AppSession.getInstance().volumeLevel == 0) {

                // "$$" in the text is replaced with loadCount, so a loadCount of 50 shows as "50".
                showMessageDialog(getResources().getString(R.string.coinsBalanceTitle),
                        getResources().getString(R.string.coinsBalanceText)
                                .replace("$$", "" + AppSession.getInstance().loadCount));

                return true;
            }
        }

        return false;
    }


    public final void showNetworkNeededLiveRec() {

        if (!isFinishing()) {
            // Uses a negative button labelled Ok, which dismisses the dialog explicitly.
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle(R.string.networkNeededLiveRecTitle)
                    .setMessage(R.string.networkNeededLiveRec)
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    public final void showNetworkNeededImport() {

        if (!isFinishing()) {
            // Same pattern as the live recording notice, with the import texts.
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle(R.string.networkNeededImportTitle)
                    .setMessage(R.string.networkNeededImport)
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    public void showAdblockWarning() {
        if (!isFinishing()) {
            // Same pattern as the network notices, with the ad-block texts; unlike them,
            // subclasses may override it.
            new ConfirmDialogBuilder(this, dialogTheme)
                    .setTitle(R.string.adblockTitle)
                    .setMessage(R.string.adblock)
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Click handler for the secondary ad. The session reference is cleared after showContent, so
     * the same content cannot be shown twice, and it does nothing until isSecondaryAdReady reports
     * true again.
     */
    public void onTapJoyVideo(View view) {
        if (AppSession.getInstance().isSecondaryAdReady())
        {
            tapJoyContentShown = true;
            AppSession.getInstance().secondaryAd.showContent();
            AppSession.getInstance().secondaryAd = null;
        }
    }

    /**
     * Ok hands control to TapJoyVideoDialogListener for this activity; the negative button only
     * closes the dialog.
     */
    public final void showMoreCoinsDialog() {
        // create the confirm dialog
        new ConfirmDialogBuilder(this, dialogTheme)
                .setTitle(getResources().getString(R.string.morecoins))
                .setMessage(getResources().getString(R.string.morecoinsmessage))
                .setPositiveButton("Ok", new TapJoyVideoDialogListener(this))
                .setNegativeButton(getResources().getString(R.string.nothanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Picks the preference key naming the tutorial video for the current screen, with every class
     * except the two chooser activities using the sample tutorial key, and passes it as the watch
     * extra.
     */
    public void onTutorial(View view) {

        Intent intent = new Intent(this, YoutubeDisplayActivity.class);

        if (getClass() == ProjectChooserActivity.class) {
            intent.putExtra("watch", "newProjectTutorial");
        }
        else if (getClass() == MultiSampleChooserActivity.class) {
            intent.putExtra("watch", "newInstrumentTutorial");
        }
        else {
            intent.putExtra("watch", "newSampleTutorial");
        }

        startActivity(intent);
    }

    /**
     * Hides the panel if present and stores the per-screen hide flag, so updateTutorialVisibility
     * and showTutorialIfAllowed keep it hidden on later visits.
     */
    public void onHideTutorial(View view) {

        if (tutorialLayout != null) {
            tutorialLayout.setVisibility(View.GONE);
        }
        if (getClass() == ProjectChooserActivity.class) {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE)
                    .edit().putBoolean("HIDE_PROJECT_TUTORIAL", true).commit();
        }
        else if (getClass() == MultiSampleChooserActivity.class) {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE)
                    .edit().putBoolean("HIDE_INSTRUMENT_TUTORIAL", true).commit();
        }
        else
        {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE)
                    .edit().putBoolean("HIDE_SAMPLE_TUTORIAL", true).commit();
        }
    }

    /**
     * Looks up the tutorial panel and can only hide it. It is hidden when offline, when forceHide
     * is passed, when the user hid it before, or when the stored video id for this screen is
     * empty; otherwise the layout's own visibility is left as is.
     */
    public final void updateTutorialVisibility(boolean forceHide) {
        tutorialLayout = (View)findViewById(R.id.tutorial_layout);
        AppSession.getInstance();
        // With no network the video cannot play, so the panel is hidden regardless of the
        // argument.
        if (!AppSession.isNetworkConnected(this))
        {
            forceHide = true;
        }
        if (tutorialLayout != null) {

            AppSession.getInstance();

            SharedPreferences sPref = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);

            if (getClass() == ProjectChooserActivity.class) {
                    if (sPref.getBoolean("HIDE_PROJECT_TUTORIAL", false) || forceHide)
                    {
                        tutorialLayout.setVisibility(View.GONE);
                    }
                    if ("".equals(sPref.getString("newProjectTutorial", "")))
                    {
                        tutorialLayout.setVisibility(View.GONE);
                    }
            }
            else if (getClass() == MultiSampleChooserActivity.class)
            {
                if (sPref.getBoolean("HIDE_INSTRUMENT_TUTORIAL", false) || forceHide) {
                    tutorialLayout.setVisibility(View.GONE);
                }
                if ("".equals(sPref.getString("newInstrumentTutorial", "")))
                {
                    tutorialLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sPref.getBoolean("HIDE_SAMPLE_TUTORIAL", false) || forceHide) {
                    tutorialLayout.setVisibility(View.GONE);
                }
                if ("".equals(sPref.getString("newSampleTutorial", "")))
                {
                    tutorialLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Counterpart of updateTutorialVisibility: makes the panel visible when online, not hidden by
     * the user and a video id is stored. It needs updateTutorialVisibility to have run first,
     * because that is what sets tutorialLayout.
     */
    public final void showTutorialIfAllowed() {
        if (tutorialLayout != null) {
            boolean forceHide = false;

            AppSession.getInstance();
            if (!AppSession.isNetworkConnected(this)) {
                forceHide = true;
            }

            AppSession.getInstance();
            SharedPreferences sPref = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);

            if (getClass() == ProjectChooserActivity.class) {
                if (!sPref.getBoolean("HIDE_PROJECT_TUTORIAL", false) && !forceHide) {
                    if (!"".equals(sPref.getString("newProjectTutorial", ""))) {
                        tutorialLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (getClass() == MultiSampleChooserActivity.class)
            {
                if (!sPref.getBoolean("HIDE_INSTRUMENT_TUTORIAL", false) && !forceHide) {
                    if (!"".equals(sPref.getString("newInstrumentTutorial", ""))) {
                        tutorialLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                if (!sPref.getBoolean("HIDE_SAMPLE_TUTORIAL", false) && !forceHide) {
                    if (!"".equals(sPref.getString("newSampleTutorial", ""))) {
                        tutorialLayout.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

}
