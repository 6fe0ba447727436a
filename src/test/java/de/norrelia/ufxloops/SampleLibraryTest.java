/*
 * Drives the sample-library screens of the app end to end under Robolectric: listing, search and
 * filters, preview in the playback engine, file import and microphone recording, trimming and the
 * save variants, deletion, categories, and the live-recordings browser. Each test starts the app
 * through TestSupport, and setUp loads the factory click sample and prepares an import folder on
 * external storage. The helpers at the bottom move between screens: follow builds whichever
 * activity the current one started and stores its controller in a shared static map, and back uses
 * that map to destroy the top screen and resume the one below. Dialogs are always read as the
 * latest AlertDialog shown. Work done off the main thread is awaited with settle, which runs the
 * main looper in short polls until a condition holds.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.ufxmedia.ufxloops.R;

/**
 * The sample library, from the start: Library -> SampleChooserActivity, New or a row ->
 * SampleEditActivity, Import -> FileChooserActivity, Categories -> CategoryChooserActivity;
 * Recordings -> FileChooserActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleLibraryTest {

    /**
     * Unique id of the factory click sample. It is also the base name of the zip copied in setUp,
     * and trimAndSaveAsCopyAndOverwritten looks the sample up by this id to check that its origin
     * stays 4.
     */
    private static final String CLICK = "c4b5497a-b86b-4c3b-822c-e9554bc8eb78";
    /**
     * One 480 by 200 bitmap canvas, shared by every panel draw and returned by the fake
     * SurfaceHolder in editor(). Its 480 px width is what the drag arithmetic in the trim test
     * relies on: 2 s spread over 480 px.
     */
    private static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
    /**
     * Maps each activity built by follow to its controller, so that back can pause, stop and
     * destroy the top one and restart the one below. It is static so the static helpers can share
     * it, and tearDown clears it so no test reaches the activities of an earlier one. Activities
     * built directly with Robolectric.buildActivity are never put in it.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /**
     * JUnit rule from TestSupport, applied around every test.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * The app's main screen, started fresh in setUp; appStatus on it is the store that every query
     * below reads.
     */
    private MainActivity main;
    /**
     * Import folder "in" on external storage, where wav() writes its files and copyAudio places
     * the MP3 and Ogg fixtures.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // TestSupport starts the app and returns its MainActivity before the factory sample is
        // loaded into its store.
        main = TestSupport.startApp();
        // the factory click sample, which the editor needs
        File factory = Files.createTempDirectory("factory").toFile();
        // The zip is named after the sample's id, because importSampleFromZip receives the folder
        // and the id separately.
        Files.copy(new File("stubs/server/data/items/sample/" + CLICK + ".zip").toPath(), new File(factory, CLICK + ".zip").toPath());
        // Stores the factory sample in main's store. It makes the library hold one more sample
        // than each test creates, which is why the first test counts five.
        ProjectExporter.importSampleFromZip(factory.getPath(), CLICK, main.appStatus);
        dir = new File(Environment.getExternalStorageDirectory(), "in");
        // The mkdirs result is ignored because the folder may already exist; only its presence
        // matters.
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Drops the controllers of this test's activities so the map starts empty in the next
        // test.
        CONTROLLERS.clear();
        // Removes the fake microphone installed by recordingImportedWithItsMetadata so later tests
        // do not read from it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void listSearchFilterPreviewAndSelect() throws Exception {
        // Collects all the objects and links below, and nothing is stored until work.save() runs.
        UnitOfWork work = new UnitOfWork(main.appStatus);
        // Four samples of types 0 to 3. Together with the factory click the library lists five.
        Sample kick = sample(work, "kick hard", 0);
        kick.setNoteKey(36);
        Sample pad = sample(work, "pad warm", 1);
        Sample loop = sample(work, "funk loop", 2);
        Sample laser = sample(work, "laser zap", 3);
        // Linking pad to a category named "ambient" lets a search for "ambient" find pad through
        // its category, not through its own name.
        Category ambient = new Category("ambient", 0);
        work.markChanged(ambient);
        work.addLink(new RelationLink(pad, ambient, "R_sample_category"));
        // A slot entry linked to loop makes loop a sample used by a project slot, which the
        // hide-project-samples box hides further on.
        SampleInSlot slotEntry = new SampleInSlot();
        work.markChanged(slotEntry);
        work.addLink(new RelationLink(slotEntry, loop, "R_sampleInSlot_sample"));
        // A sample note linked to laser makes laser an instrument sample, which the
        // hide-instrument-samples box hides.
        SampleNote note = new SampleNote();
        work.markChanged(note);
        work.addLink(new RelationLink(note, laser, "R_sampleNote_sample"));
        // save returns true only if every marked object and link was written.
        assertTrue(work.save());
        // a second long, so that the preview is still playing when its button is pressed again
        short[] hit = new short[44100];
        // Square wave alternating +1000 and -1000 each frame. 44100 frames at the 44100 Hz rate
        // set in sample() gives one second of audio.
        for (int i = 0; i < hit.length; i++) {
            hit[i] = (short) (i % 2 == 0 ? 1000 : -1000);
        }
        SampleFiles.savePcm(kick, hit, false);

        SampleChooserActivity library = library();
        // filteredSamples is already set, because library() waits for it. Here it holds all five
        // samples before any search.
        assertEquals(5, library.filteredSamples.size());
        ListView list = library.findViewById(R.id.samples_list);
        assertEquals("[pad warm]", search(library, "warm"));
        assertEquals("[pad warm]", search(library, "ambient"));
        // Words are matched independently of their order: "loop funk" finds "funk loop".
        assertEquals("[funk loop]", search(library, "loop funk"));
        // "1" only in the drum note's name, Kick 1
        assertEquals("[kick hard]", search(library, "kick 1"));
        // the row's quick button of an effect carries its keyword
        search(library, "zap");
        // Row 0 is laser zap, the only match for "zap".
        Button quick = (Button) list.getChildAt(0).findViewById(R.id.q1);
        assertEquals("laser", quick.getText().toString());
        // Clicking the keyword button searches by that keyword, which again narrows the list to
        // laser zap alone.
        quick.performClick();
        assertEquals("[laser zap]", names(library));
        // An empty search restores the full list before the type filters are tried.
        search(library, "");

        // type filter: the spinner, or the Filter screen with its counts
        ((android.widget.Spinner) library.findViewById(R.id.samplefiltertype_spinner)).setSelection(2);
        // The spinner's selection listener runs only when the main looper is idled. Position 2
        // leaves only pad, the one type-1 sample.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pad warm]", names(library));
        library.findViewById(R.id.button_filter).performClick();
        // The Filter button starts SampleFilterActivity, which follow builds and pauses the
        // library under it.
        SampleFilterActivity filter = follow(library, SampleFilterActivity.class);
        // the screen is rebuilt (a rotation) and still counts the library's samples
        ActivityController<?> filterScreen = CONTROLLERS.remove(filter);
        filter = (SampleFilterActivity) filterScreen.recreate().get();
        CONTROLLERS.put(filter, filterScreen);
        RadioButton effects = filter.findViewById(R.id.typeOptionEffect);
        // The option labels carry counts: All shows (5) and Effects shows (1), because laser zap
        // is the only type-3 sample.
        assertTrue(((RadioButton) filter.findViewById(R.id.typeOptionAll)).getText().toString().endsWith("(5)"));
        assertTrue(effects.getText().toString().endsWith("(1)"));
        effects.performClick();
        // Back applies the chosen type: the list shrinks to laser zap, and the spinner moves to
        // position 4 to match.
        back(filter, library);
        assertEquals("[laser zap]", names(library));
        assertEquals(4, ((android.widget.Spinner) library.findViewById(R.id.samplefiltertype_spinner)).getSelectedItemPosition());
        library.onBackPressed();
        ((android.widget.Spinner) library.findViewById(R.id.samplefiltertype_spinner)).setSelection(0);
        // Spinner position 0 shows every type again, so only the two hide boxes narrow the list
        // next.
        shadowOf(Looper.getMainLooper()).idle();

        // hide the samples of slots and of instruments
        ((CheckBox) library.findViewById(R.id.hideprojectsamples_checkbox)).setChecked(true);
        ((CheckBox) library.findViewById(R.id.hideinstrumentsamples_checkbox)).setChecked(true);
        assertFalse(names(library).contains("funk loop"));
        assertFalse(names(library).contains("laser zap"));
        // Three left: kick hard, pad warm and the factory click.
        assertEquals(3, library.filteredSamples.size());
        // the download-button refresher leaves the list alone
        Object shown = list.getAdapter();
        // Gives the periodic refresher 300 ms to run, then idles so its posted work executes. The
        // identity check that follows shows the adapter was not replaced.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown == list.getAdapter());

        // preview: the row's play button queues the sample in the engine, a second press stops it
        search(library, "kick");
        // After searching "kick", row 0 holds kick hard, whose PCM was saved above.
        View play = list.getChildAt(0).findViewById(R.id.button_play_sample);
        library.onPlaySample(play);
        // The session engine at 120 bpm. Either queue state is accepted, because the check may run
        // before or after playback has started.
        SlotQueue engine = AppSession.getInstance().obtainEngine(120.0);
        assertTrue(engine.isWaitingToStart(library.playingSample) || engine.isActivelyQueued(library.playingSample));
        // A second press on the same row stops the preview and clears playingSample.
        library.onPlaySample(play);
        assertNull(library.playingSample);

        // a row opens the editor on that sample (browse mode)
        list.performItemClick(list.getChildAt(0), 0, 0);
        // editor() also gives the waveform panel a surface, which the editor needs before it can
        // draw.
        SampleEditActivity editor = editor(library);
        assertEquals("kick hard", editor.nameEdit.getText().toString());

        // select mode, as an instrument's note opens it (melodic only): the sample goes back
        Intent select = new Intent(main, SampleChooserActivity.class).putExtra("SelectionMode", 1).putExtra("typeFilter", 1);
        SampleChooserActivity chooser = Robolectric.buildActivity(SampleChooserActivity.class, select).setup().get();
        // The sample list is filled after setup completes, so settle polls until filteredSamples
        // exists.
        settle(() -> chooser.filteredSamples != null);
        assertEquals("[pad warm]", search(chooser, ""));
        // The select button of pad's row finishes the chooser with a result.
        chooser.onSelectSample(((ListView) chooser.findViewById(R.id.samples_list)).getChildAt(0).findViewById(R.id.button_select_sample));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result carries the chosen sample's unique id under "sampleUniqueId", the same id the
        // sample was saved with.
        assertEquals(pad.getUniqueId(), shadowOf(chooser).getResultIntent().getStringExtra("sampleUniqueId"));
    }

    @Test
    public void importWavMp3AndOggIntoSavedSamples() throws Exception {
        SampleChooserActivity library = library();
        SampleEditActivity editor = newSample(library);
        // 22050 frames at 44100 Hz is half a second of mono audio.
        File wav = wav("tone.wav", 44100, 22050);

        // a loop at 100 bpm, 2 bars: type and tempo on the waveform tab, name, tags, key on the other
        editor.sampleTypeSpinner.setSelection(2);
        editor.bpmSlider.setCurrentValue(100f);
        // Empty start and end fields import the whole file, so all 22050 frames arrive in the
        // editor.
        importFile(editor, wav, "", "");
        assertEquals(22050, editor.sample.getCachedOriginalPCMData().length);
        // Sets the bars slider to 2 by calling the editor's slider callback directly, with the
        // value and its label.
        editor.onSliderValueChanged(editor.barsSlider, 2f, "2");
        // Tab 1 holds name, tags and note key, while tab 0 holds the waveform, type and tempo.
        editor.tabHost.setCurrentTab(1);
        ((EditText) editor.findViewById(R.id.sampletags_edit)).setText("sine test");
        // Note position 48 is saved as key 60, as the assertion below shows.
        editor.noteSpinner.setSelection(48);
        save(editor, "tone wav");
        assertEquals("tone wav has been saved.", shadowOf(dialog()).getMessage().toString());
        Sample saved = (Sample) main.appStatus.queryFirst(Sample.class, editor.sample.getUniqueId());
        // The tags text is stored as the sample's description.
        assertEquals("sine test", saved.getDescription());
        assertEquals(2, saved.getType());
        assertEquals(100.0, saved.getBpm(), 0);
        assertEquals(2f, saved.getDefaultBars(), 0);
        assertEquals(60, saved.getNoteKey());
        assertEquals(22050, saved.getPCMData().length);

        // MP3 and Ogg; the stereo Ogg mixed to mono (the dialog's default)
        // (0.5 s mono at 22.05 kHz, decoded whole MPEG frames; 0.25 s stereo at 44.1 kHz)
        int[][] expected = {{22050, 12671}, {44100, 11025}};
        String[] names = {"tone.mp3", "tone.ogg"};
        for (int i = 0; i < 2; i++) {
            // copyAudio places the named fixture in the import folder under the same name.
            File file = TestSupport.copyAudio(names[i], dir, names[i]);
            editor.tabHost.setCurrentTab(0);
            importFile(editor, file, "", "");
            save(editor, names[i]);
            saved = (Sample) main.appStatus.queryFirst(Sample.class, editor.sample.getUniqueId());
            // Each save took the file's name as the sample name, because save() types it into the
            // name field.
            assertEquals(names[i], saved.getName());
            assertEquals(expected[i][0], saved.getRate());
            assertEquals(1, saved.getNumChannels());
            assertEquals(expected[i][1], saved.getPCMData().length);
        }

        // 31 s: over the 30 s limit, imported in chunks
        File longWav = wav("long.wav", 11025, 31 * 11025);
        editor.tabHost.setCurrentTab(0);
        // Start 0 and end 30 ask for the first 30 s. The options dialog shows its range warning
        // because the file is longer.
        AlertDialog options = importFile(editor, longWav, "0", "30");
        assertEquals(View.VISIBLE, options.findViewById(R.id.warningRange).getVisibility());
        // 30 × 11025 = 330750 frames are loaded, and the last second is left for the next chunk.
        assertEquals(30 * 11025, editor.sample.getCachedOriginalPCMData().length);
        save(editor, "long part 1");
        editor.tabHost.setCurrentTab(0);
        // Pressing Import again offers the rest of the file instead of opening the file chooser.
        editor.onImport(editor.findViewById(R.id.button_importfile));
        assertEquals(editor.getString(R.string.import_next_chunk), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> editor.progressDialog == null);
        // The remaining second, 11025 frames, replaces the editor's data.
        assertEquals(11025, editor.sample.getCachedOriginalPCMData().length);
        // Five: the factory click plus the four saved imports, so each save here stored a separate
        // sample.
        assertEquals(5, main.appStatus.query(Sample.class, null).size());
    }

    @Test
    public void recordingImportedWithItsMetadata() throws Exception {
        // the microphone: a 440 Hz tone, about in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Frame counter kept across reads, so the sine continues without a phase jump from one
            // buffer to the next.
            private int frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 44100 Hz, 16-bit mono is 88200 bytes per second, about 88 bytes per ms. A
                    // read of 8820 bytes therefore sleeps 100 ms.
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes.
                    return 0;
                }
                // Writes 16-bit little-endian samples, low byte first. The i + 1 bound leaves out
                // a trailing odd byte.
                for (int i = offset; i + 1 < offset + size; i += 2, frame++) {
                    // Amplitude 12000, which the peak check further on tests against 8000.
                    short value = (short) (12000 * Math.sin(2 * Math.PI * 440 * frame / 44100));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        SampleChooserActivity library = library();
        SampleEditActivity editor = newSample(library);
        // The button shows its selected state while recording.
        editor.recordButton.performClick();
        assertTrue(editor.recordButton.isSelected());
        // About 300 ms of tone, roughly 13000 frames, is recorded before the second press stops
        // it.
        Thread.sleep(300);
        editor.recordButton.performClick();
        // Stopping hands the data over in the background, so the test waits for the PCM and for
        // the progress dialog to close.
        settle(() -> editor.sample.getCachedOriginalPCMData() != null && editor.progressDialog == null);
        short[] pcm = editor.sample.getCachedOriginalPCMData();
        int peak = 0;
        for (short value : pcm) {
            peak = Math.max(peak, Math.abs(value));
        }
        // The peak must be well above silence and below the source's amplitude of 12000.
        assertTrue(peak > 8000);
        save(editor, "hum");
        // Saving a recorded sample also stores a Recording linked to it through
        // "R_sample_recording".
        assertNotNull(main.appStatus.queryFirstRelated(editor.sample, "R_sample_recording", Recording.class));

        // the recording's metadata
        editor.tabHost.setCurrentTab(0);
        editor.editRecordingButton.performClick();
        // The edit-recording button starts RecordingEditActivity for that recording.
        RecordingEditActivity meta = follow(editor, RecordingEditActivity.class);
        ((EditText) meta.findViewById(R.id.author_edit)).setText("Ann");
        ((EditText) meta.findViewById(R.id.organization_edit)).setText("Home");
        // The author is written to the stored Recording, so a fresh query returns "Ann".
        meta.onSave(null);
        assertEquals("Ann", ((Recording) main.appStatus.queryFirstRelated(editor.sample, "R_sample_recording", Recording.class)).getAuthor());
        back(meta, editor);

        // shared with the community: OK uploads it
        editor.onShare(null);
        // OK in the share dialog asks for the upload.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flag is a one-element array so the lambda can set it. OR-ing keeps it true once an
        // upload service was seen, since each call returns the next started service and moves on.
        boolean[] upload = {false};
        settle(() -> {
            Intent service = shadowOf(main.getApplication()).getNextStartedService();
            upload[0] |= service != null && service.getBooleanExtra("upload", false);
            return upload[0];
        });
        assertTrue(upload[0]);
        // After sharing, the stored sample has upload status 1.
        assertEquals(1, ((Sample) main.appStatus.queryFirst(Sample.class, editor.sample.getUniqueId())).getUploadStatus());

        // recording over existing data asks first: No keeps it, Yes records
        editor.recordButton.performClick();
        // Existing data makes the record button ask first. No leaves the data and does not start
        // recording.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.recordButton.isSelected());
        editor.recordButton.performClick();
        // Yes starts recording over the existing data.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.recordButton.isSelected());
        // Tears the editor down while it is still recording. It was built by follow, so its
        // controller is in the map.
        CONTROLLERS.get(editor).pause().stop().destroy();
    }

    @Test
    public void trimAndSaveAsCopyAndOverwritten() throws Exception {
        SampleChooserActivity library = library();
        SampleEditActivity editor = newSample(library);
        // 88200 frames at 44100 Hz is two seconds.
        File wav = wav("two.wav", 44100, 88200);
        editor.sampleTypeSpinner.setSelection(2);
        importFile(editor, wav, "", "");
        save(editor, "two seconds");
        editor.tabHost.setCurrentTab(0);
        SamplePanel panel = editor.samplePanel;

        // the start handle dragged 48 px to the right; zooming out and in keeps it on the same audio
        panel.draw(CANVAS);
        // Touching at x 5 grabs the start handle at the left edge. Moving to x 53 drags it 48 px.
        TestSupport.touch(panel, MotionEvent.ACTION_DOWN, 5, 140);
        TestSupport.touch(panel, MotionEvent.ACTION_MOVE, 53, 140);
        panel.draw(CANVAS);
        TestSupport.touch(panel, MotionEvent.ACTION_UP, 53, 140);
        int start = panel.getRealStartMarkerPos();
        // With 2 s across the 480 px canvas, 48 px is 88200 × 48 / 480 = 8820 frames, within 200.
        assertEquals(88200 * 48 / 480, start, 200);
        editor.findViewById(R.id.buttonZoomOut).performClick();
        editor.findViewById(R.id.buttonZoomIn).performClick();
        // Zooming out and back in must give exactly the same frame position, not just the same
        // pixel.
        assertEquals(start, panel.getRealStartMarkerPos());

        // a quarter bar at 120 bpm from there: the quantize dialogs (bpm in tens, bars in quarters), Select
        editor.findViewById(R.id.button_quantize_bpm).performClick();
        ((RadioButton) dialog().findViewById(R.id.option2)).setChecked(true);
        // Option 2 of the bpm dialog sets steps of 10, and option 7 of the bars dialog sets
        // quarter steps.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.button_quantize_bars).performClick();
        ((RadioButton) dialog().findViewById(R.id.option7)).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, editor.bpmSlider.getQuantize());
        assertEquals(4, editor.barsSlider.getQuantize());
        // A quarter bar at 120 bpm is 0.5 s, or 22050 frames at 44100 Hz, assuming four beats to
        // the bar.
        editor.barsSlider.setCurrentValue(0.25f);
        editor.bpmSlider.setCurrentValue(120f);
        // Select places the end marker one quarter bar after the start marker.
        editor.findViewById(R.id.button_select).performClick();
        assertEquals(22050, panel.getRealEndMarkerPos() - start, 200);

        // play with loop and click track
        ((CheckBox) editor.findViewById(R.id.samplepcmlooped_checkbox)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.samplepcmclick_checkbox)).setChecked(true);
        // Looped playback with the click track queues the edited sample in the shared engine, and
        // a second press stops it.
        editor.playButton.performClick();
        SlotQueue engine = AppSession.getInstance().obtainEngine(120.0);
        assertTrue(engine.isWaitingToStart(editor.sample) || engine.isActivelyQueued(editor.sample));
        editor.playButton.performClick();

        // saved as a copy: a new sample of the trimmed part; the original keeps its 2 s
        editor.tabHost.setCurrentTab(1);
        editor.nameEdit.setText("quarter");
        editor.onSave(null);
        // For a sample that is already stored, the neutral button saves a copy. The editor then
        // works on the new sample.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(() -> editor.progressDialog == null);
        Sample copy = (Sample) main.appStatus.queryFirst(Sample.class, editor.sample.getUniqueId());
        assertEquals("quarter", copy.getName());
        // The copy holds only the selected quarter bar, while the original keeps all 88200 frames.
        assertEquals(22050, copy.getPCMData().length, 200);
        Sample original = (Sample) main.appStatus.query(Sample.class, "name = 'two seconds'").get(0);
        assertEquals(88200, original.getPCMData().length);

        // the next quarter bar, saved over the copy
        editor.tabHost.setCurrentTab(0);
        // Next moves the selection on by one quarter bar. The positive button then overwrites the
        // copy now in the editor.
        editor.findViewById(R.id.buttonNext).performClick();
        editor.onSave(null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> editor.progressDialog == null);
        copy = (Sample) main.appStatus.queryFirst(Sample.class, editor.sample.getUniqueId());
        assertEquals(panel.getRealStartMarkerPos(), copy.getRealStartMarkerPos());
        // Moved by about one selection length, 22050 frames.
        assertTrue(copy.getRealStartMarkerPos() > start + 22000);
        // Three samples: the factory click, the two-second original and the overwritten copy.
        assertEquals(3, main.appStatus.query(Sample.class, null).size());

        // melodic, cut into quarter bars at 240 bpm: saved as many samples, one per note key
        editor.tabHost.setCurrentTab(0);
        // Melodic at 240 bpm makes a quarter bar 0.25 s long. Previous steps the selection back
        // toward the start of the audio.
        editor.sampleTypeSpinner.setSelection(1);
        editor.bpmSlider.setCurrentValue(240f);
        for (int i = 0; i < 4; i++) {
            editor.findViewById(R.id.buttonPrevious).performClick();
        }
        editor.findViewById(R.id.button_select).performClick();
        editor.tabHost.setCurrentTab(1);
        editor.noteSpinner.setSelection(48);
        editor.onSave(null);
        // Saving a melodic selection as a copy asks whether to cut it into many samples. The
        // positive button confirms.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(editor.getString(R.string.save_multiple_samples_message)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> editor.progressDialog == null);
        List<Integer> keys = new ArrayList<>();
        for (Object slice : main.appStatus.query(Sample.class, "type = 1")) {
            // Every slice is expected to hold 11026 frames.
            assertEquals(11026, ((Sample) slice).getPCMData().length);
            keys.add(((Sample) slice).getNoteKey());
        }
        keys.sort(null);
        // Seven slices, keyed from 60 upward in steps 2, 2, 1, 2, 2, 2.
        assertEquals("[60, 62, 64, 65, 67, 69, 71]", keys.toString());

        // the factory click (origin 4) is saved only as a copy of the user's own
        back(editor, library);
        // Only the factory sample matches "click".
        search(library, "click");
        ListView list = library.findViewById(R.id.samples_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SampleEditActivity factory = editor(library);
        factory.tabHost.setCurrentTab(1);
        factory.onSave(null);
        // For the factory sample only a copy is offered: the message says so and the neutral
        // button is hidden.
        assertEquals(factory.getString(R.string.save_ufx_copy_only_message), shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> factory.progressDialog == null);
        // The copy carries origin 1, while the factory sample keeps origin 4.
        assertEquals(1, ((Sample) main.appStatus.queryFirst(Sample.class, factory.sample.getUniqueId())).getOrigin());
        assertEquals(4, ((Sample) main.appStatus.queryFirst(Sample.class, CLICK)).getOrigin());
    }

    @Test
    public void deleteAndBackWithUnsavedData() throws Exception {
        SampleChooserActivity library = library();
        SampleEditActivity editor = newSample(library);
        File wav = wav("tone.wav", 44100, 22050);
        importFile(editor, wav, "", "");
        // Import followed by save stores the sample together with a Recording of the imported
        // data.
        save(editor, "doomed");
        back(editor, library);
        assertTrue(names(library).contains("doomed"));

        // opened from the list: the stored trim and the recording come back; Delete removes it all
        ListView list = library.findViewById(R.id.samples_list);
        // A search for the name puts the sample in row 0.
        search(library, "doomed");
        list.performItemClick(list.getChildAt(0), 0, 0);
        editor = editor(library);
        // A separate, effectively final variable, because the lambda below cannot capture editor,
        // which is reassigned.
        SampleEditActivity opened = editor;
        // Opening a stored sample loads its PCM in the background, so the test waits for the
        // progress dialog to close.
        settle(() -> opened.progressDialog == null);
        Sample sample = editor.sample;
        Recording recording = (Recording) main.appStatus.queryFirstRelated(sample, "R_sample_recording", Recording.class);
        // The PCM file lies in the samples directory under the sample's filename. The recording's
        // raw data is named after its unique id with ".raw".
        File pcm = new File(SampleFiles.samplesDirectory, sample.getFilename());
        File raw = new File(Recording.recordingsDirectory, recording.getUniqueId() + ".raw");
        assertTrue(pcm.exists() && raw.exists());
        assertEquals(22050, editor.sample.getCachedOriginalPCMData().length);
        editor.onDelete(null);
        // Confirming the delete removes the sample, its Recording and both files.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.appStatus.queryFirst(Sample.class, sample.getUniqueId()));
        assertNull(main.appStatus.queryFirst(Recording.class, recording.getUniqueId()));
        assertFalse(pcm.exists() || raw.exists());
        back(editor, library);
        // The search "doomed" is still active, so even the factory click is not listed.
        assertEquals("[]", names(library));

        // Back with unsaved data asks: Save goes to the sample tab, Discard leaves
        editor = newSample(library);
        importFile(editor, wav, "", "");
        editor.onBackPressed();
        // The positive button switches to the name tab so the user can save, and the editor stays
        // open.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, editor.tabHost.getCurrentTab());
        editor.onBackPressed();
        editor.onBackPressed();
        // The negative button discards the data and finishes the editor.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void categoriesNewRenameAddRemoveAndCancel() throws Exception {
        SampleChooserActivity library = library();
        SampleEditActivity editor = newSample(library);
        File wav = wav("tone.wav", 44100, 22050);
        importFile(editor, wav, "", "");
        save(editor, "tagged");

        editor.onEditCategory(null);
        // The edit-category action starts CategoryChooserActivity.
        CategoryChooserActivity chooser = follow(editor, CategoryChooserActivity.class);
        int before = main.appStatus.query(Category.class, null).size();
        chooser.findViewById(R.id.button_new_category).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Big; Drums");
        // "Big; Drums" is expected to appear as "big  drums": lower case, with the semicolon
        // turned into a space.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a new one: cancelled
        chooser.findViewById(R.id.button_new_category).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("never");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel closes the dialog without creating "never", so the count grows only by one.
        assertFalse(dialog().isShowing());
        assertEquals(before + 1, main.appStatus.query(Category.class, null).size());
        View row = categoryRow(chooser, "big  drums");
        // The row's change-text button renames the category through a text dialog.
        row.findViewById(R.id.button_change_text).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("beats");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After adding, the row's toggle button reads as a remove action.
        categoryRow(chooser, "beats").findViewById(R.id.button_add_or_remove).performClick();
        assertEquals(chooser.getString(R.string.remove_category),
                ((Button) categoryRow(chooser, "beats").findViewById(R.id.button_add_or_remove)).getText().toString());
        back(chooser, editor);
        // Back in the editor, the categories field lists the chosen category even before the
        // sample is saved.
        assertEquals("beats", ((TextView) editor.findViewById(R.id.categories)).getText().toString());
        save(editor, "tagged");
        // Only the save writes the category link, which a fresh query confirms.
        assertEquals("[beats]", categories(editor.sample));

        // the last category removed again
        editor.onEditCategory(null);
        chooser = follow(editor, CategoryChooserActivity.class);
        categoryRow(chooser, "beats").findViewById(R.id.button_add_or_remove).performClick();
        back(chooser, editor);
        // Removing the last category leaves the field empty.
        assertEquals("", ((TextView) editor.findViewById(R.id.categories)).getText().toString());
        save(editor, "tagged");
        assertEquals("[]", categories(editor.sample));
    }

    /**
     * Reads the stored sample again and loads its categories from the store, so only saved links
     * show up. Returns the names as "[a, b]".
     */
    private String categories(Sample sample) {
        Sample stored = (Sample) main.appStatus.queryFirst(Sample.class, sample.getUniqueId());
        stored.loadCategories(main.appStatus);
        List<String> names = new ArrayList<>();
        for (Object category : stored.getCategories()) {
            names.add(((Category) category).getName());
        }
        return names.toString();
    }

    @Test
    public void recordingsBrowsePreviewCopyDeleteAndMmjFilter() throws Exception {
        // Live recordings are read from "uFXloops/liveRecordings" under the app data directory.
        File live = new File(de.norrelia.ufxloops.core.SampleUtils.getAppDataDir(), "uFXloops/liveRecordings");
        File take1 = new File(live, "take1.wav");
        // Two mono WAVs of 4410 frames each, 0.1 s at 44100 Hz.
        TestSupport.writeWav(take1, 44100, 1, 4410, 0);
        File take2 = new File(live, "take2.wav");
        TestSupport.writeWav(take2, 44100, 1, 4410, 0);
        // A non-audio file, which the count of two shows is not listed.
        new File(live, "notes.txt").createNewFile();
        UnitOfWork work = new UnitOfWork(main.appStatus);
        Project project = new Project();
        project.setName("song");
        // A project whose sound file is take1 makes take1 appear as mapped to "Project: song".
        project.setSoundFile(take1.getPath());
        project.write(work);
        assertTrue(work.save());

        // Recordings: the live recordings with what uses them
        main.recordingsButton.performClick();
        FileChooserActivity chooser = follow(main, FileChooserActivity.class);
        ListView list = chooser.getListView();
        // Two rows: the two WAVs, without notes.txt.
        assertEquals(2, list.getCount());
        assertEquals(chooser.getString(R.string.mappedTo) + ": Project: song", mapping(list, "take1.wav"));
        // take2 is used by nothing and shows as unassigned.
        assertEquals(chooser.getString(R.string.unassigned), mapping(list, "take2.wav"));

        // preview, a second press stops it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take2.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        // The media info registered just above, 100 ms long with no preparation delay, lets the
        // shadow player prepare and play take2.
        View play = fileRow(list, "take2.wav").findViewById(R.id.button_play);
        play.performClick();
        assertTrue(chooser.player.isPlaying());
        play.performClick();
        assertFalse(chooser.player.isPlaying());

        // copied to the music folder
        fileRow(list, "take2.wav").findViewById(R.id.button_copy).performClick();
        // Confirming the copy writes take2.wav into Music/uFXloops on external storage.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/uFXloops/take2.wav").exists());

        // deleted
        clickRow(list, "take2.wav");
        // Delete acts on the row clicked just before it, and confirming it removes the file and
        // its row.
        chooser.findViewById(R.id.fdButtonDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(take2.exists());
        assertEquals(1, list.getCount());

        // a soundpool as the slot editor opens it: the pack buttons filter by the number in the name
        File pool = new File(FileChooserActivity.soundpoolsDir, "Pop");
        pool.mkdirs();
        // Empty files are enough, because the chooser only lists names.
        new File(pool, "Bass_1.ogg").createNewFile();
        new File(pool, "Drums_3.ogg").createNewFile();
        // Opened the way the slot editor opens it: a start folder, selection mode 2, only ogg
        // files, and the MMJ pack mode.
        Intent mmj = new Intent(main, FileChooserActivity.class).putExtra("START_PATH", pool.getPath())
                .putExtra("SELECTION_MODE", 2).putExtra("FORMAT_FILTER", new String[] {"ogg"}).putExtra("MMJ_MODE", true);
        FileChooserActivity packs = Robolectric.buildActivity(FileChooserActivity.class, mmj).setup().get();
        assertEquals(3, packs.getListView().getCount());
        // Pack button 3 keeps only names carrying the number 3, so Bass_1 drops out and Drums_3
        // sits at position 1.
        packs.findViewById(R.id.mmjbutton_3).performClick();
        ListView filtered = packs.getListView();
        assertEquals(2, filtered.getCount());
        assertEquals("Drums_3.ogg", ((Map) filtered.getItemAtPosition(1)).get("key"));
    }

    /**
     * Idles first so the list has laid out its rows. Only visible children are searched, and a
     * missing name fails the test.
     */
    private static View fileRow(ListView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.fdrowtext)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * The mapping text beneath a file row, such as what uses the file or the unassigned label.
     */
    private static String mapping(ListView list, String name) {
        return ((TextView) fileRow(list, name).findViewById(R.id.fdrowmapping)).getText().toString();
    }

    /**
     * Finds a category row by its displayed name among the visible children, after idling so the
     * list is current.
     */
    private static View categoryRow(CategoryChooserActivity chooser, String name) {
        ListView list = chooser.findViewById(R.id.category_list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // ---------------------------------------------------------------------------------------------

    private static Sample sample(UnitOfWork work, String name, int type) {
        // A mono 44100 Hz sample with an empty description. It is only marked as changed, and the
        // caller's work.save() stores it.
        Sample sample = new Sample();
        sample.setName(name);
        sample.setType(type);
        sample.setDescription("");
        sample.setRate(44100);
        sample.setNumChannels(1);
        work.markChanged(sample);
        return sample;
    }

    /**
     * Types the text, presses Search and idles the looper so the filtering runs. Returns the
     * resulting names.
     */
    private static String search(SampleChooserActivity library, String text) {
        library.searchField.setText(text);
        library.findViewById(R.id.button_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return names(library);
    }

    /**
     * Names in list order as "[a, b]", so "[]" means nothing is shown.
     */
    private static String names(SampleChooserActivity library) {
        List<String> names = new ArrayList<>();
        for (Object sample : library.filteredSamples) {
            names.add(((Sample) sample).getName());
        }
        return names.toString();
    }

    /**
     * Opens the library from the main screen and waits until its sample list is loaded.
     */
    private SampleChooserActivity library() throws Exception {
        main.libraryButton.performClick();
        SampleChooserActivity library = follow(main, SampleChooserActivity.class);
        settle(() -> library.filteredSamples != null);
        return library;
    }

    /** Builds the screen that the activity started; the starting one is paused and stopped. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next started intent, so each call consumes one start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The main screen is not in the map and is left running, and any other caller is paused
        // and stopped as on a real navigation.
        if (CONTROLLERS.containsKey(from)) {
            CONTROLLERS.get(from).pause().stop();
        }
        // setup runs create, start and resume before the controller is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Finishes the screen and returns to the one below it. */
    private static void back(Activity top, Activity below) {
        // Lets the activity set its result and finish, as a real Back press would.
        top.onBackPressed();
        CONTROLLERS.get(top).pause().stop().destroy();
        // below must have been built by follow, because its controller is looked up in the map.
        CONTROLLERS.get(below).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** New in the library: the editor on an empty sample. */
    private static SampleEditActivity newSample(SampleChooserActivity library) {
        // Starts the editor on a new sample. editor() then follows to it.
        library.onCreateSample(null);
        return editor(library);
    }

    /** A 440 Hz tone written as a WAV file into the import folder. */
    private File wav(String name, int rate, int frames) throws Exception {
        // Written mono at the given rate and frame count into the import folder.
        File wav = new File(dir, name);
        TestSupport.writeWav(wav, rate, 1, frames, 0);
        return wav;
    }

    /** Follows to the editor and gives its waveform panel the surface that Robolectric doesn't create. */
    private static SampleEditActivity editor(Activity from) {
        SampleEditActivity editor = follow(from, SampleEditActivity.class);
        // The proxy returns the shared canvas for lockCanvas and this surface for getSurface, and
        // null for any other call. Only methods with object or void results can be called on it.
        Surface surface = new Surface();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> "lockCanvas".equals(method.getName())
                        ? CANVAS : "getSurface".equals(method.getName()) ? surface : null);
        // Calls the panel's surface callback by hand, so it has a holder to draw into.
        editor.samplePanel.surfaceCreated(holder);
        return editor;
    }

    /** Import (OK to replace what is there) -> the file chooser, which returns the path -> the import dialog. */
    private static AlertDialog importFile(SampleEditActivity editor, File file, String start, String end) throws Exception {
        // The latest dialog before the press. A different one afterwards means the editor asked to
        // replace existing data.
        AlertDialog question = dialog();
        editor.onImport(editor.findViewById(R.id.button_importfile));
        if (dialog() != question) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The file chooser is started for a result. It is built directly from that intent and kept
        // out of CONTROLLERS.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick.intent).setup().get();
        ListView list = chooser.getListView();
        // down the folders to the file
        while (!chooser.currentDir.equals(file.getParent())) {
            // Takes the next folder below the current one. With current dir /a and file
            // /a/in/t.wav, the rest is "in/t.wav" and the step is "in". The chooser must start at
            // an ancestor of the file.
            String next = file.getPath().substring(chooser.currentDir.length() + 1).split("/")[0];
            clickRow(list, next);
        }
        clickRow(list, file.getName());
        chooser.findViewById(R.id.fdButtonSelect).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser returns the chosen path under "RESULT_PATH".
        assertEquals(file.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("RESULT_PATH"));
        // Passes the chooser's result back to the editor as if Android delivered it.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AlertDialog before = dialog();
        // The options dialog appears only after the editor has processed the path, so the test
        // waits for a dialog other than the previous one.
        settle(() -> dialog() != before);
        AlertDialog options = dialog();
        ((EditText) options.findViewById(R.id.startpos_edit)).setText(start);
        ((EditText) options.findViewById(R.id.endpos_edit)).setText(end);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the import's progress dialog is gone. The options dialog is returned so
        // callers can inspect it.
        settle(() -> editor.progressDialog == null);
        return options;
    }

    private static void clickRow(ListView list, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the adapter item's "key" entry. The child index is assumed to equal the
        // position, so the item must be among the visible rows.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Map) list.getItemAtPosition(i)).get("key"))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    private static void save(SampleEditActivity editor, String name) throws Exception {
        editor.tabHost.setCurrentTab(1);
        editor.nameEdit.setText(name);
        // A database id means the sample was saved before, and saving then first asks whether to
        // overwrite it.
        boolean stored = editor.sample.getId() != null;
        editor.onSave(null);
        if (stored) {
            // over the original
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Saving runs in the background and ends when the progress dialog closes.
        settle(() -> editor.progressDialog == null);
    }

    private static AlertDialog dialog() {
        // Identity comparisons with this result show whether a new dialog has opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void settle(BooleanSupplier done) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 500 polls of 10 ms, about 5 s. If the condition never holds it returns quietly,
        // and the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
