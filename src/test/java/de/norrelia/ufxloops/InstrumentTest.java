/*
 * Drives the instrument screens end to end under Robolectric, which starts no activity by itself.
 * Each step takes the intent the previous screen recorded and builds the next activity from it.
 * Results are handed back by hand with receiveResult or onActivityResult. newInstrument leaves the
 * chooser in two fields, so a test can later cycle it and inspect its list, and the import helpers
 * then fill the new editor from files written to the cache folder. Checks read the instrument back
 * from storage through stored, and sound checks query the shared engine from AppSession.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.ufxmedia.ufxloops.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The instrument jobs, reached from the start: Instruments, then the chooser, the editor and the note editor. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {

    /**
     * As a JUnit rule, its setup and teardown run around each test method of this class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * Set by newInstrument and by the drum test; tests cycle this controller through pause, stop,
     * start and resume to bring the chooser back after an editor closes.
     */
    private ActivityController<MultiSampleChooserActivity> chooserController;
    private MultiSampleChooserActivity chooser;

    /**
     * Casts the most recently shown dialog, so it throws ClassCastException if that dialog is not
     * an AlertDialog; every step that opens a dialog calls this again to reach the new one.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Main screen, Instruments, "+", a name, OK: the new melodic instrument opens in its editor. */
    private MultiSampleEditActivity newInstrument(String name) throws Exception {
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.button_instruments).performClick();
        // The Instruments click only records an intent; building the chooser from it with setup
        // runs its create, start and resume.
        chooserController = Robolectric.buildActivity(MultiSampleChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        chooser = chooserController.get();
        // Calls the click handler directly with a null view; it opens the name dialog that latest
        // reads below.
        chooser.onAddMultiSample(null);
        ((EditText) latest().findViewById(R.id.multiname_edit)).setText(name);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's OK recorded the editor's intent, so this must follow the click; the editor
        // is built from that intent.
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        return Robolectric.buildActivity(MultiSampleEditActivity.class, intent).setup().get();
    }

    /** Import, the file chooser's result, the rate dialog's OK: a folder or an SFZ file is imported. */
    private static void importPath(MultiSampleEditActivity editor, File path) {
        editor.onImport(null);
        // Takes the file chooser request off the shadow's queue; the assertion checks that the
        // import asked for FileChooserActivity.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), pick.getComponent().getClassName());
        // Plays the file chooser's answer back to the editor, with the picked path under the
        // RESULT_PATH extra.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path.getPath()));
        // Confirms the dialog that this result opens, the rate dialog per the helper's
        // description.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A folder with a tone for C3 and one for C4, appended: two key zones meeting halfway. */
    private static void importTwoTones(MultiSampleEditActivity editor) throws Exception {
        // Both files go into one folder so a single import sees them together; mkdirs leaves an
        // existing folder as it is.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tones");
        dir.mkdirs();
        TestSupport.writeWav(new File(dir, "tone_C3.wav"), 22050, 1, 22050, 0);
        TestSupport.writeWav(new File(dir, "tone_C4.wav"), 22050, 1, 22050, 0);
        importPath(editor, dir);
        // The folder import first reports how many files it found, here the two just written.
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("2 files"));
        // Neutral is the append choice here, per the helper's description.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main-thread work that the click posted before polling begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The editor clears importDialog once importing is done, so later reads see both notes.
        TestSupport.waitFor(() -> editor.importDialog == null);
    }

    /**
     * Renders each note as key:from-to, joined by spaces; a note on key 60 spanning 60 to 66 gives
     * "60:60-66". trim drops the trailing space, and an empty list gives an empty string.
     */
    private static String zones(List<SampleNote> notes) {
        StringBuilder text = new StringBuilder();
        for (SampleNote note : notes) {
            text.append(note.getNoteKey()).append(':').append(note.getKeyFrom()).append('-').append(note.getKeyTo()).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Reads the instrument back by its unique id and loads its notes, so assertions see what was
     * persisted, not the editor's in-memory copy.
     */
    private static MultiSample stored(MultiSampleEditActivity editor) {
        MultiSample multiSample = editor.appStatus.queryFirst(MultiSample.class, editor.multiSample.getUniqueId());
        multiSample.loadSampleNotes(editor.appStatus);
        return multiSample;
    }

    @Test
    public void instrumentWithTwoKeyZonesIsSavedAndPlayed() throws Exception {
        MultiSampleEditActivity editor = newInstrument("piano");
        importTwoTones(editor);
        // C3 is key 60 and C4 is key 72; the zones meet halfway, so the lower one ends at 66 and
        // the upper one starts at 67.
        assertEquals("60:60-66 72:67-72", zones(stored(editor).getSampleNotes()));

        ListView rows = editor.findViewById(R.id.samplenotes_list);
        // Robolectric does not lay out list rows on its own; this creates the child views so that
        // getChildAt can reach them.
        shadowOf(rows).populateItems();
        // Row 1 is the 72 zone; its play button starts a preview on the shared engine.
        rows.getChildAt(1).findViewById(R.id.button_play_sample).performClick();
        SlotQueue engine = AppSession.getInstance().obtainEngine(120);
        assertFalse(engine.isTransportStopped());
        // The mix must peak above 1000 within the window given, so a silent preview fails.
        assertTrue(TestSupport.loudestMix(engine, 2000) > 1000);
        // the preview ends by itself
        TestSupport.waitFor(engine::isTransportStopped);

        // clearing a zone asks first; OK deletes the note and closes the question
        rows.getChildAt(0).findViewById(R.id.button_clear).performClick();
        // The confirmation is the latest dialog; its OK must delete the 60 zone and leave only 72.
        AlertDialog confirm = latest();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals("72:67-72", zones(stored(editor).getSampleNotes()));

        // Back must finish the editor with RESULT_OK.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Cycles the chooser as if it were coming back from the editor, so its list shows the
        // saved instrument.
        chooserController.pause().stop().start().resume();
        ListView list = chooser.findViewById(R.id.multisamples_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        // the download-button refresher runs every 100 ms but keeps the list
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The same adapter object after the refresher has run shows the list was kept, not
        // replaced.
        assertSame(adapter, list.getAdapter());
    }

    @Test
    public void sfzFileBecomesKeyZones() throws Exception {
        MultiSampleEditActivity editor = newInstrument("strings");
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sfz");
        // The samples sit in a subfolder that the SFZ text names with backslashes, so the import
        // has to resolve those paths against the SFZ file's folder.
        new File(dir, "samples").mkdirs();
        TestSupport.writeWav(new File(dir, "samples/low.wav"), 22050, 1, 11025, 0);
        TestSupport.writeWav(new File(dir, "samples/high.wav"), 22050, 1, 11025, 0);
        File sfz = new File(dir, "strings.sfz");
        // Two regions: lokey and hikey give each zone's range, and pitch_keycenter gives its root
        // key.
        Files.write(sfz.toPath(), ("<group>\n<region>\nsample=samples\\low.wav\nlokey=c3\nhikey=f#3\npitch_keycenter=d3\n"
                + "<region>\nsample=samples\\high.wav\nlokey=g3\nhikey=c4\npitch_keycenter=a3\n").getBytes());
        importPath(editor, sfz);
        // After the rate dialog, an SFZ file needs no append choice; the test waits for the import
        // to end, then reads its result message.
        TestSupport.waitFor(() -> editor.importDialog == null);
        assertEquals("SFZ import success.", shadowOf(latest()).getMessage().toString());
        // c3 to f#3 centred on d3 becomes 62:60-66, and g3 to c4 centred on a3 becomes 69:67-72,
        // with c3 as key 60.
        assertEquals("62:60-66 69:67-72", zones(stored(editor).getSampleNotes()));
        // The editor's own list shows both zones without being reopened.
        assertEquals(2, ((ListView) editor.findViewById(R.id.samplenotes_list)).getAdapter().getCount());
    }

    @Test
    public void noteIsEditedAndSaved() throws Exception {
        MultiSampleEditActivity editor = newInstrument("pad");
        importTwoTones(editor);
        ListView rows = editor.findViewById(R.id.samplenotes_list);
        shadowOf(rows).populateItems();
        // Row 0 is the C3 zone; its select button starts the note editor for a result.
        rows.getChildAt(0).findViewById(R.id.button_select_sample).performClick();
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityController<SampleNoteEditActivity> controller = Robolectric.buildActivity(SampleNoteEditActivity.class, open).setup();
        SampleNoteEditActivity noteEditor = controller.get();
        assertEquals("C3", noteEditor.noteKeyButton.getText().toString());

        // "to": the keys from the root key up, by pitch name
        noteEditor.noteToButton.performClick();
        ListView keys = noteEditor.findViewById(R.id.keys_list);
        // The key list starts at the root key, so position 5 is 60 + 5 = 65, shown as F3.
        keys.performItemClick(null, 5, 5);
        assertEquals("F3", noteEditor.noteToButton.getText().toString());

        // the loop box finds loop points; holding + moves the loop start
        noteEditor.loopedCheckBox.setChecked(true);
        // Ticking the box sets loop points at once; the start is kept to compare against after +
        // is held.
        int loopStart = noteEditor.sampleNote.getLoopStart();
        assertTrue(loopStart > 0 && noteEditor.sampleNote.getLoopLength() > 0);
        // A held ACTION_DOWN repeats the step until ACTION_UP; the wait polls until at least one
        // step has moved the start past its old value.
        noteEditor.loopStartPlus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.waitFor(() -> noteEditor.sampleNote.getLoopStart() > loopStart);
        noteEditor.loopStartPlus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After release, the label shows the model's final loop start.
        assertEquals("" + noteEditor.sampleNote.getLoopStart(), noteEditor.loopStartValue.getText().toString());

        // play the note with its loop, then stop it
        noteEditor.findViewById(R.id.button_play_note).performClick();
        SlotQueue engine = AppSession.getInstance().obtainEngine(120);
        assertTrue(TestSupport.loudestMix(engine, 2000) > 1000);
        noteEditor.findViewById(R.id.button_play_note).performClick();
        assertTrue(engine.isTransportStopped());

        noteEditor.onSaveClicked(null);
        assertTrue(noteEditor.isFinishing());
        // Runs the rest of the finished note editor's lifecycle before its result goes back.
        controller.pause().stop().destroy();
        // Robolectric does not route the result back, so the note editor's code and intent go to
        // the editor by hand, keyed by the original request intent.
        shadowOf(editor).receiveResult(open, shadowOf(noteEditor).getResultCode(), shadowOf(noteEditor).getResultIntent());
        SampleNote note = stored(editor).getSampleNotes().get(0);
        // The stored note now spans 60 to 65 after the F3 choice, with its loop on and the same
        // loop start.
        assertEquals("60:60-65", zones(List.of(note)));
        assertTrue(note.isSampleLooped());
        assertEquals(noteEditor.sampleNote.getLoopStart(), note.getLoopStart());
        // The editor's in-memory list is updated too, and the 72 zone is unchanged.
        assertEquals("60:60-65 72:67-72", zones(editor.multiSample.getSampleNotes()));

        // a copy of the instrument keeps each note's playback settings
        note.setStartPos(100);
        note.setEndPos(9000);
        note.setReverse(true);
        note.setFadePerLoop(80);
        UnitOfWork unitOfWork = new UnitOfWork(editor.appStatus);
        unitOfWork.markChanged(note);
        assertTrue(unitOfWork.save());
        editor.onBackPressed();
        chooserController.pause().stop().start().resume();
        // Item 3 of multisamplelist_options on row 0 opens the name dialog for a copy.
        TestSupport.contextMenu(chooser.findViewById(R.id.multisamples_list), 0, R.array.multisamplelist_options, 3);
        ((EditText) latest().findViewById(R.id.multiname_edit)).setText("pad copy");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Scans every instrument, since the copy's id is not known; the first match ends the test,
        // and falling through fails it.
        for (MultiSample copy : (List<MultiSample>) chooser.appStatus.query(MultiSample.class, "1=1")) {
            if ("pad copy".equals(copy.getName())) {
                copy.loadSampleNotes(chooser.appStatus);
                SampleNote copied = (SampleNote) copy.getSampleNotes().get(0);
                // Expected: the same zone, start 100 to end 9000, reversed, and fade 80.
                assertEquals("60:60-65 100-9000 true 80", zones(List.of(copied)) + " " + copied.getStartPos() + "-"
                        + copied.getEndPos() + " " + copied.isReverse() + " " + copied.getFadePerLoop());
                return;
            }
        }
        fail("no copy");
    }

    @Test
    public void drumKeyGetsItsSampleWhenTheEditorWasRecreatedMeanwhile() throws Exception {
        MainActivity main = TestSupport.startApp();
        // The sample is stored before the instrument exists, so its id can be handed to the editor
        // later.
        Sample kick = TestSupport.importTone(main.appStatus, "kick", 36, 4410);
        main.findViewById(R.id.button_instruments).performClick();
        chooserController = Robolectric.buildActivity(MultiSampleChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        chooser = chooserController.get();
        // Switches the chooser to drums before adding, so the new instrument gets the drum rows.
        chooser.onDrumsClicked(null);
        chooser.onAddMultiSample(null);
        ((EditText) latest().findViewById(R.id.multiname_edit)).setText("kit");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<MultiSampleEditActivity> controller = Robolectric.buildActivity(MultiSampleEditActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup();
        ListView rows = controller.get().findViewById(R.id.samplenotes_list);
        shadowOf(rows).populateItems();
        // Row 2's select button starts the sample chooser from the first editor instance.
        rows.getChildAt(2).findViewById(R.id.button_select_sample).performClick();
        // the screen is rebuilt (a rotation) while the sample chooser is open
        controller.recreate();
        // The result reaches the rebuilt instance, which has none of the first instance's
        // in-memory state; the sampleUniqueId extra carries the chooser's answer.
        controller.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("sampleUniqueId", kick.getUniqueId()));
        SampleNote note = (SampleNote) stored(controller.get()).getSampleNotes().get(0);
        // The note is stored under row 2's key, drumNotes[2], so the row chosen before the rebuild
        // is not lost.
        assertEquals(MultiSample.drumNotes[2], note.getNoteKey());
    }

    @Test
    public void deleteOffersTheUnusedNoteSamples() throws Exception {
        MultiSampleEditActivity editor = newInstrument("bass");
        importTwoTones(editor);
        editor.onBackPressed();
        chooserController.pause().stop().start().resume();
        ListView list = chooser.findViewById(R.id.multisamples_list);

        // the first "assign sound" only explains; its OK just closes
        TestSupport.contextMenu(list, 0, R.array.multisamplelist_options, 4);
        AlertDialog info = latest();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());

        // Item 5 asks first; after OK, a second dialog lists the samples the notes used.
        TestSupport.contextMenu(list, 0, R.array.multisamplelist_options, 5);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The two imported tones are offered for deletion.
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("2 samples"));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The instrument, its notes and both samples are gone, both from the list and from
        // storage.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, chooser.appStatus.query(MultiSample.class, "1=1").size());
        assertEquals(0, chooser.appStatus.query(SampleNote.class, "1=1").size());
        assertEquals(0, chooser.appStatus.query(Sample.class, "1=1").size());
    }
}
