/*
 * Drives the app's pattern editors under Robolectric, from the stored project through the slot
 * editor into a melodic or percussive editor. It checks notes, stored fields, dialogs and mix
 * levels through the screens' own fields and buttons. Screens are moved by hand: open() only peeks
 * the intent a caller started and builds that screen, and back() consumes that intent and hands
 * the finished child's result to the caller, so the next open() sees the next started screen.
 * Touches are pixel positions on the fixed-size canvas from showSurface(). settle() and ok() pump
 * the main looper and worker threads between steps. MIDI files are written with javax.sound.midi
 * and read back with a_2.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.b.a.a_2;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.CachedSlotSample;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;
import de.ufxmedia.ufxloops.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The pattern and MIDI jobs from the start: Projects, the project, its slot in the slot editor,
 * "New pattern" into the melodic or percussive editor; there the instrument chooser, the pattern
 * chooser, MIDI import and export; and the project MIDI export from the projects list.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /**
     * A JUnit rule, so the server it builds wraps every test in this class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * The running main screen, new for each test; its appStatus is the database helper that every
     * query and UnitOfWork here goes through.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from a fresh app plus the single project
        // "demo" from makeProject; openSlotEditor opens project row 0.
        main = TestSupport.startApp();
        makeProject(main.appStatus);
    }

    @Test
    public void melodicNotesAreSavedAndPlayed() throws Exception {
        // A melodic instrument named piano; the chooser's first row is picked later, so the
        // instrument button shows this name.
        TestSupport.instrument(main.appStatus, 2, "piano", 60);
        ActivityController<SlotEditActivity> se = openSlotEditor();
        // option1 of the "New pattern" dialog yields the melodic editor, returned with its panel
        // already on a 1000 x 600 canvas.
        ActivityController<MelodicPatternEditActivity> c = newPattern(se, R.id.option1, MelodicPatternEditActivity.class);
        MelodicPatternEditActivity a = c.get();
        // 5 is the SelectionMode extra the melodic editor sends to the instrument chooser;
        // chooseInstrument fails on any other value.
        chooseInstrument(c, 5);
        assertEquals("piano", a.defaultMultiButton.getText().toString());

        // 1000 x 600: a key column 100 wide, 16 steps of 56, 12 rows of 50; octave 4 puts key 54 in row 5
        PatternSurfaceView panel = a.patternPanel;
        // x 222 is (222 - 100) / 56 = step 2 of 16, so the note starts at 2/16 = 0.125; y 260 / 50
        // is row 5, key 54.
        TestSupport.touch(panel, MotionEvent.ACTION_DOWN, 222, 260);
        // Only the touch has happened so far, with no play button pressed, so the touch itself
        // must make the player's mix loud.
        assertTrue("the new note is heard", TestSupport.loudestMix(a.audioPlayer, 1500) > 1000);
        // Dragging to x 342, (342 - 100) / 56 = step 4, stretches the note over steps 2 to 4:
        // three steps of 1/16, a length of 0.1875.
        TestSupport.touch(panel, MotionEvent.ACTION_MOVE, 342, 260);
        TestSupport.touch(panel, MotionEvent.ACTION_UP, 342, 260);
        // x 558 is step 8, start 0.5; y 60 is row 1, four rows above key 54, so key 58 with a
        // single step's length of 0.0625.
        tap(panel, 558, 60);
        assertEquals("54@0.125+0.1875 58@0.5+0.0625 ", notes(a.pattern));
        // The same tap on an existing note removes it again.
        tap(panel, 558, 60);
        assertEquals("54@0.125+0.1875 ", notes(a.pattern));
        // two rows down on the keys scroll by two semitones; next, next, previous show bar 1.5
        TestSupport.touch(panel, MotionEvent.ACTION_DOWN, 20, 100);
        // 110 pixels down the key column span two 50-pixel rows; afterwards row 1 holds key 60
        // instead of 58.
        TestSupport.touch(panel, MotionEvent.ACTION_MOVE, 20, 210);
        TestSupport.touch(panel, MotionEvent.ACTION_UP, 20, 210);
        a.findViewById(R.id.button_next).performClick();
        a.findViewById(R.id.button_next).performClick();
        a.findViewById(R.id.button_previous).performClick();
        assertEquals("1.3.1", a.timerText.getText().toString());
        // With the view at bar 1.5, x 110 is step 0 of the view and lands at start 0.5, so the
        // timer counts bars from 1 while note starts count from 0.
        tap(panel, 110, 60);
        // To-start puts currentBar back to 1, the first bar.
        a.findViewById(R.id.button_tostart).performClick();
        assertEquals("54@0.125+0.1875 60@0.5+0.0625 ", notes(a.pattern));
        assertEquals(1f, a.currentBar, 0);

        // Each box is clicked once from its default, and the stored pattern reads solo true and
        // sustained true.
        a.soloCheckBox.performClick();
        a.sustainedCheckBox.performClick();
        // The transpose value takes effect on release; after settle the slot entry reports one
        // octave up.
        a.onSliderValueChanged(a.transposeSlider, 1f, "1");
        a.onSliderReleased(a.transposeSlider);
        settle();
        assertEquals(1, a.mainSampleInSlot.getTransposeOctaves());
        // Bars and tempo are set through the slider callbacks alone, with no release, yet both are
        // stored as 2.0 and 100.0 on save.
        a.onSliderValueChanged(a.barsSlider, 2f, "2");
        a.onSliderValueChanged(a.bpmSlider, 100f, "100");
        a.findViewById(R.id.button_ff).performClick();
        assertEquals(1.15f, panel.getVelocity(), 0);
        // In the quantize dialog option1 is 1/32; the button text and the stored quantize value of
        // 32 both follow from it.
        a.findViewById(R.id.button_quantize).performClick();
        check(latest(), R.id.option1);
        ok(latest());
        assertEquals("1/32", a.quantizeButton.getText().toString());
        // The shuffle check box turns shuffle on, and seek bar progress 10 becomes a shuffle
        // percent of 10.
        a.findViewById(R.id.button_shuffle).performClick();
        check(latest(), R.id.shuffle_checkbox);
        a.shuffleSeekBar.setProgress(10);
        ok(latest());
        assertTrue(a.shuffleButton.isSelected());
        // One click each: follow and fx end unselected, while solo ends selected.
        for (int id : new int[] { R.id.button_follow, R.id.button_fxon, R.id.button_solo }) {
            a.findViewById(id).performClick();
        }
        assertFalse(a.followButton.isSelected() || a.fxButton.isSelected());
        assertTrue(a.soloButton.isSelected());

        a.patternNameEdit.setText("tune");
        // Saving runs on worker threads; settle lets them finish before the pattern is read back
        // by its unique id.
        a.findViewById(R.id.button_save).performClick();
        settle();
        Pattern stored = main.appStatus.queryFirst(Pattern.class, a.pattern.getUniqueId());
        // Notes come in through a separate call, and the note count in the string below reads
        // them.
        stored.loadPatternNotes(main.appStatus);
        assertEquals("tune 2.0 bars at 100.0, quantize 32, solo true, sustained true, shuffle 10, transpose 1, notes 2",
                "tune " + stored.getBars() + " bars at " + stored.getBpm() + ", quantize " + stored.getQuantize() + ", solo "
                        + stored.isSolo() + ", sustained " + stored.isSustained() + ", shuffle " + stored.getShufflePercent()
                        + ", transpose " + stored.getTransposeOctaves() + ", notes " + stored.getPatternNotes().size());
        // The first click starts the loop, and a second click on the same button stops it before
        // leaving.
        a.findViewById(R.id.button_play_pcm).performClick();
        assertTrue("the loop is heard", TestSupport.loudestMix(a.audioPlayer, 1500) > 1000);
        a.findViewById(R.id.button_play_pcm).performClick();
        // No dialog is answered here because the pattern was saved just before; back() asserts
        // that the editor is finishing.
        a.onBackPressed();
        back(se, a);
        SampleInSlot entry = se.get().slot.getSamplesInSlot().get(0);
        assertEquals("tune", entry.getPattern().getName());

        // edit it again: the slot editor's entry button; a removed note is unlinked on save
        ListView entries = se.get().findViewById(R.id.slotsamples_list);
        // populateItems lays out the list rows, so getChildAt can reach each row's buttons.
        shadowOf(entries).populateItems();
        entries.getChildAt(0).findViewById(R.id.btn_edit_sample_or_pattern).performClick();
        // The entry's edit button starts a new melodic editor instance that holds the stored
        // pattern.
        c = open(se, MelodicPatternEditActivity.class);
        a = c.get();
        // The new editor needs its own surface before it can take touches, as in newPattern.
        showSurface(a.patternPanel);
        assertEquals(2, a.pattern.getPatternNotes().size());
        a.findViewById(R.id.button_play_pcm).performClick();
        assertTrue("the stored pattern is heard", TestSupport.loudestMix(a.audioPlayer, 1500) > 1000);
        a.findViewById(R.id.button_play_pcm).performClick();
        // 32 steps of 28 now, and the keys centred on the notes: key 60 is in row 2
        tap(a.patternPanel, 553, 110);
        assertEquals("54@0.125+0.1875 ", notes(a.pattern));
        // Confirming stores a copy flagged template=1, and exactly one such row exists afterwards.
        a.findViewById(R.id.button_save_as_template).performClick();
        ok(latest());
        assertEquals(1, main.appStatus.query(Pattern.class, "template=1").size());
        a.onBackPressed();
        back(se, a);
        // After leaving, the relation table lists one note for the stored pattern, and the slot
        // entry's pattern shows one too.
        assertEquals(1, main.appStatus.queryRelated(stored, "R_pattern_patternNote", PatternNote.class).size());
        assertEquals(1, entry.getPattern().getPatternNotes().size());
    }

    @Test
    public void percussiveNotesAreSavedAndPlayed() throws Exception {
        // A percussive instrument with keys 36 and 44; option2 opens the percussive editor on a
        // 1000 x 800 canvas.
        TestSupport.instrument(main.appStatus, 1, "drums", 36, 44);
        ActivityController<SlotEditActivity> se = openSlotEditor();
        ActivityController<PercussivePatternEditActivity> c = newPattern(se, R.id.option2, PercussivePatternEditActivity.class);
        PercussivePatternEditActivity a = c.get();
        // 6 is the SelectionMode the percussive editor sends.
        chooseInstrument(c, 6);
        assertEquals("Bank 0", a.bankButton.getText().toString());

        // 1000 x 800: labels 200 wide, 16 steps of 50, 8 rows of 100; row 0 of bank 0 is key 36
        PatternSurfaceView panel = a.patternPanel;
        // x 210 is (210 - 200) / 50 = step 0 and y 10 is row 0, so key 36 at start 0 for one step,
        // 0.0625.
        tap(panel, 210, 10);
        assertTrue("the new note is heard", TestSupport.loudestMix(a.audioPlayer, 1500) > 1000);
        // x 410 is step 4; the second tap removes what the first added, so no note remains at
        // 0.25.
        tap(panel, 410, 10);
        tap(panel, 410, 10);
        // Accent is switched on before the bank change, so the next note carries "!".
        a.findViewById(R.id.button_accented).performClick();
        a.findViewById(R.id.button_bank).performClick();
        // x 610 is step 8, start 0.5, in row 0 of bank 1, which the assertion shows as key 44.
        tap(panel, 610, 10);
        assertEquals("36@0.0+0.0625 44@0.5+0.0625! ", notes(a.pattern));
        // Two bars, then beat2 makes bar 2 the current one.
        a.onSliderValueChanged(a.barsSlider, 2f, "2");
        a.findViewById(R.id.button_beat2).performClick();
        assertTrue(a.beatButton2.isSelected() && a.currentBar == 2f);

        // bar 1 of bank 1: copy, clear; paste is refused in bank 0, taken in bank 1 and bar 2
        a.findViewById(R.id.button_beat1).performClick();
        a.onCopy(null);
        a.onClear(null);
        assertEquals("36@0.0+0.0625 ", notes(a.pattern));
        // One press toggles to bank 0, where the paste is refused with a toast.
        a.findViewById(R.id.button_bank).performClick();
        a.onPaste(null);
        assertEquals("The copied bar can't be pasted into bank 0", ShadowToast.getTextOfLatestToast());
        // Back in bank 1, paste restores bar 1; after beat2 a second paste puts the same note one
        // bar later, at 1.5.
        a.findViewById(R.id.button_bank).performClick();
        a.onPaste(null);
        a.findViewById(R.id.button_beat2).performClick();
        a.onPaste(null);
        assertEquals("36@0.0+0.0625 44@0.5+0.0625! 44@1.5+0.0625! ", notes(a.pattern));

        a.findViewById(R.id.button_play_pcm).performClick();
        assertTrue("the loop is heard", TestSupport.loudestMix(a.audioPlayer, 1500) > 1000);
        // Back with changes asks first; "Save" stores the pattern and leaves
        a.onBackPressed();
        // BUTTON_NEUTRAL is the dialog's save choice; settle lets the save thread finish before
        // back() checks that the editor is finishing.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        back(se, a);
        Pattern pattern = se.get().slot.getSamplesInSlot().get(0).getPattern();
        // Loading from the database shows that all three notes were stored.
        pattern.loadPatternNotes(main.appStatus);
        assertEquals(3, pattern.getPatternNotes().size());
        // the slot an octave up does not play the render cached at its old pitch
        SampleInSlot beat = se.get().slot.getSamplesInSlot().get(0);
        PatternNote kick = pattern.getPatternNotes().get(0);
        // The first lookup caches this note rendered at the slot's current pitch of 0.
        CachedSlotSample.getOrLoad(beat, kick, SampleCache.INSTANCE);
        beat.setPitchSemiTones(12);
        // After the slot is raised by 12 semitones, the same lookup must not reuse that cached
        // entry: the returned sample carries pitchShift 12.
        assertEquals(12, CachedSlotSample.getOrLoad(beat, kick, SampleCache.INSTANCE).pitchShift);
        // The pitch goes back to 0 before the rest of this test.
        beat.setPitchSemiTones(0);

        // percussion starts at bank 2 and has two banks; the sampler has four and a 32-step grid
        TestSupport.instrument(main.appStatus, 4, "congas", 62);
        // option3 opens a percussive editor for the congas instrument, which uses SelectionMode 4.
        c = newPattern(se, R.id.option3, PercussivePatternEditActivity.class);
        a = c.get();
        chooseInstrument(c, 4);
        // One press moves from the starting bank 2 to bank 3.
        a.findViewById(R.id.button_bank).performClick();
        assertEquals("Bank 3", a.bankButton.getText().toString());
        // A second press wraps back to bank 2, so the tap at y 710, row 7, is index 2 * 8 + 7 = 23
        // in drumNotes.
        a.findViewById(R.id.button_bank).performClick();
        tap(a.patternPanel, 210, 710);
        assertEquals(MultiSample.drumNotes[23] + "@0.0+0.0625 ", notes(a.pattern));
        a.onBackPressed();
        // The positive button answers the changes dialog, and the slot editor comes back.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(se, a);
        TestSupport.instrument(main.appStatus, 3, "kit", 36);
        // option4 with SelectionMode 7, for the kit instrument.
        c = newPattern(se, R.id.option4, PercussivePatternEditActivity.class);
        a = c.get();
        chooseInstrument(c, 7);
        // Four presses go round all four banks and land on bank 0 again.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.button_bank).performClick();
        }
        assertEquals("Bank 0", a.bankButton.getText().toString());
        // Quantize 1/32 divides the 800-pixel grid into 32 steps of 25.
        a.findViewById(R.id.button_quantize).performClick();
        check(latest(), R.id.option1);
        ok(latest());
        // The panel gets its surface and is drawn again before the tap, now with 32 steps.
        showSurface(a.patternPanel);
        // x 990 is (990 - 200) / 25 = step 31, start 31/32 = 0.96875, length 1/32 = 0.03125.
        tap(a.patternPanel, 990, 10);
        assertEquals("36@0.96875+0.03125 ", notes(a.pattern));
    }

    @Test
    public void chosenPatternReplacesOrMerges() throws Exception {
        // Two piano templates, arp and old, and one drum template, beat; the melodic chooser lists
        // only the piano ones.
        MultiSample piano = TestSupport.instrument(main.appStatus, 2, "piano", 60);
        TestSupport.template(main.appStatus, piano, "arp", 2, 64, 67);
        TestSupport.template(main.appStatus, piano, "old", 1, 72);
        TestSupport.template(main.appStatus, TestSupport.instrument(main.appStatus, 1, "drums", 36), "beat", 1, 36);
        ActivityController<SlotEditActivity> se = openSlotEditor();
        ActivityController<MelodicPatternEditActivity> c = newPattern(se, R.id.option1, MelodicPatternEditActivity.class);
        MelodicPatternEditActivity a = c.get();
        chooseInstrument(c, 5);
        // x 110 is step 0 and y 260 is row 5: key 54 at start 0.
        tap(a.patternPanel, 110, 260);
        // Two presses of next move the shown bar to 2, where a merged template is placed.
        a.findViewById(R.id.button_next).performClick();
        a.findViewById(R.id.button_next).performClick();

        // the melodic templates by name: name, instrument, bars; preview; "old" deleted after asking
        PatternChooserActivity p = loadPattern(c);
        ListView list = p.patternList;
        shadowOf(list).populateItems();
        // Only arp and old appear; the drum template is left out of the melodic chooser.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("arp piano 2 bars", text(row, R.id.name) + " " + text(row, R.id.instrumentName) + " " + text(row, R.id.bars));
        // The preview plays through the chooser's own previewPlayer, not through the editor.
        row.findViewById(R.id.button_play_pattern).performClick();
        assertTrue("the preview is heard", TestSupport.loudestMix(p.previewPlayer, 1500) > 1000);
        // Rows are laid out again after the preview, before the delete button is reached.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.button_delete_pattern).performClick();
        // Confirming deletes "old": the list drops to one row, and the stored templates go from
        // three to two.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, list.getCount());
        assertEquals(2, main.appStatus.query(Pattern.class, "template=1").size());

        // "No" merges the template at the shown bar (2)
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.button_select_pattern).performClick();
        // "No" merges: arp's notes at 0 and 0.25 move one bar to 1.0 and 1.25, beside the existing
        // 54 at 0.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        back(c, p);
        assertEquals("54@0.0+0.0625 64@1.0+0.25 67@1.25+0.25 ", notes(a.pattern));
        // "Yes" replaces the pattern
        p = loadPattern(c);
        shadowOf(p.patternList).populateItems();
        p.patternList.getChildAt(0).findViewById(R.id.button_select_pattern).performClick();
        // "Yes" replaces every note, and the name field takes the template's name.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(c, p);
        assertEquals("arp 64@0.0+0.25 67@0.25+0.25 ", a.patternNameEdit.getText() + " " + notes(a.pattern));

        // the slot editor's "Add pattern": every type, the chosen one goes into the slot
        a.onBackPressed();
        // The changes dialog is answered with the positive button before the return to the slot
        // editor.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(se, a);
        // This chooser is not limited to one type, so it lists arp and beat; row 1 is beat.
        se.get().onAddPattern(null);
        p = open(se, PatternChooserActivity.class).get();
        shadowOf(p.patternList).populateItems();
        assertEquals(2, p.patternList.getCount());
        p.patternList.getChildAt(1).findViewById(R.id.button_select_pattern).performClick();
        back(se, p);
        assertEquals("beat", se.get().slot.getSamplesInSlot().get(0).getPattern().getName());

        // The export runs on a PatternSyncThread; finishThreads waits for it before the zip is
        // checked to be non-empty.
        p.onExportPatterns(null);
        TestSupport.finishThreads(PatternSyncThread.class);
        assertTrue(new File(SampleUtils.getExportDir(), "uFXloops/export/patterns.zip").length() > 0);
    }

    @Test
    public void midiFileIsImportedIntoPattern() throws Exception {
        TestSupport.instrument(main.appStatus, 2, "piano", 60);
        File dir = new File(SampleUtils.getExportDir(), "uFXloops/midi/examples");
        // mkdirs creates the folder path before the file is written into it.
        dir.mkdirs();
        writeMidi(new File(dir, "song.mid"));
        ActivityController<SlotEditActivity> se = openSlotEditor();
        ActivityController<MelodicPatternEditActivity> c = newPattern(se, R.id.option1, MelodicPatternEditActivity.class);
        MelodicPatternEditActivity a = c.get();
        chooseInstrument(c, 5);

        // Load, "MIDI file", the file in the chooser
        a.onLoadPatternClicked(null);
        ok(latest());
        FileChooserActivity files = open(c, FileChooserActivity.class).get();
        ListView list = files.getListView();
        shadowOf(list).populateItems();
        // The third row is clicked; Select then returns the file to the editor.
        list.performItemClick(list.getChildAt(2), 2, 0);
        files.findViewById(R.id.fdButtonSelect).performClick();
        back(c, files);

        // two tracks with notes: "lead" is previewed and chosen
        AlertDialog tracks = latest();
        // Radio button 1 is "lead", track 1 of the file, and its preview is written as song-1.mid.
        assertEquals("lead", ((RadioButton) a.trackGroup.getChildAt(1)).getText().toString());
        File preview = new File(SampleUtils.getExportDir(), "uFXloops/midi/temp/song-1.mid");
        // The shadow media player only prepares sources it has info for; registering a 1000 ms
        // duration lets play1 start, so isPlaying holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracks.findViewById(R.id.play1).performClick();
        assertTrue(a.trackPlayer.isPlaying());
        ok(tracks);

        // its two channels; channel 0 from bar 1, two bars
        ActivityController<MidiImportActivity> mc = open(c, MidiImportActivity.class);
        MidiImportActivity m = mc.get();
        // settle lets the import screen read the file before its info lines are checked.
        settle();
        // The last note ends at tick 768 + 192 = 960, which is 2.5 bars at 384 ticks a bar and is
        // shown as 3; the tempo event gives 140.
        assertEquals("MIDI Track: 3 bars, Tempo: 140 BPM", text(m, R.id.trackinfo));
        LinearLayout channels = m.findViewById(R.id.channelButtons);
        // Channel 1's single note starts at tick 0, so the info line reports bar 0, and lead uses
        // two channels.
        channels.getChildAt(1).performClick();
        settle();
        assertEquals("First note in bar 0, MIDI Channels: 2", text(m, R.id.trackinfo2));
        // Channel 0 is chosen; playing it writes song-1-0.mid.
        channels.getChildAt(0).performClick();
        settle();
        File channelFile = new File(SampleUtils.getExportDir(), "uFXloops/midi/temp/song-1-0.mid");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channelFile.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        m.findViewById(R.id.playChannel).performClick();
        assertTrue(channelFile.exists());
        // Start bar 1 with two bars: 60 at tick 384 becomes 0.0, 64 at 480 becomes 96 / 384 =
        // 0.25, and 67 at 768 becomes 1.0 with length 192 / 384 = 0.5.
        m.onSliderValueChanged(find(m, R.id.startbarslider), 1f, "1");
        m.onSliderValueChanged(find(m, R.id.barsslider), 2f, "2");
        m.onImportClicked(null);
        back(c, m);
        assertEquals("song-1 60@0.0+0.25 64@0.25+0.25 67@1.0+0.5 ", a.patternNameEdit.getText() + " " + notes(a.pattern));

        // then the offer to take the file's tempo for the part
        dialog(a.getString(R.string.change_part_bpm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work before the part is read back from the database.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(140.0, main.appStatus.queryFirst(Part.class, se.get().slot.getPart().getUniqueId()).getBpm(), 0);
        assertEquals(140.0, a.pattern.getBpm(), 0);
    }

    @Test
    public void patternIsExportedToMidiAndReadBack() throws Exception {
        TestSupport.instrument(main.appStatus, 1, "drums", 36, 38);
        ActivityController<SlotEditActivity> se = openSlotEditor();
        ActivityController<PercussivePatternEditActivity> c = newPattern(se, R.id.option2, PercussivePatternEditActivity.class);
        PercussivePatternEditActivity a = c.get();
        chooseInstrument(c, 6);
        // Key 36 at step 0 without accent; then accent goes on, and x 410, y 110 is step 4 in row
        // 1, key 38.
        tap(a.patternPanel, 210, 10);
        a.findViewById(R.id.button_accented).performClick();
        tap(a.patternPanel, 410, 110);
        // the tempo slider moved to 100 bpm: the file gets that tempo
        a.onSliderValueChanged(a.bpmSlider, 100f, "100");
        a.patternNameEdit.setText("beat");
        // The file name checked below uses the pattern's id after this save.
        a.findViewById(R.id.button_save).performClick();
        settle();

        // a free user gets only the template
        a.findViewById(R.id.button_save_as_template).performClick();
        // A free user sees option1 disabled and option2 checked; the negative button closes the
        // dialog without writing.
        AlertDialog d = latest();
        assertFalse(d.findViewById(R.id.option1).isEnabled());
        assertTrue(((RadioButton) d.findViewById(R.id.option2)).isChecked());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With premium set, ok on the preset choice writes the MIDI file and shows a toast with
        // its path.
        UserStatusHelper.setUserStatus(main.appStatus, "premium", "true");
        a.findViewById(R.id.button_save_as_template).performClick();
        ok(latest());
        File file = new File(SampleUtils.getExportDir(), "uFXloops/midi/savedfiles/beat_" + a.pattern.getId() + ".mid");
        assertEquals(file.getPath() + " written.", ShadowToast.getTextOfLatestToast());
        a_2 midi = new a_2(file);
        // The expected 100 is the tempo set on the slider.
        assertEquals(100, Math.round(((com.b.a.a.a.p) midi.c().get(0).a().last()).a()));
        // the snare's accent is its second sound, key 40; drums on channel 10
        assertEquals("g9:36:88@0 f9:36:0@120 g9:40:88@480 f9:40:0@600 ", events(midi, 1));
    }

    @Test
    public void projectMidiExportIsPremium() throws Exception {
        MultiSample piano = TestSupport.instrument(main.appStatus, 2, "piano", 60);
        MultiSample drums = TestSupport.instrument(main.appStatus, 1, "drums", 38);
        // Both templates are attached to the first stored slot in one UnitOfWork, and one save
        // must store all of it.
        Slot slot = (Slot) main.appStatus.query(Slot.class, null).get(0);
        UnitOfWork uow = new UnitOfWork(main.appStatus);
        for (Pattern pattern : new Pattern[] { TestSupport.template(main.appStatus, piano, "tune", 1, 60),
                TestSupport.template(main.appStatus, drums, "beat", 1, 38) }) {
            SampleInSlot entry = new SampleInSlot();
            entry.setSlot(slot);
            entry.setPattern(pattern);
            entry.setMultiSample(pattern.getDefaultMultiSample());
            entry.registerReferences(uow);
        }
        assertTrue(uow.save());

        ProjectChooserActivity projects = TestSupport.openProjects(main).get();
        // Option 4 of row 0's context menu is the MIDI export; a free user only gets the premium
        // dialog, checked here by its title.
        TestSupport.contextMenu(projects.projectsList, 0, R.array.projectlist_options, 4);
        assertEquals(projects.getString(R.string.midi_only_premium_title), String.valueOf(shadowOf(latest()).getTitle()));

        UserStatusHelper.setUserStatus(main.appStatus, "premium", "true");
        // The projects screen is opened again after the status change.
        projects = TestSupport.openProjects(main).get();
        exportMidi(projects);
        File folder = new File(SampleUtils.getExportDir(), "uFXloops/midi/export");
        // The closing dialog's message is the exported text followed by the folder path.
        assertEquals(projects.getString(R.string.midiexported) + " " + folder.getPath(), String.valueOf(shadowOf(latest()).getMessage()));
        a_2 midi = new a_2(new File(folder, "demo/intro.mid"));
        assertEquals(3, midi.a());
        // Index 1 holds the piano template's key 60, and index 2 holds the drum template's key 38.
        assertEquals("g0:60:88@480 f0:60:0@960 ", events(midi, 1));
        assertEquals("g9:38:88@480 f9:38:0@960 ", events(midi, 2));

        // a file in the project folder's place: the export thread reports it, and still finishes
        new File(folder, "demo/intro.mid").delete();
        new File(folder, "demo").delete();
        // A plain file named demo takes the folder's place, so writing demo/intro.mid fails and a
        // toast reports it.
        new File(folder, "demo").createNewFile();
        exportMidi(projects);
        assertEquals("Problems writing file", ShadowToast.getTextOfLatestToast());
    }

    /** The context menu's MIDI export, confirmed, until its thread reports back. */
    static void exportMidi(ProjectChooserActivity projects) throws Exception {
        // Row 0 of the projects list, option index 4.
        TestSupport.contextMenu(projects.projectsList, 0, R.array.projectlist_options, 4);
        AlertDialog confirm = latest();
        ok(confirm);
        // Stops when the latest dialog is no longer the confirmation and its message starts with
        // the exported text; otherwise it ends without failing after 100 rounds of settle, each of
        // which sleeps 5 * 40 = 200 ms.
        for (int i = 0; i < 100 && (latest() == confirm || !String.valueOf(shadowOf(latest()).getMessage())
                .startsWith(projects.getString(R.string.midiexported))); i++) {
            settle();
        }
    }

    /** Projects, the project's row, the studio in edit mode, a tap on the empty slot: the slot editor. */
    private ActivityController<SlotEditActivity> openSlotEditor() throws Exception {
        // Project row 0 opens the studio; settle lets its loading finish before its buttons are
        // used.
        SoundBoardActivity board = TestSupport.openStudio(main, 0).get();
        settle();
        // configureButton puts the board into edit mode, where the first slot's go button starts
        // the slot editor.
        board.onClick(board.configureButton);
        ((Slot) ((Rack) board.currentPart.getRacksAsList().get(0)).getSlotsAsList().get(0)).getButtonGo().performClick();
        // Built from the intent the board started, which this call consumes; the board is not
        // paused, unlike callers in open().
        return Robolectric.buildActivity(SlotEditActivity.class, shadowOf(board).getNextStartedActivity()).setup();
    }

    /** The slot editor's "New pattern" with the type's option: the editor, its panel on a 1000 x 800 or 600 surface. */
    static <T extends PatternEditActivity> ActivityController<T> newPattern(ActivityController<SlotEditActivity> se, int option, Class<T> type) {
        // onAddPattern2 shows the type dialog; the checked option picks the editor, and open()
        // asserts the started class.
        se.get().onAddPattern2(null);
        check(latest(), option);
        ok(latest());
        ActivityController<T> editor = open(se, type);
        // The surface is shown before returning, so callers can touch the panel at once.
        showSurface(editor.get().patternPanel);
        return editor;
    }

    /** The editor's instrument button: the chooser opens in the given mode and its first row is picked. */
    static void chooseInstrument(ActivityController<? extends PatternEditActivity> editor, int mode) throws Exception {
        editor.get().findViewById(R.id.button_select_default_multi).performClick();
        ActivityController<MultiSampleChooserActivity> chooser = open(editor, MultiSampleChooserActivity.class);
        // The extra defaults to 0 when it is absent, so a missing extra fails any nonzero mode.
        assertEquals(mode, chooser.getIntent().getIntExtra("SelectionMode", 0));
        // Picking row 0 finishes the chooser with a result, which back() delivers to the editor.
        shadowOf((ListView) chooser.get().findViewById(R.id.multisamples_list)).performItemClick(0);
        back(editor, chooser.get());
    }

    /** Load, "Pattern library": the pattern chooser. */
    static PatternChooserActivity loadPattern(ActivityController<? extends PatternEditActivity> editor) {
        // The source dialog appears; option2 is the library choice.
        editor.get().onLoadPatternClicked(null);
        check(latest(), R.id.option2);
        ok(latest());
        return open(editor, PatternChooserActivity.class).get();
    }

    /** The screen the caller started, opened; the caller is paused and stopped meanwhile. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> type) {
        // Peeking leaves the intent in the started list; back() later consumes it.
        Intent intent = shadowOf(caller.get()).peekNextStartedActivity();
        // Fails at once when the caller started some screen other than the expected one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The caller goes through onPause and onStop, as it would when covered by another screen.
        caller.pause().stop();
        // The same intent is reused, so extras such as SelectionMode reach the new screen; setup
        // runs create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A finished screen returns to its caller as on Android: onRestart and onStart, its result, onResume. */
    static void back(ActivityController<?> caller, Activity child) throws Exception {
        // settle first, so a child that finishes from worker results has done so before
        // isFinishing is asserted.
        settle();
        assertTrue(child.isFinishing());
        // Drops the plain start record that open() only peeked at.
        shadowOf(caller.get()).getNextStartedActivity();
        // Null when the child was started without a result request; then no result is delivered.
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        // onRestart and onStart run before the result, and onResume runs after it.
        caller.restart();
        if (request != null) {
            shadowOf(caller.get()).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        caller.resume();
        // A second settle lets threads started by the result or by onResume finish.
        settle();
    }

    /** What the SurfaceView host does: creates the surface with a canvas, then the first frame is drawn. */
    static void showSurface(PatternSurfaceView panel) {
        // Melodic panels get 1000 x 600 and any other panel 1000 x 800, the sizes behind every tap
        // coordinate.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(1000, panel instanceof MelodicPatternPanel ? 600 : 800, Bitmap.Config.ARGB_8888));
        // The holder hands out the same canvas for every lock and reports its size as the surface
        // frame; callbacks, format and size requests are ignored.
        panel.surfaceCreated(new SurfaceHolder() {
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return canvas; }
            public Canvas lockCanvas(Rect dirty) { return canvas; }
            public void unlockCanvasAndPost(Canvas c) { }
            public Rect getSurfaceFrame() { return new Rect(0, 0, canvas.getWidth(), canvas.getHeight()); }
            // No real Surface exists, so a caller gets null here.
            public Surface getSurface() { return null; }
        });
        // One frame is drawn straight away onto the same bitmap.
        panel.draw(canvas);
    }

    /**
     * A down and an up at the same point with no move between; the editors toggle a note on such a
     * pair.
     */
    static void tap(View view, float x, float y) {
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, x, y);
        TestSupport.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Lets the worker threads finish and their messages reach the main looper. */
    static void settle() throws InterruptedException {
        // Five rounds of a 40 ms sleep and a main-looper idle give background work time to post,
        // and let its messages run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then the listed save, store, load and refresh thread classes go to
        // TestSupport.finishThreads.
        TestSupport.finishThreads(SlotSaveThread.class, PatternSaveThread.class, SlotStoreThread.class,
                SlotPatternLoadThread.class, SlotPatternRefreshThread.class, PatternSampleUpdateThread.class);
    }

    /**
     * Callers assume the step just before opened this dialog.
     */
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shown dialog with this title. */
    static AlertDialog dialog(String title) {
        // Returns the first shown AlertDialog whose title matches; a null title is compared as the
        // text "null".
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        // Fails the test when no shown dialog has that title.
        throw new AssertionError("no dialog " + title);
    }

    /**
     * The view must be a CompoundButton, such as a radio button or a check box; anything else
     * throws ClassCastException.
     */
    static void check(AlertDialog dialog, int id) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(true);
    }

    static void ok(AlertDialog dialog) {
        // The positive button, then an idle so the click's posted work runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object parent, int id) {
        // The parent must be an Activity or a View and the found view a TextView; anything else
        // ends the test with a ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static InfiniteSlider find(Activity activity, int id) {
        // findViewById's generic return gives the view its InfiniteSlider type.
        return activity.findViewById(id);
    }

    /** The notes as key@start+length, "!" when accented, by start. */
    static String notes(Pattern pattern) {
        // Sorting a copy leaves the pattern's own order as it is; List.sort is stable, so notes
        // with equal starts keep that order.
        List<PatternNote> notes = new ArrayList<PatternNote>(pattern.getPatternNotes());
        notes.sort((x, y) -> Float.compare(x.getStartBar(), y.getStartBar()));
        StringBuilder text = new StringBuilder();
        for (PatternNote note : notes) {
            text.append(note.getNoteKey()).append('@').append(note.getStartBar()).append('+').append(note.getNoteLengthBars())
                    .append(note.isAccented() ? "! " : " ");
        }
        return text.toString();
    }

    /** The note events of a track as class, channel, key, velocity and tick. */
    static String events(a_2 midi, int track) {
        StringBuilder text = new StringBuilder();
        for (Object event : midi.c().get(track).a()) {
            // Only objects of classes g and f are kept; for each one, the class name, a(), d(),
            // then h() for g or 0 for f, and e() are joined as name a:d:h@e, so "g9:36:88@0" is g
            // with 9, 36, 88 and 0.
            if (event instanceof com.b.a.a.g || event instanceof com.b.a.a.f) {
                com.b.a.a.b note = (com.b.a.a.b) event;
                text.append(event.getClass().getSimpleName()).append(note.a()).append(':').append(note.d()).append(':')
                        .append(event instanceof com.b.a.a.g ? ((com.b.a.a.g) event).h() : 0).append('@').append(note.e()).append(' ');
            }
        }
        return text.toString();
    }

    /** A project "demo" with part "intro" at 120 BPM and one empty 1-bar slot. */
    static void makeProject(DatabaseHelper db) {
        UnitOfWork uow = new UnitOfWork(db);
        // One UnitOfWork registers project, part, rack and slot, each built on its parent, and
        // stores them in one save.
        TestSupport.slot(uow, TestSupport.rack(uow, TestSupport.part(uow, TestSupport.project(uow, "demo"))), null, 0);
        assertTrue(uow.save());
    }

    /** Tempo 140 in track 0; "lead" plays on channels 0 (from bar 1) and 1, "bass" on channel 2; 96 ticks a quarter. */
    static void writeMidi(File file) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        // Integer division: 60000000 / 140 = 428571 microseconds a quarter, packed into the three
        // big-endian bytes of the 0x51 tempo event.
        int microsPerQuarter = 60000000 / 140;
        sequence.createTrack().add(new MidiEvent(new MetaMessage(0x51, new byte[] { (byte) (microsPerQuarter >> 16),
                (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter }, 3), 0));
        // Lead's channel 0 notes at 384, 480 and 768 are bars 1, 1.25 and 2 at 384 ticks a bar;
        // its channel 1 note at 0 puts that channel's first note in bar 0.
        Track lead = track(sequence, "lead");
        note(lead, 0, 60, 384, 96);
        note(lead, 0, 64, 480, 96);
        note(lead, 0, 67, 768, 192);
        note(lead, 1, 48, 0, 384);
        note(track(sequence, "bass"), 2, 36, 0, 192);
        // A type 1 file keeps three separate tracks: tempo, lead and bass.
        MidiSystem.write(sequence, 1, file);
    }

    static Track track(Sequence sequence, String name) throws Exception {
        Track track = sequence.createTrack();
        // The 0x03 event carries the track name, which comes back as the radio button text in the
        // track dialog.
        track.add(new MidiEvent(new MetaMessage(0x03, name.getBytes(), name.length()), 0));
        return track;
    }

    static void note(Track track, int channel, int key, long tick, long length) throws Exception {
        // Each note is a note-on at velocity 100, followed by a note-off `length` ticks later on
        // the same channel and key.
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, 100), tick));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick + length));
    }
}
