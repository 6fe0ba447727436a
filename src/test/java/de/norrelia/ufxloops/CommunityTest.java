/*
 * Robolectric tests that drive the community features through the app's activities against a local
 * server fake supplied by a JUnit rule. Each test starts the app and opens the community screen,
 * then clicks or calls handlers and waits for the worker threads with TestSupport.finishThreads
 * before asserting on views, dialogs, the database and the server's state. Robolectric only
 * records service starts, so runService executes the recorded CommunityService starts by hand;
 * main and service are set during a test and used by the helpers that follow.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.ufxmedia.ufxloops.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The community jobs against the server replacement, each from the main screen:
 * first start, accounts, forum, buying a sample, sharing a project, rating.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * UniqueIds used to look up the first-start sample and the purchasable sample in the database
     * and the sound cache directory.
     */
    private static final String CLICK = "c4b5497a-b86b-4c3b-822c-e9554bc8eb78";
    private static final String BASS = "28793cb3-7501-4fea-81fc-c756193130f0";

    /**
     * The rule provides a server per test; server.get() reaches it for settings and coin balances.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;
    /**
     * Built on the first CommunityService start of a test and reused for later starts, so the
     * service is created only once.
     */
    private ServiceController<CommunityService> service;

    /** The start, then the community screen with its silent login. */
    private CommunityActivity openCommunity() throws Exception {
        main = TestSupport.startApp();
        return TestSupport.openCommunity(main);
    }

    /** Runs CommunityService for each start the app asked for (Robolectric only records them). */
    private void runService() throws Exception {
        Intent intent;
        // Drains every recorded start; starts of other services are taken off the queue and
        // dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CommunityService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(CommunityService.class, intent).create();
                }
                // Flags 0 and start id 1; afterwards the threads the service may have spawned are
                // awaited so their results are in place before the caller asserts.
                service.withIntent(intent).startCommand(0, 1);
                TestSupport.finishThreads(ContentDownloadThread.class, UploadThread.class, RawConversionThread.class);
            }
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to reuse, so it reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Fills the registration form with matching passwords and the terms box ticked, then waits for
     * the details and login threads that registration triggers.
     */
    private static void register(CommunityActivity c, String name) throws Exception {
        c.startRegister(null);
        type(c, R.id.user_edit, name);
        type(c, R.id.password_edit, "secret1");
        type(c, R.id.password_confirm, "secret1");
        type(c, R.id.email_edit, "alice@example.com");
        ((CheckBox) c.findViewById(R.id.agb_accept_checkbox)).setChecked(true);
        c.register(null);
        TestSupport.finishThreads(DetailsThread.class, LoginThread.class);
    }

    /**
     * Only the password hashing thread is awaited; the test then reads the messages or layout it
     * updates.
     */
    private static void login(CommunityActivity c, String name, String password) throws Exception {
        c.startLogin(null);
        type(c, R.id.userlogin_edit, name);
        type(c, R.id.passwordlogin_edit, password);
        c.login(null);
        TestSupport.finishThreads(PasswordHashThread.class);
    }

    /** The main screen's library in community mode, after the given search. */
    private SampleChooserActivity communitySamples(String search) throws Exception {
        // The click only records the activity start; the chooser is built from that recorded
        // intent.
        main.findViewById(R.id.button_library).performClick();
        SampleChooserActivity chooser = Robolectric.buildActivity(SampleChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The local sample load finishes before switching to community search, so the two loads do
        // not overlap.
        TestSupport.finishThreads(LoadSamplesThread.class);
        chooser.communitySearchBox.setChecked(true);
        type(chooser, R.id.search, search);
        chooser.onSearch(chooser.findViewById(R.id.search));
        TestSupport.finishThreads(SampleLoadThread.class);
        return chooser;
    }

    @Test
    public void firstStartImportsContent() throws Exception {
        CommunityActivity c = openCommunity();
        // The silent login creates an anonymous account named user0 plus digits with 100 coins.
        assertTrue(c.loginInfo.getText().toString(), c.loginInfo.getText().toString().matches("user0\\d+ \\(.+\\), 100 Coins"));
        assertEquals(View.VISIBLE, c.registerLoginLayout.getVisibility());
        // the login started CommunityService: the first-start content is downloaded and imported
        runService();
        Sample click = (Sample) DatabaseHelper.getInstance(c).queryFirst(Sample.class, CLICK);
        assertNotNull(click);
        assertEquals(4, click.getOrigin());
        assertTrue(click.getPCMData().length > 0);
        // the sound cache ("later" at the account prompt starts it)
        Robolectric.buildService(SoundCacheService.class).create().startCommand(0, 1);
        TestSupport.finishThreads(SoundCacheDownloadThread.class);
        assertTrue(SoundCacheService.isInitialized());
        assertTrue(new File(SoundCacheService.cacheDir, BASS).isFile());
    }

    @Test
    public void registerLoginAndWrongPassword() throws Exception {
        CommunityActivity c = openCommunity();
        // The first attempt uses a name the server already has and must show the userExists error.
        register(c, "ufxloops");
        assertTrue(text(c.getWindow().getDecorView(), R.id.registrationErrors).contains(c.getString(R.string.userExists)));
        register(c, "Alice");
        // the anonymous account's coins and the coins for registering
        assertEquals("Alice, 150 Coins", c.loginInfo.getText().toString());
        assertEquals(View.VISIBLE, c.myProfileLayout.getVisibility());

        // The wrong password comes first, so the correct login after it shows the failure did not
        // block the account.
        login(c, "Alice", "secret2");
        assertTrue(text(c.getWindow().getDecorView(), R.id.communityMessages).contains(c.getString(R.string.loginInvalidPassword)));
        login(c, "Alice", "secret1");
        assertEquals(View.VISIBLE, c.myProfileLayout.getVisibility());

        // The reset request is sent by CommunityUploadThread and reported in communityMessages.
        c.forgotPassword(null);
        type(c, R.id.pwforgottenuser_edit, "Alice");
        type(c, R.id.pwforgottenemail_edit, "alice@example.com");
        c.resetPassword(null);
        TestSupport.finishThreads(CommunityUploadThread.class);
        assertTrue(text(c.getWindow().getDecorView(), R.id.communityMessages).contains(c.getString(R.string.passwordRequestSuccess)));
    }

    @Test
    public void outdatedOrEndingVersionAsksForTheUpdate() throws Exception {
        // A minimum version the server sets above this app's blocks the community screen and shows
        // the outdated dialog.
        server.get().setSetting("minVersion", "2.17");
        CommunityActivity c = openCommunity();
        assertEquals(View.VISIBLE, c.unavailableLayout.getVisibility());
        AlertDialog outdated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.getString(R.string.appVersionOutdatedMessage), shadowOf(outdated).getMessage().toString());
        // The positive button opens the store page for this package and finishes the activity;
        // idling the main looper runs the posted click handling.
        outdated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(c).getNextStartedActivity();
        assertEquals("market://details?id=" + c.getPackageName(), store.getDataString());
        assertTrue(c.isFinishing());

        // let in again, with this version's end announced in 10 days: the login brings the new-version prompt
        server.get().setSetting("minVersion", "2.16");
        // The extra hour on top of 10 days (864000000 ms) keeps the remaining whole days at 10
        // despite the time the test itself takes.
        server.get().setSetting("versionValidUntil", "" + (System.currentTimeMillis() + 10 * 86400000L + 3600000L));
        // A new activity instance, since the previous one finished; its account check runs in
        // AccountInfoThread.
        c = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        TestSupport.finishThreads(AccountInfoThread.class);
        // The message template's $days placeholder is filled with the remaining days.
        assertEquals(c.getString(R.string.newAppVersionMessage).replace("$days", "10"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, c.registerLoginLayout.getVisibility());
    }

    @Test
    public void forumPostReadAndDelete() throws Exception {
        CommunityActivity c = openCommunity();
        // The admin account is needed for the delete at the end of the test.
        login(c, "ufxloops", "factory-admin");
        ((TabHost) c.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        TestSupport.finishThreads(LoadStateThread.class);
        assertEquals("Welcome", text(row(c.forumMessagesList, 0), R.id.title));
        // The help section holds exactly one thread, which the reply below targets.
        c.onSectionClicked(c.findViewById(R.id.buttonHelp));
        TestSupport.finishThreads(LoadStateThread.class);
        assertEquals(1, c.forumMessagesList.getAdapter().getCount());

        c.onReplyClicked(row(c.forumMessagesList, 0).findViewById(R.id.buttonReply));
        type(c, R.id.postmessage_edit, "Tick the community box.");
        c.onPostClicked(null);
        TestSupport.finishThreads(ActionThread.class);
        assertEquals(c.getString(R.string.postSubmitted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The detail view lists the thread's messages, with the new reply at position 1.
        c.onDetailClicked(row(c.forumMessagesList, 0).findViewById(R.id.buttonDetail));
        TestSupport.finishThreads(UpdateThread.class);
        assertEquals("Re: How do I download?", text(row(c.forumMessagesList, 1), R.id.title));
        assertEquals("Tick the community box.", text(row(c.forumMessagesList, 1), R.id.message));

        // an admin deletes the thread: it leaves the section's list
        c.onBackPressed();
        TestSupport.finishThreads(LoadStateThread.class);
        c.onDeleteClicked(row(c.forumMessagesList, 0).findViewById(R.id.buttonDelete));
        // The delete runs in SecondaryUpdateThread and the list reloads in LoadStateThread, so
        // both are awaited.
        TestSupport.finishThreads(SecondaryUpdateThread.class, LoadStateThread.class);
        assertEquals(0, c.forumMessagesList.getAdapter().getCount());
    }

    @Test
    public void searchAndDownloadSampleWithCoins() throws Exception {
        // Only the silent login is needed; the activity is finished so the main screen's library
        // can be opened.
        openCommunity().finish();
        SampleChooserActivity chooser = communitySamples("bass");
        ListView list = (ListView) chooser.findViewById(R.id.samples_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bass", text(row(list, 0), R.id.name));
        // The sample costs 20 coins.
        assertEquals("20", text(row(list, 0), R.id.coins));

        chooser.onCommunityDetailsSample(row(list, 0).findViewById(R.id.button_download_sample));
        // The neutral button buys and downloads; the service then imports the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.finishThreads(DownloadThread2.class);
        runService();
        assertNotNull(chooser.appStatus.queryFirst(Sample.class, BASS));
        // 100 - 20 = 80, both in the local session and on the server.
        assertEquals(80, AppSession.getInstance().loadCount);
        assertEquals(80, server.get().coins(AppSession.getInstance().getDisplayName()));

        // "Hide downloaded samples" starts ticked, as its filter does: ticked, the bought Bass is hidden
        CheckBox hideDownloaded = (CheckBox) chooser.findViewById(R.id.excl_dl_cb);
        assertTrue(hideDownloaded.isChecked());
        // Unticked, the bought sample shows again; ticked again, the list is empty.
        hideDownloaded.setChecked(false);
        TestSupport.finishThreads(SampleLoadThread.class);
        assertEquals(1, list.getAdapter().getCount());
        hideDownloaded.setChecked(true);
        TestSupport.finishThreads(SampleLoadThread.class);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void uploadProjectAndFindIt() throws Exception {
        // sharing is offered from the 20th start on: 19 starts before, each with the app's own request
        for (int i = 0; i < 19; i++) {
            ApiClient.getInstance().requestAppStart(0, AppSession.getInstance().launchCount,
                    SampleUtils.getDeviceToken(RuntimeEnvironment.getApplication()), "wifi", null);
        }
        CommunityActivity c = openCommunity();
        // Imports the first-start content, including the click sample that the slot entry below
        // needs.
        runService();
        register(c, "Alice");
        c.finish();
        // The new-project dialog; idling the looper lets its handler make "Song" the session's
        // project.
        ProjectChooserActivity chooser = TestSupport.openProjects(main).get();
        chooser.findViewById(R.id.btn_add_project).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.projectname_edit)).setText("Song");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a slot with the click, as the studio stores it
        Project project = AppSession.getInstance().project;
        UnitOfWork work = new UnitOfWork(chooser.appStatus);
        Part part = new Part();
        part.setProject(project);
        part.save(work);
        Slot slot = TestSupport.slot(work, TestSupport.rack(work, part), null, 1);
        TestSupport.entry(work, slot, (Sample) chooser.appStatus.queryFirst(Sample.class, CLICK));
        // Commits the part, rack, slot and entry together.
        assertTrue(work.save());
        chooser.refreshProjectList();
        // its sound file, then share
        File sound = new File(chooser.getCacheDir(), "song.ogg");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[60000]);
        }
        // Option 2 starts an activity for a result; replying with RESULT_PATH hands it the sound
        // file. Option 5 then shares the project after the confirmation.
        TestSupport.contextMenu(chooser.projectsList, 0, R.array.projectlist_options, 2);
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", sound.getPath()));
        TestSupport.contextMenu(chooser.projectsList, 0, R.array.projectlist_options, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.finishThreads(ProjectUploadThread.class);
        runService();

        // the community lists no project the app holds: delete it, find it, download it again
        TestSupport.contextMenu(chooser.projectsList, 0, R.array.projectlist_options, 6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && chooser.appStatus.queryFirst(Project.class, project.getUniqueId()) != null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The community list now shows the project, since the app no longer holds it.
        chooser.communityCheckBox.setChecked(true);
        TestSupport.finishThreads(ProjectLoadThread.class);
        ListView list = chooser.projectsList;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Song", text(row(list, 0), R.id.name));
        assertTrue(text(row(list, 0), R.id.owner).contains("Alice"));
        chooser.onCommunityDetailsClicked(row(list, 0).findViewById(R.id.buttonDetails));
        // The neutral button downloads; after the service import the project is in the database
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.finishThreads(ProjectDownloadThread.class);
        runService();
        assertNotNull(chooser.appStatus.queryFirst(Project.class, project.getUniqueId()));
    }

    @Test
    public void rateSample() throws Exception {
        openCommunity().finish();
        SampleChooserActivity chooser = communitySamples("bass");
        ListView list = (ListView) chooser.findViewById(R.id.samples_list);
        chooser.onCommunityDetailsSample(row(list, 0).findViewById(R.id.button_download_sample));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.finishThreads(RatingUploadThread.class);
        // searched again: the rating is counted, and the dialog no longer asks for one
        type(chooser, R.id.search, "deep bass");
        chooser.onSearch(chooser.findViewById(R.id.search));
        TestSupport.finishThreads(SampleLoadThread.class);
        // With a single rating of 4 the shown rating is 4.0.
        assertEquals("4.0", text(row(list, 0), R.id.rating));
        chooser.onCommunityDetailsSample(row(list, 0).findViewById(R.id.button_download_sample));
        // Once rated, the details dialog hides the rating bar.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingBar).getVisibility());
    }
}
