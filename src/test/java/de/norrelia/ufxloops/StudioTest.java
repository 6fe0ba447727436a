/*
 * Drives the studio screen while the audio engine runs in real time. Each test therefore
 * alternates short real sleeps with advancing the main looper's clock, through waitIdle and
 * waitFor. Projects are written straight to the database with makeProject and addSlot, then opened
 * through openProject, which sets the board and controller fields. Tests cover slot queuing and
 * the transport, part switching, variants, live recording to an ogg file, a new project's FX
 * settings and mixer, the colour chooser and tempo changes. A test that leaves the studio and
 * opens it again calls close in between.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.TransportClock;
import de.norrelia.ufxloops.core.VorbisDecoder;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.ufxmedia.ufxloops.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.gagravarr.vorbis.VorbisFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The studio screen (SoundBoardActivity), reached from the start: Projects, then a project. The
 * engine runs in real time; Robolectric's AudioTrack drops its output, so the mix is checked in
 * the live recording.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    /**
     * Declared as a JUnit rule, so JUnit applies it around every test method.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;
    /**
     * Set by openProject, or directly in the new-project test, and cleared through close.
     */
    private SoundBoardActivity board;
    private ActivityController<SoundBoardActivity> controller;

    /**
     * Only starts the app; each test writes its own project, and one creates it through the
     * Projects screen instead.
     */
    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp();
    }

    @Test
    public void slotsAreQueuedPlayedAndStopped() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        Slot tone = slot(0), empty = slot(1);
        board.musicButton.performClick();
        // play mode hides the empty slots
        assertEquals(View.INVISIBLE, ((View) empty.getButtonGo().getParent()).getVisibility());

        // With the transport stopped, a tap arms the slot, and its button turns red.
        tone.getButtonGo().performClick();
        waitIdle(200);
        assertTrue(board.engine.isWaitingToStart(tone));
        assertEquals(R.drawable.btn_launch_key_red, light(tone));

        board.playButton.performClick();
        // Green shows the slot is playing; the poll waits for the button's update rather than the
        // engine alone.
        waitFor(() -> light(tone) == R.drawable.btn_launch_key_green, 3000);
        assertTrue(board.engine.isActivelyQueued(tone));
        assertNull("no FX screen on the first Play", shadowOf(board).getNextStartedActivity());
        // The slot's progress panel has moved past 0 once it plays.
        assertTrue(progress(tone) > 0);

        // Play toggles between pause and resume.
        board.playButton.performClick();
        assertTrue(board.engine.isTransportPaused());
        board.playButton.performClick();
        assertFalse(board.engine.isTransportPaused());
        // While playing, one tap unqueues the slot and the next queues it again.
        tone.getButtonGo().performClick();
        assertTrue("a tap while playing unqueues", board.engine.isStopping(tone));
        tone.getButtonGo().performClick();
        assertTrue(board.engine.isActivelyQueued(tone));

        // the first stop keeps the playing loop armed, the second clears it
        board.stopButton.performClick();
        assertTrue(board.engine.isTransportStopped());
        assertTrue(board.engine.isWaitingToStart(tone));
        board.stopButton.performClick();
        waitIdle(200);
        assertFalse(board.engine.isWaitingToStart(tone));
        assertEquals(R.drawable.btn_launch_key_normal, light(tone));
    }

    @Test
    public void partButtonsSwitchAtTheNextStartBar() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        // an empty part button opens the create dialog; the new part copies the slots
        board.partButtons[1].performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.partname_edit)).setText("verse");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Creating a part switches to it, so the test switches back to intro before playing.
        waitFor(() -> "verse".equals(board.currentPart.getName()), 3000);
        board.partButtons[0].performClick();
        waitFor(() -> "intro".equals(board.currentPart.getName()), 3000);

        Slot intro = slot(0);
        board.musicButton.performClick();
        intro.getButtonGo().performClick();
        board.playButton.performClick();
        waitFor(() -> board.engine.isActivelyQueued(intro), 3000);
        board.partButtons[1].performClick();
        // partSwitching is set while a switch waits for its bar.
        assertTrue(board.partSwitching);
        board.partButtons[1].performClick();
        waitIdle(200);
        assertFalse("a second press cancels", board.partSwitching);
        assertEquals("intro", board.currentPart.getName());

        board.partButtons[1].performClick();
        waitFor(() -> "verse".equals(board.currentPart.getName()), 3000);
        // The playhead at the switch must be a whole bar, for example 2.0 rather than 2.5.
        float switchBar = board.playheadBar;
        assertEquals((int) switchBar, switchBar, 0);
        Slot verse = slot(0);
        verse.getButtonGo().performClick();
        // The verse slot is tapped before the switch bar is reached, so intro is still the one
        // playing.
        assertTrue(TransportClock.getInstance().getBeatPosition() < switchBar);
        assertTrue(board.engine.isActivelyQueued(intro));
        // Once the beat is 0.1 past the switch bar, the verse slot must play and intro must not.
        waitFor(() -> TransportClock.getInstance().getBeatPosition() > switchBar + 0.1, 5000);
        assertTrue(board.engine.isActivelyQueued(verse));
        assertFalse(board.engine.isActivelyQueued(intro));
    }

    @Test
    public void variantIsRecordedPlayedAndDeleted() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        Slot tone = slot(0);
        board.musicButton.performClick();
        // Pressing an empty variant selects the record button.
        board.variantButtons[0].performClick();
        assertTrue("an empty variant records", board.recordButton.isSelected());
        tone.getButtonGo().performClick();
        board.playButton.performClick();
        // Plays for 2.5 s of real time, then stops.
        waitIdle(2500);
        board.stopButton.performClick();

        PartVariant a = (PartVariant) board.currentPart.getPartVariantsAsList().get(0);
        assertNotNull(a.getId());
        assertTrue(board.variantButtons[0].getText().toString().startsWith("A "));
        // One SlotActionAssoc row must exist, matching the single slot tap made while recording.
        assertEquals(1, DatabaseUtils.queryNumEntries(main.appStatus.getReadableDatabase(), "SlotActionAssoc"));
        // The engine must hold the very object in the part's variant list, not a copy with equal
        // fields.
        assertSame("stored and armed", a, board.engine.getPendingVariant());

        board.playButton.performClick();
        waitFor(() -> board.engine.getActiveVariant() == a && board.engine.isActivelyQueued(tone), 3000);
        board.stopButton.performClick();
        board.variantButtons[0].performClick();
        assertNull("a press on the armed variant disarms it", board.engine.getPendingVariant());

        // Item 24 of the variant's menu, confirmed with the positive button, must reset the label
        // to "A" and leave the part without variants.
        menu(board.variantButtons[0], 24);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle(100);
        assertEquals("A", board.variantButtons[0].getText().toString());
        assertEquals(0, main.appStatus.queryRelated(board.currentPart, "R_part_partVariant", PartVariant.class).size());
    }

    @Test
    public void liveRecordingWritesTheMixWithItsAttributionWithinTheLimit() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        Slot tone = slot(0);
        board.musicButton.performClick();
        tone.getButtonGo().performClick();
        // a free user's recording time in seconds (the server's recLimitSecs)
        AppSession.getInstance().bpm = 2;
        board.recordButton.performClick();
        assertTrue(board.recordButton.isSelected());
        board.playButton.performClick();
        waitFor(() -> board.engine.isActivelyQueued(tone), 3000);
        // The transport stops by itself, with no stop press, once the limit is reached.
        waitFor(() -> board.engine.isTransportStopped(), 8000);

        File dir = new File(SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings");
        // Waits for exactly one attribution text file in the directory before opening the ogg next
        // to it.
        waitFor(() -> dir.list((d, name) -> name.endsWith(".ogg.attribution.txt")).length == 1, 8000);
        File ogg = new File(dir, dir.list((d, name) -> name.endsWith(".ogg"))[0]);
        assertTrue(ogg.getName().startsWith("demo_"));

        VorbisDecoder decoder = new VorbisDecoder(ogg.getPath());
        short[] buffer = new short[4096];
        int values = 0, peak = 0, read;
        // processSamples fills the buffer and returns how many values it wrote; the loop ends when
        // that count is 0 or less.
        while ((read = decoder.processSamples(buffer)) > 0) {
            values += read;
            for (int i = 0; i < read; i++) {
                peak = Math.max(peak, Math.abs(buffer[i]));
            }
        }
        // values counts interleaved stereo shorts, so halving gives frames; for example 176400
        // values at 44100 Hz are 2 s.
        float seconds = values / 2f / decoder.getSampleRate();
        // A range instead of an exact length allows for real-time timing.
        assertTrue("recorded " + seconds + " s", seconds > 1.5f && seconds < 3f);
        assertTrue("the tone is in the mix, peak " + peak, peak > 4000);

        // The title comment carries the project name, and the description mentions the app.
        VorbisFile vorbis = new VorbisFile(ogg);
        assertEquals("demo", vorbis.getComment().getComments("TITLE").get(0));
        assertTrue(vorbis.getComment().getComments("DESCRIPTION").get(0).contains("uFXloops"));
        vorbis.close();
    }

    @Test
    public void newProjectGetsItsFxSettingsAndTheMixerSaves() throws Exception {
        // a new project through the Projects screen: the first part and its FX settings
        main.onProjects(null);
        ProjectChooserActivity chooser = Robolectric.buildActivity(ProjectChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        chooser.onAddProject(chooser.findViewById(R.id.btn_add_project));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.projectname_edit)).setText("mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chooser starts the studio itself; the test builds that activity from the started
        // intent.
        controller = Robolectric.buildActivity(SoundBoardActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
        board = controller.get();
        waitIdle(300);
        Part part = board.currentPart;
        assertEquals("<initial>", part.getName());
        assertEquals(4, main.appStatus.queryRelated(part, "R_part_fxSetting", FxSetting.class).size());
        assertEquals("SLOTS", board.getTabHost().getCurrentTabTag());
        // Back finishes the studio; close then tears it down so the next openProject starts fresh.
        board.onBackPressed();
        assertTrue(board.isFinishing());
        close();

        // The slot goes into the already stored part, so the reopened project shows it as slot 0.
        addSlot(main.appStatus, part);
        openProject(0);
        board.getTabHost().setCurrentTab(1);
        ListView list = (ListView) board.getTabHost().getCurrentView().findViewById(R.id.slot_list);
        // The row is built straight from the adapter, outside the list, and its views are driven
        // by hand.
        View row = list.getAdapter().getView(0, null, list);
        // The FX1 button shows the delay as "1/16".
        assertEquals("1/16", ((android.widget.Button) row.findViewById(R.id.buttonFX1)).getText().toString().trim());
        SeekBar volume = (SeekBar) row.findViewById(R.id.volumebar), balance = (SeekBar) row.findViewById(R.id.balancebar),
                send = (SeekBar) row.findViewById(R.id.reverbsendbar);
        // Each bar change is followed by onStopTrackingTouch, the callback the board reacts to.
        volume.setProgress(50);
        board.onStopTrackingTouch(volume);
        balance.setProgress(75);
        board.onStopTrackingTouch(balance);
        send.setProgress(40);
        board.onStopTrackingTouch(send);
        Slot mixed = slot(0);
        // The stored slot is polled until it matches the in-memory volume and balance and holds a
        // reverb send of 0.4, from progress 40.
        waitFor(() -> {
            Slot stored = main.appStatus.queryFirst(Slot.class, mixed.getUniqueId());
            return stored.getVolume() == mixed.getVolume() && stored.getBalance() == mixed.getBalance()
                    && stored.getReverbSend() == 0.4f;
        }, 3000);

        // FX 2 selects its channel and long-pressed opens its setting; chorus opens the chorus screen
        row.findViewById(R.id.buttonFX2).performClick();
        // A plain click on FX2 selects channel 2 for the slot.
        assertEquals(2, mixed.getFxChannel());
        row.findViewById(R.id.buttonFX2).performLongClick();
        assertEquals(FxSettingActivity.class.getName(), shadowOf(board).getNextStartedActivityForResult().intent.getComponent().getClassName());
        row.findViewById(R.id.buttonChorus).performClick();
        IntentForResult chorus = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(ChorusSettingActivity.class.getName(), chorus.intent.getComponent().getClassName());
        // The chorus screen works on AppSession's fxSetting, which must have FX id 2.
        FxSetting chorusSetting = AppSession.getInstance().fxSetting;
        assertEquals(2, chorusSetting.getFxId());
        // An OK result makes the board store the setting, which then has an id.
        shadowOf(board).receiveResult(chorus.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(chorusSetting.getId());

        SeekBar lowCut = (SeekBar) board.getTabHost().getCurrentView().findViewById(R.id.masterlowcutbar);
        // Progress 30 on the master low cut must store 0.3 on the project.
        lowCut.setProgress(30);
        board.onStopTrackingTouch(lowCut);
        Project stored = main.appStatus.queryFirst(Project.class, AppSession.getInstance().project.getUniqueId());
        assertEquals(0.3f, stored.getMasterLowCut(), 0.001f);
    }

    @Test
    public void colourChooserReturnsAColour() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        Slot tone = slot(0);
        // Item 1 of the slot's menu asks for a colour.
        menu(tone.getButtonGo(), 1);
        IntentForResult request = shadowOf(board).getNextStartedActivityForResult();
        ColorChooserActivity colours = Robolectric.buildActivity(ColorChooserActivity.class, request.intent).setup().get();
        colours.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(colours).getResultCode());
        shadowOf(board).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(colours).getResultIntent());
        assertNull(tone.getColor());

        // The same request intent opens the chooser a second time.
        colours = Robolectric.buildActivity(ColorChooserActivity.class, request.intent).setup().get();
        ViewGroup grid = (ViewGroup) colours.findViewById(R.id.colorGrid);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
        Intent data = shadowOf(colours).getResultIntent();
        assertEquals("#EF6C00", data.getStringExtra("color"));
        shadowOf(board).receiveResult(request.intent, shadowOf(colours).getResultCode(), data);
        assertEquals("#EF6C00", main.appStatus.queryFirst(Slot.class, tone.getUniqueId()).getColor());
        // The stored string becomes an opaque drawable colour: alpha 0xFF in front of EF6C00.
        assertEquals(0xFFEF6C00, ((ColorDrawable) tone.getButtonGo().getBackground()).getColor());
    }

    @Test
    public void bpmChangeKeepsItsRangeAndTheLoopsPlayOnAtTheNewTempo() throws Exception {
        makeProject(main.appStatus, "demo");
        openProject(0);
        Slot tone = slot(0);
        board.musicButton.performClick();
        tone.getButtonGo().performClick();
        board.playButton.performClick();
        waitFor(() -> board.engine.isActivelyQueued(tone), 3000);
        board.bpmButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText bpm = (EditText) dialog.findViewById(R.id.partbpm_edit);
        bpm.setText("301");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Out-of-range input sets an error text on the field instead of closing the dialog.
        assertEquals("60-300!", bpm.getError().toString());
        assertTrue(dialog.isShowing());
        bpm.setText("140");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the transport restarts at the new tempo with the loop queued again, and it loops on
        waitFor(() -> board.engine.getBpm() == 140 && TransportClock.getInstance().getBeatPosition() > 1.2, 6000);
        assertTrue(board.engine.isActivelyQueued(tone));
        assertEquals(140.0, main.appStatus.queryFirst(Part.class, board.currentPart.getUniqueId()).getBpm(), 0);
    }

    /** Projects, then a tap on the list row: LoadPartTask loads the project and opens the studio. */
    private void openProject(int row) throws Exception {
        // Keeps the controller so that close can later drive the activity's lifecycle.
        controller = TestSupport.openStudio(main, row);
        board = controller.get();
        waitIdle(300);
    }

    /** The studio leaves the screen: its timer thread ends, and the engine stops. */
    private void close() {
        // Runs pause, stop and destroy in lifecycle order, then resets the engine so no playing
        // state carries into the next openProject.
        controller.pause().stop().destroy();
        board.engine.reset();
        controller = null;
    }

    private Slot slot(int pos) {
        return (Slot) ((Rack) board.currentPart.getRacksAsList().get(0)).getSlotsAsList().get(pos);
    }

    /** A long press: the view builds its context menu (the studio registered for it), then an item is chosen. */
    private void menu(View view, int itemId) throws Exception {
        // The builder is created through reflection; createContextMenu then lets the view add the
        // items that the studio registered for it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(board);
        view.createContextMenu(menu);
        assertNotNull("menu item " + itemId, menu.findItem(itemId));
        board.onContextItemSelected(menu.findItem(itemId));
    }

    private static int light(Slot slot) {
        // The resource id the button's drawable was created from tells which light is showing.
        return shadowOf(slot.getButtonGo().getDrawable()).getCreatedFromResId();
    }

    private static float progress(Slot slot) throws Exception {
        // Reads the ProgressPanel's private currentValue by reflection.
        java.lang.reflect.Field value = ProgressPanel.class.getDeclaredField("currentValue");
        value.setAccessible(true);
        return value.getFloat(slot.getProgressPanel());
    }

    /** Lets real time pass for the engine's threads while the main looper's clock follows it. */
    private static void waitIdle(long millis) throws InterruptedException {
        // Steps of 5 ms: real sleep for the engine's threads, then the looper's clock advances by
        // the same amount so posted UI work runs.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Checks the condition before each wait and fails with "timed out" once the deadline
        // passes while it is still false.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            waitIdle(20);
        }
    }

    /** A project with part "intro" at 120 BPM and a looped 1-bar slot holding a 2 s tone. */
    private static void makeProject(DatabaseHelper helper, String name) throws Exception {
        // The part is saved first, so addSlot can attach a rack to it in a second unit of work.
        UnitOfWork uow = new UnitOfWork(helper);
        Part part = TestSupport.part(uow, TestSupport.project(uow, name));
        assertTrue(uow.save());
        addSlot(helper, part);
    }

    private static void addSlot(DatabaseHelper helper, Part part) throws Exception {
        // Each call imports a new tone sample, including the call made for the reopened new
        // project.
        Sample tone = TestSupport.importTone(helper, "tone", 60, 88200);
        UnitOfWork uow = new UnitOfWork(helper);
        Slot slot = TestSupport.slot(uow, TestSupport.rack(uow, part), "tone", 0);
        slot.setLooped(true);
        TestSupport.entry(uow, slot, tone);
        assertTrue(uow.save());
    }
}

