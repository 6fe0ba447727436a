/*
 * Drives the slot editor and the screens it opens through Robolectric. Each test starts from the
 * app's main activity, with a project written by makeProject: one rack with two looped slots, each
 * holding one entry of the same imported tone. openEditor reaches SlotEditActivity through the
 * studio's long-press menu. Every child screen is then built from the intent its parent started,
 * and its result is handed back with receiveResult, so the parent's result handling runs as it
 * would on a device. Assertions read stored rows back through the DatabaseHelper and check audio
 * through SampleCache or the engine, with the shared steps kept in the helpers at the end.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.EffectSettings;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import de.ufxmedia.ufxloops.R;

/**
 * The slot editing jobs, reached from the start: Projects, the project, then a slot's menu
 * "edit samples" in the studio (SlotEditActivity) and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotEditTest {

    /**
     * Declared as a JUnit rule, so JUnit applies it around every test method of the class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * The activity the app starts on; every test reaches the studio from it with openStudio.
     */
    private MainActivity main;
    /**
     * The database helper held by the main activity; the project is written through it and the
     * assertions read stored rows back through it.
     */
    private DatabaseHelper helper;

    /**
     * Runs before each test, so every test opens the studio on the same freshly written project at
     * row 0.
     */
    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp();
        helper = main.appStatus;
        makeProject(helper);
    }

    /**
     * The shadow keeps the AudioRecord source statically, so clearing it keeps one test's
     * synthetic microphone from feeding a later test.
     */
    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Adds one sample from the sample chooser and one stored pattern from the pattern chooser. It
     * then checks that the slot, which starts with one entry, ends with three, both in the list
     * and in the database and in the order of adding, and that its length grows to the pattern's.
     */
    @Test
    public void entriesAddedFromTheChoosersAreSaved() throws Exception {
        // A second tone besides the project's, so the chooser lists it and the pick can be found
        // by name.
        TestSupport.importTone(helper, "second", 60, 22050);
        // a melodic instrument with one note, and a stored 2-bar pattern "tune" that plays it
        TestSupport.template(helper, TestSupport.instrument(helper, 2, "piano", 60), "tune", 2, 60);
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);

        // a sample picked in the sample chooser (select mode)
        editor.onAddSample(null);
        // The editor asks for a result; the test builds the chooser itself from that same intent,
        // so the chooser sees the extras the editor put in it.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        SampleChooserActivity samples = Robolectric.buildActivity(SampleChooserActivity.class, intent).setup().get();
        // The chooser fills its list asynchronously, so the test polls until three samples are
        // present; the row order is not relied on, hence the search by name.
        TestSupport.waitFor(() -> samples.filteredSamples != null && samples.filteredSamples.size() == 3);
        int row = 0;
        // Scans rows until the name matches; if "second" were absent, get would run past the end
        // and throw.
        while (!"second".equals(((Sample) samples.filteredSamples.get(row)).getName())) {
            row++;
        }
        // Clicking the row is what finishes the chooser with the picked sample, which returnResult
        // then asserts.
        shadowOf((ListView) samples.findViewById(R.id.samples_list)).performItemClick(row);
        returnResult(editor, intent, samples);

        // a stored pattern picked in the pattern chooser
        editor.onAddPattern(null);
        intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        PatternChooserActivity patterns = Robolectric.buildActivity(PatternChooserActivity.class, intent).setup().get();
        // Lays out the list rows so that the select buttons read from selectButtonPositions on the
        // next line have been created.
        shadowOf(patterns.patternList).populateItems();
        // Takes the first button the map yields; the assertion on "tune" below depends on this
        // being the stored pattern.
        patterns.onSelectPattern((View) patterns.selectButtonPositions.keySet().iterator().next());
        returnResult(editor, intent, patterns);

        // Three rows: the slot's original tone entry, then the two additions in the order made,
        // which is why index 1 must be the sample and index 2 the pattern.
        assertEquals(3, ((ListView) editor.findViewById(R.id.slotsamples_list)).getAdapter().getCount());
        // Reads the slot back from the database instead of using the editor's copy, so the checks
        // prove the entries were saved; the resolve calls load the entry list and each entry's
        // sample or pattern.
        Slot stored = helper.queryFirst(Slot.class, editor.slot.getUniqueId());
        stored.resolveSamples(helper);
        List<SampleInSlot> entries = stored.getSamplesInSlot();
        assertEquals(3, entries.size());
        entries.get(1).resolveSample(helper);
        assertEquals("second", entries.get(1).getSample().getName());
        entries.get(2).resolvePattern(helper);
        assertEquals("tune", entries.get(2).getPattern().getName());
        // the slot grows to the 2-bar pattern
        assertEquals(2f, stored.getBars(), 0);
    }

    /**
     * Lays out a pack folder with a tempo file and one loop, adds that loop twice through the file
     * chooser, and checks that the second add reuses the Sample row of the first instead of
     * importing the file again.
     */
    @Test
    public void mmjFileAddedTwiceIsImportedOnce() throws Exception {
        // A pack folder "House" under the chooser's root directory, holding a BPM.inf that gives
        // 120 BPM and one audio file named bass-1.ogg.
        File theme = new File(FileChooserActivity.soundpoolsDir, "House");
        theme.mkdirs();
        java.nio.file.Files.write(new File(theme, "BPM.inf").toPath(), "BPM=120\n".getBytes());
        TestSupport.copyAudio("tone.ogg", theme, "bass-1.ogg");
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);
        // Two identical passes through the chooser flow; only the first has to step into the pack
        // folder.
        for (int i = 0; i < 2; i++) {
            editor.onAddMmj(null);
            Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
            FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
            ListView list = files.getListView();
            // the pack folder; the second visit starts in it: "../" and the loop
            if (i == 0) {
                // On the first visit row 0 is the pack folder, and clicking it enters it.
                shadowOf(list).performItemClick(0);
            }
            shadowOf(list).populateItems();
            assertEquals(2, list.getCount());
            // Row 1 is the loop; the select button then finishes the chooser with it as the
            // result.
            shadowOf(list).performItemClick(1);
            files.findViewById(R.id.fdButtonSelect).performClick();
            returnResult(editor, intent, files);
        }
        // The slot's own tone at index 0, then one entry per add at 1 and 2.
        assertEquals(3, editor.samplesInSlot.size());
        SampleInSlot entry = (SampleInSlot) editor.samplesInSlot.get(2);
        assertEquals("bass-1", entry.getName());
        // Both added entries point at the same sample id, so the one file became one Sample.
        assertEquals(((SampleInSlot) editor.samplesInSlot.get(1)).getSample().getId(), entry.getSample().getId());
        // Only two Sample rows exist: the project's tone and the loop imported once.
        assertEquals(2, helper.query(Sample.class, "1=1").size());
        // decoded from the pack's file: 0.25 s of stereo
        SampleCache.INSTANCE.cacheSlot(entry);
        assertEquals(22050, SampleCache.INSTANCE.getSampleData(entry).length);
    }

    /**
     * Arms slot 0 in the studio, opens the editor on slot 1, and checks three things: the editor's
     * play button starts the edited slot together with the armed one, the mix is not silent, and a
     * second press stops the transport.
     */
    @Test
    public void playingTheSlotStartsItWithTheQueuedLoopedSlots() throws Exception {
        SoundBoardActivity board = TestSupport.openStudio(main, 0).get();
        List slots = ((Rack) board.currentPart.getRacksAsList().get(0)).getSlotsAsList();
        Slot looped = (Slot) slots.get(0);
        Slot edited = (Slot) slots.get(1);
        // Play mode first, so the tap on slot 0 arms it to wait for the transport, as the next
        // assertion shows.
        board.onClick(board.findViewById(R.id.button_music));
        board.onClick(looped.getButtonGo());
        assertTrue(board.engine.isWaitingToStart(looped));

        SlotEditActivity editor = openEditor(board, 1);
        editor.onPlaySlot(editor.playSlotButton);
        // Both slots end up queued together, which happens asynchronously, so the test polls.
        TestSupport.waitFor(() -> editor.audioEngine.isActivelyQueued(edited) && editor.audioEngine.isActivelyQueued(looped));
        // A nonzero loudest level shows the queued entries are rendered into the mix, not only
        // scheduled.
        assertTrue(TestSupport.loudestMix(editor.audioEngine, 1000) > 0);
        // The same button toggles: the second press stops the transport.
        editor.onPlaySlot(editor.playSlotButton);
        assertTrue(editor.audioEngine.isTransportStopped());
    }

    /**
     * Changes an entry's FX and loop settings through SampleInSlotEditActivity and checks the
     * render held by SampleCache after each change.
     */
    @Test
    public void sampleInSlotEditsChangeWhatTheEngineRenders() throws Exception {
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);
        SampleInSlot entry = (SampleInSlot) editor.samplesInSlot.get(0);
        SampleCache.INSTANCE.cacheSlot(entry);
        // The unprocessed render; later renders are compared with it by array reference and by
        // length.
        short[] plain = SampleCache.INSTANCE.getSampleData(entry);

        // FX mode: the bit crusher at 10 bits, fully mixed, saved
        Intent intent = clickRow(editor, 0, R.id.btn_edit_fx);
        SampleInSlotEditActivity fx = Robolectric.buildActivity(SampleInSlotEditActivity.class, intent).setup().get();
        fx.findViewById(R.id.bitCrusherEnabled_checkbox).performClick();
        drag(fx.findViewById(R.id.bitCrusherBitsBar), 60);
        drag(fx.findViewById(R.id.bitCrusherMixBar), 100);
        fx.findViewById(R.id.button_save).performClick();
        // Saving re-renders the cache entry asynchronously; the wait ends when the cache returns a
        // different array object than the plain one.
        TestSupport.waitFor(() -> SampleCache.INSTANCE.getSampleData(entry) != plain);
        // Hands the FX screen's result back, so the editor runs its result handling before the
        // stored row is checked.
        shadowOf(editor).receiveResult(intent, shadowOf(fx).getResultCode(), shadowOf(fx).getResultIntent());
        short[] crushed = SampleCache.INSTANCE.getSampleData(entry);
        // Bit crushing changes the values only, never the length.
        assertEquals(plain.length, crushed.length);
        // Keeping 10 of 16 bits drops the low 6, so every rendered value must be a multiple of 2^6
        // = 64; for example 1000 is not, while 960 is.
        for (short value : crushed) {
            assertEquals(0, value % 64);
        }
        assertTrue(helper.queryFirst(SampleInSlot.class, entry.getUniqueId()).isBitCrusherEnabled());

        // loop mode: double speed halves the render; cancel brings it back
        intent = clickRow(editor, 0, R.id.btn_edit_loop);
        SampleInSlotEditActivity loop = Robolectric.buildActivity(SampleInSlotEditActivity.class, intent).setup().get();
        InfiniteSlider speed = loop.findViewById(R.id.speedslider);
        // Calls the slider callbacks directly, first the value change and then the release, the
        // order a user's drag would produce.
        loop.onSliderValueChanged(speed, 200f, "200%");
        loop.onSliderReleased(speed);
        // At 200 % speed the render is half as long, compared with integer division of the plain
        // length.
        assertEquals(plain.length / 2, SampleCache.INSTANCE.getSampleData(entry).length);
        loop.findViewById(R.id.button_quantize_loopbars).performClick();
        // Option 5 of the quantize dialog must give 8 loop bars, as the next assertion states.
        checkAndConfirm(R.id.option5);
        assertEquals(8, entry.getQuantizeLoopBars());
        // Cancel must undo the unsaved loop changes: speed returns to 100 and the cache is
        // re-rendered to the plain length, again asynchronously, hence the final poll.
        loop.findViewById(R.id.button_cancel).performClick();
        shadowOf(editor).receiveResult(intent, shadowOf(loop).getResultCode(), shadowOf(loop).getResultIntent());
        assertEquals(100, entry.getSpeed());
        TestSupport.waitFor(() -> SampleCache.INSTANCE.getSampleData(entry).length == plain.length);
    }

    /**
     * Draws a volume stroke in AutomationActivity, then checks both the stored curve and the
     * volume factors the entry reports near each end of the bar.
     */
    @Test
    public void volumeAutomationIsSavedAndPlayed() throws Exception {
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);
        SampleInSlot entry = (SampleInSlot) editor.samplesInSlot.get(0);
        Intent intent = clickRow(editor, 0, R.id.button_automateVol);
        AutomationActivity automation = Robolectric.buildActivity(AutomationActivity.class, intent).setup().get();
        // a stroke from 50 % at the start up to 150 % at the end of the bar
        View curve = ((ViewGroup) automation.findViewById(R.id.automation_curve)).getChildAt(0);
        // Touch y counts from the top, so 0.75 of the height is low on the curve and 0.25 high;
        // the stroke runs from column 0 to the last pixel column.
        TestSupport.touch(curve, MotionEvent.ACTION_DOWN, 0, curve.getHeight() * 0.75f);
        TestSupport.touch(curve, MotionEvent.ACTION_MOVE, curve.getWidth() - 1, curve.getHeight() * 0.25f);
        TestSupport.touch(curve, MotionEvent.ACTION_UP, curve.getWidth() - 1, curve.getHeight() * 0.25f);
        automation.onSaveClicked(null);
        // The result goes back to the editor before the stored row is read, so its result handling
        // has run.
        shadowOf(editor).receiveResult(intent, shadowOf(automation).getResultCode(), shadowOf(automation).getResultIntent());

        SampleInSlot stored = helper.queryFirst(SampleInSlot.class, entry.getUniqueId());
        stored.resolveAutomationCurves(helper);
        assertTrue(stored.isVolumeAutomated());
        // The first automation curve holds percent values; index 0 is the bar's start and index
        // 127 its end, matching the stroke's 50 and 150.
        List values = ((AutomationCurve) stored.getAutomationCurves().get(0)).getValues();
        assertEquals(50, values.get(0));
        assertEquals(150, values.get(127));
        // what the engine reads per block while the entry plays
        entry.tick(0f);
        // Positions 0.01 and 0.99 sit near the two ends of the stroke, so the factors must match
        // its 50 % and 150 % ends within 0.05.
        assertEquals(0.5f, entry.getVolumeAt(0.01), 0.05f);
        assertEquals(1.5f, entry.getVolumeAt(0.99), 0.05f);
    }

    /**
     * Edits the part's delay from the mixer tab, its chorus, and slot 0's mixer overlay, then
     * checks the values in the stored Slot, SampleInSlot and FxSetting rows.
     */
    @Test
    public void mixerAndFxSettingsAreSaved() throws Exception {
        SoundBoardActivity board = TestSupport.openStudio(main, 0).get();
        Slot slot = (Slot) ((Rack) board.currentPart.getRacksAsList().get(0)).getSlotsAsList().get(0);
        // Tab 1 is the mixer, whose list is read from the current tab's view.
        board.getTabHost().setCurrentTab(1);
        ListView mixerRows = board.getTabHost().getCurrentView().findViewById(R.id.slot_list);
        shadowOf(mixerRows).populateItems();

        // FX1 of the slot's mixer row: the delay
        mixerRows.getChildAt(0).findViewById(R.id.buttonFX1).performLongClick();
        Intent intent = shadowOf(board).getNextStartedActivityForResult().intent;
        FxSettingActivity fx = Robolectric.buildActivity(FxSettingActivity.class, intent).setup().get();
        // The slider callbacks are called directly; 0.25 bars shows as "1/4".
        fx.onSliderValueChanged(fx.delayBarsSlider, 0.25f, "1/4");
        fx.onSliderValueChanged(fx.findViewById(R.id.predelaytimeslider), 12f, "12");
        fx.findViewById(R.id.pingpong_checkbox).performClick();
        drag(fx.findViewById(R.id.feedbackbar), 70);
        drag(fx.findViewById(R.id.fxLowCutbar), 10);
        drag(fx.findViewById(R.id.slotFXmixbar), 40);
        fx.onQuantize(fx.quantizeButton);
        // Option 1 of the quantize dialog must store a delay quantize of 32, checked below.
        checkAndConfirm(R.id.option1);
        fx.onSaveClicked(null);
        shadowOf(board).receiveResult(intent, shadowOf(fx).getResultCode(), shadowOf(fx).getResultIntent());

        // the chorus of the part (position 5)
        shadowOf(mixerRows).populateItems();
        mixerRows.getChildAt(0).findViewById(R.id.buttonChorus).performLongClick();
        intent = shadowOf(board).getNextStartedActivityForResult().intent;
        ChorusSettingActivity chorus = Robolectric.buildActivity(ChorusSettingActivity.class, intent).setup().get();
        drag(chorus.findViewById(R.id.chorus_delay_bar), 50);
        drag(chorus.findViewById(R.id.chorus_stereo_bar), 80);
        chorus.onSaveClicked(null);
        shadowOf(board).receiveResult(intent, shadowOf(chorus).getResultCode(), shadowOf(chorus).getResultIntent());

        // the slot mixer overlay, from the slot's menu
        ContextMenuBuilder menu = new ContextMenuBuilder(board);
        board.onCreateContextMenu(menu, slot.getButtonGo(), null);
        // Item 88 of the slot menu starts the slot mixer overlay for a result.
        board.onContextItemSelected(menu.findItem(88));
        intent = shadowOf(board).getNextStartedActivityForResult().intent;
        SlotMixerActivity mixer = Robolectric.buildActivity(SlotMixerActivity.class, intent).setup().get();
        drag(mixer.findViewById(R.id.volumebar), 50);
        drag(mixer.findViewById(R.id.balancebar), 150);
        drag(mixer.findViewById(R.id.reverbsendbar), 30);
        // The sis1 controls belong to the slot's first entry; they are checked below as that
        // entry's volume and mute.
        drag(mixer.findViewById(R.id.sis1volumebar), 60);
        mixer.findViewById(R.id.sis1btn_mute).performClick();
        mixer.findViewById(R.id.buttonFX1).performClick();
        // Back closes the overlay; its result is still handed to the board so the board's result
        // handling runs.
        mixer.onBackPressed();
        shadowOf(board).receiveResult(intent, shadowOf(mixer).getResultCode(), shadowOf(mixer).getResultIntent());

        Slot storedSlot = helper.queryFirst(Slot.class, slot.getUniqueId());
        // Expected mappings: volume bar 50 gives 0.5, balance bar 150 gives 0.5, FX mix bar 40
        // gives an FX send of 0.4 and reverb bar 30 gives 0.3.
        assertEquals(0.5f, storedSlot.getVolume(), 0.01f);
        assertEquals(0.5f, storedSlot.getBalance(), 0.01f);
        assertEquals(0.4f, storedSlot.getFxSend(), 0.01f);
        assertEquals(0.3f, storedSlot.getReverbSend(), 0.01f);
        assertEquals(0, storedSlot.getFxChannel());
        SampleInSlot storedEntry = helper.queryFirst(SampleInSlot.class, ((SampleInSlot) slot.getSamplesInSlot().get(0)).getUniqueId());
        assertEquals(0.6f, storedEntry.getVolume(), 0.01f);
        assertTrue(storedEntry.isMuted());

        Part part = helper.queryFirst(Part.class, board.currentPart.getUniqueId());
        EffectSettings delay = null;
        EffectSettings chorusSettings = null;
        // Picks the delay at position 1 and the chorus at position 5 among the part's FX settings;
        // EffectSettings reads the typed values out of each row.
        for (FxSetting setting : (List<FxSetting>) helper.queryRelated(part, "R_part_fxSetting", FxSetting.class)) {
            if (setting.getPos() == 1) {
                delay = new EffectSettings(setting);
            } else if (setting.getPos() == 5) {
                chorusSettings = new EffectSettings(setting);
            }
        }
        assertEquals(0.25f, delay.delay, 0);
        assertEquals(32, delay.delayQuantize);
        // The predelay slider was set to 12 and must be stored as 120.
        assertEquals(120f, delay.predelay, 0);
        assertTrue(delay.pingPong);
        assertEquals(0.7f, delay.feedback, 0.01f);
        assertEquals(0.1f, delay.lowCut, 0.01f);
        // Chorus delay bar 50 must give 0.07, and stereo bar 80 must give 0.8.
        assertEquals(0.07f, chorusSettings.flangerDelay, 0.001f);
        assertEquals(0.8f, chorusSettings.flangerStereo, 0.01f);
        // the engine builds its chorus from the part that the cache plays, every block
        assertEquals("0.07", SampleCache.INSTANCE.getActivePart().getFxSettingForChannel(5).getAdditionalProps().get("flchdelay"));
    }

    /**
     * Feeds the recorder a synthetic tone and records through the mic button until the recorder
     * stops itself. It then names the take and checks the new entry, the name of its Recording and
     * the recorded PCM.
     */
    @Test
    public void voiceRecordingIsAddedToTheSlot() throws Exception {
        // Each read fills the buffer with a 330 Hz sine at amplitude 8000 as little-endian 16-bit
        // values at 44100 a second; frame keeps the phase continuous across reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The bound i + 1 < size leaves a trailing odd byte unwritten rather than writing
                // half a value.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 330 * frame++ / 44100));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);
        editor.onMicClicked(editor.micButton);
        // The mic button first shows a dialog; its positive button starts the recording.
        confirm(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // the slot's bar at 120 BPM plus a sixteenth: 2.125 s, then the recorder stops itself
        TestSupport.waitFor(() -> editor.voiceRecorder == null);
        // Once recording has stopped, the latest dialog is the save dialog with its name field.
        AlertDialog save = latestDialog();
        ((EditText) save.findViewById(R.id.name_edit)).setText("hello");
        confirm(save, DialogInterface.BUTTON_POSITIVE);
        // The save runs behind the loading dialog; waiting for it to close means the entry has
        // been added.
        TestSupport.waitFor(() -> !editor.loadingDialog.isShowing());

        SampleInSlot entry = (SampleInSlot) editor.samplesInSlot.get(1);
        assertEquals(2, ((ListView) editor.findViewById(R.id.slotsamples_list)).getAdapter().getCount());
        assertNotNull(helper.queryFirst(SampleInSlot.class, entry.getUniqueId()));
        Sample sample = helper.queryFirst(Sample.class, entry.getSample().getUniqueId());
        sample.loadRecording(helper);
        // The recording's source file name is the typed name with the prefix VRCSIS~.
        assertEquals("VRCSIS~hello", sample.getRecording().getSourceFileName());
        short[] pcm = sample.getPCMData();
        // 2.125 s at 44100 a second is 93712.5 values, so the length must be within 2 of 93712.
        assertEquals(93712, pcm.length, 2);
        int peak = 0;
        for (short value : pcm) {
            peak = Math.max(peak, Math.abs(value));
        }
        // The peak must exceed 12000, above the source's amplitude of 8000, so the recording path
        // has to raise the level.
        assertTrue("peak " + peak, peak > 12000);
    }

    /**
     * Edits title, author and licence of the first entry's recording and checks the stored row. It
     * then marks the sample uploaded and checks that a reopened editor hides save and disables the
     * title.
     */
    @Test
    public void recordingMetadataIsSavedAndReadOnlyOnceUploaded() throws Exception {
        SlotEditActivity editor = openEditor(TestSupport.openStudio(main, 0).get(), 0);
        RecordingEditActivity recordingEditor = openRecordingEditor(editor);
        ((EditText) recordingEditor.findViewById(R.id.title_edit)).setText("Tone");
        ((EditText) recordingEditor.findViewById(R.id.author_edit)).setText("me");
        recordingEditor.findViewById(R.id.licenseOptionCommonsBy).performClick();
        recordingEditor.findViewById(R.id.button_save).performClick();
        // The editor works on AppSession's current recording, so that object's id finds the stored
        // row.
        Recording stored = helper.queryFirst(Recording.class, AppSession.getInstance().recording.getUniqueId());
        assertEquals("Tone", stored.getTitle());
        assertEquals("me", stored.getAuthor());
        assertEquals(2, stored.getLicenseType());
        assertFalse(stored.isCopyrightProtected());

        // an uploaded sample makes its recording read-only
        Sample sample = AppSession.getInstance().sample;
        // The upload status is saved directly through a unit of work, so the editor opened next is
        // built against it.
        sample.setUploadStatus(1);
        UnitOfWork uow = new UnitOfWork(helper);
        uow.markChanged(sample);
        uow.save();
        recordingEditor = openRecordingEditor(editor);
        assertEquals(View.GONE, recordingEditor.findViewById(R.id.button_save).getVisibility());
        assertFalse(recordingEditor.findViewById(R.id.title_edit).isEnabled());
    }

    /** The entry menu's "edit sample", then the sample editor's recording button. */
    private static RecordingEditActivity openRecordingEditor(SlotEditActivity editor) {
        // Rows must be laid out before row 0's view can be passed as the context menu's target.
        ListView list = editor.findViewById(R.id.slotsamples_list);
        shadowOf(list).populateItems();
        ContextMenuBuilder menu = new ContextMenuBuilder(editor);
        editor.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
        // Item 5 of the entry menu starts SampleEditActivity for a result.
        editor.onContextItemSelected(menu.findItem(5));
        SampleEditActivity sampleEditor = Robolectric.buildActivity(SampleEditActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        // Drains pending main-looper work so the sample editor has finished loading before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        sampleEditor.findViewById(R.id.button_edit_recording).performClick();
        // The recording editor is started without a result request, hence getNextStartedActivity.
        return Robolectric.buildActivity(RecordingEditActivity.class, shadowOf(sampleEditor).getNextStartedActivity()).setup().get();
    }

    /** The slot's long-press menu in the studio, item "edit samples". */
    static SlotEditActivity openEditor(SoundBoardActivity board, int slotPos) throws Exception {
        // The slot at slotPos in the first rack of the studio's current part.
        Slot slot = (Slot) ((Rack) board.currentPart.getRacksAsList().get(0)).getSlotsAsList().get(slotPos);
        ContextMenuBuilder menu = new ContextMenuBuilder(board);
        board.onCreateContextMenu(menu, slot.getButtonGo(), null);
        // Guards that item 2 is still the "edit samples" entry before selecting it.
        assertEquals(board.getString(R.string.edit_sampleinslot), menu.findItem(2).getTitle().toString());
        board.onContextItemSelected(menu.findItem(2));
        Intent intent = shadowOf(board).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SlotEditActivity.class, intent).setup().get();
    }

    /** Hands a chooser's result back to the slot editor and waits for the entry to be prepared. */
    private static void returnResult(SlotEditActivity editor, Intent intent, Activity chooser) throws Exception {
        // The chooser must already be finishing, which shows it ended itself with its result.
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The editor shows a loading dialog while it prepares the new entry; the wait ends once it
        // closes.
        TestSupport.waitFor(() -> !editor.loadingDialog.isShowing());
    }

    /** Clicks a button of an entry row and returns the screen it asks for. */
    private static Intent clickRow(SlotEditActivity editor, int row, int button) {
        ListView list = editor.findViewById(R.id.slotsamples_list);
        // Rows exist only after populateItems, so without it getChildAt(row) would return null.
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(button).performClick();
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** A user's drag of a seek bar: the progress, then the change and release callbacks. */
    static void drag(SeekBar bar, int progress) {
        // Progress set from code reaches the listener only as a non-user change, so the listener
        // is also called with fromUser true, then with the release that the screens react to.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Robolectric tracks the most recently shown dialog; it is cast because every caller expects
     * an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the button, then drains the main looper so work posted by the click runs before the
     * caller continues.
     */
    private static void confirm(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks an option of the quantize dialog and confirms it. */
    private static void checkAndConfirm(int option) {
        AlertDialog dialog = latestDialog();
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        confirm(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Project "demo", part "intro" at 120 BPM, a rack with two looped 1-bar slots holding a 2 s tone. */
    private static void makeProject(DatabaseHelper helper) throws Exception {
        // One sample, imported once and shared by both slots' entries.
        Sample sample = TestSupport.importTone(helper, "tone", 60, 88200);
        UnitOfWork uow = new UnitOfWork(helper);
        Rack rack = TestSupport.rack(uow, TestSupport.part(uow, TestSupport.project(uow, "demo")));
        // Slot 0 is named "tone" and slot 1 "loop"; both loop, and each gets one entry of the
        // shared sample.
        for (int pos = 0; pos < 2; pos++) {
            Slot slot = TestSupport.slot(uow, rack, pos == 0 ? "tone" : "loop", pos);
            slot.setLooped(true);
            TestSupport.entry(uow, slot, sample);
        }
        // A single save writes project, part, rack, slots and entries together and must succeed.
        assertTrue(uow.save());
    }
}
