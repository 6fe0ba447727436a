/*
 * Drives the app's main screen under Robolectric against the test server held by the rule. Each
 * test starts the app through TestSupport.startApp, then clicks buttons, menu items or dialog
 * buttons and checks the activities, services and session flags that result. Started activities
 * and services are read from Robolectric's queues, and each getNext call removes the entry it
 * returns, so the checks must follow the order in which the app starts things. The last test makes
 * startup fail by placing a file where a folder must go, then retries.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The program's start: the main screen, its five buttons, the menu and the back key, and a
 * failed initialization.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new server with each test instance and applies the rule around each test;
     * ShopTest reads coin balances back from the same kind of rule through get().
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Builds a new array on each call, in the order community, projects, library, instruments,
     * recordings; eachButtonOpensItsScreen pairs index i here with screens[i].
     */
    private static Button[] buttons(MainActivity activity) {
        return new Button[] {activity.communityButton, activity.projectsButton, activity.libraryButton,
                activity.instrumentsButton, activity.recordingsButton};
    }

    @Test
    public void startReachesMainScreenWithButtonsEnabled() throws Exception {
        MainActivity activity = TestSupport.startApp();
        for (Button button : buttons(activity)) {
            assertTrue(button.isEnabled());
        }
        // the settings (default on) were read at the start, the server's answer was applied
        assertTrue(AppSession.getInstance().isKeyboardPresent);
        assertTrue(AppSession.getInstance().isHapticOn);
        // no account yet: the prompt; "Later" goes on to the sound cache download
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is matched by its message text, so rewording the account prompt breaks this
        // check.
        assertTrue(shadowOf(prompt).getMessage().toString().contains("community account"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // getNextStartedService returns the oldest service start not yet read, so the sound cache
        // service must be the first one started and not yet read in this test.
        assertEquals(SoundCacheService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachButtonOpensItsScreen() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // mobile data with the wifi-only setting: a notice instead of the community
        activity.communityButton.performClick();
        // null means nothing is waiting in the started-activity queue, so an activity left unread
        // by startApp would also fail this check.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // With wifi on, the same community click in the loop below reaches the community screen.
        TestSupport.wifiOn(activity);

        // Must keep the order of buttons(), because index i of each array is compared.
        Class<?>[] screens = {CommunityActivity.class, ProjectChooserActivity.class, SampleChooserActivity.class,
                MultiSampleChooserActivity.class, FileChooserActivity.class};
        Intent[] intents = new Intent[screens.length];
        for (int i = 0; i < screens.length; i++) {
            buttons(activity)[i].performClick();
            intents[i] = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intents[i].getComponent().getClassName());
            // Builds and sets up each target with the intent that the main screen sent, so a
            // screen that fails on those extras fails this test. The unchecked cast is needed
            // because screens holds Class<?>.
            Robolectric.buildActivity((Class<Activity>) screens[i], intents[i]).setup();
        }
        // The -1 default makes a missing extra fail rather than pass as 0.
        assertEquals(0, intents[2].getIntExtra("SelectionMode", -1));
        assertEquals(0, intents[3].getIntExtra("SelectionMode", -1));
        assertTrue(intents[4].getBooleanExtra("recordingsMode", false));
        // START_PATH must be the same liveRecordings folder that
        // failedInitializationShowsSevereProblem blocks.
        assertEquals(new File(SampleUtils.getAppDataDir(), "uFXloops/liveRecordings"), new File(intents[4].getStringExtra("START_PATH")));
    }

    @Test
    public void menuAndBackKey() throws Exception {
        MainActivity activity = TestSupport.startApp();
        RoboMenu menu = new RoboMenu(activity);
        // The activity fills the menu itself, so item 0 (settings) and item 1 (help) follow the
        // order in which it adds them.
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        // commit writes synchronously, so the wifiOnly change is stored before the next check.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifiOnly", false).commit();
        assertFalse(AppSession.getInstance().isTablet);

        ((RoboMenuItem) menu.getItem(1)).click();
        // The help screen is built from the intent that menu item 1 started, and it then starts a
        // view of a video page address.
        YoutubeDisplayActivity help = Robolectric.buildActivity(YoutubeDisplayActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(help).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/watch?v="));

        activity.onBackPressed();
        // The positive button of the exit dialog finishes the activity, sets the session flag and
        // starts a service carrying appStop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(AppSession.getInstance().isFinishing);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("appStop", false));
    }

    @Test
    public void failedInitializationShowsSevereProblem() throws Exception {
        // a file where the live-recordings folder belongs: the storage can't be prepared
        File blocker = new File(SampleUtils.getAppDataDir(), "uFXloops/liveRecordings");
        blocker.getParentFile().mkdirs();
        // mkdirs first so that createNewFile can succeed; the file then takes the path that the
        // app must create as a folder.
        blocker.createNewFile();
        MainActivity main = TestSupport.startApp();
        AlertDialog severe = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(severe).getMessage().toString().contains("could not be started"));
        // the error report names the folder
        assertTrue(main.initError, main.initError.endsWith("uFXloops/liveRecordings"));

        // retry once the folder can be made: the start goes through
        blocker.delete();
        severe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the version check and server sync threads that the retry starts, so the
        // account prompt has appeared before it is read.
        TestSupport.finishThreads(VersionCheckThread.class, ServerSyncThread.class);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("community account"));
    }
}
