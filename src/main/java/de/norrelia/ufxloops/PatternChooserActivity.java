/*
 * Filters the stored templates to the type the selection mode asks for, sorts them by name and
 * fills the list, whose row buttons are looked up in three view-to-position maps to find the
 * pattern in patterns. A play button previews one pattern as a single looped slot on the shared
 * engine, and stopPreview tears that preview down on pause, delete, select or a second tap.
 * Selecting either finishes at once or first asks, through the yes and no listeners, whether to
 * replace or merge.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the stored pattern templates. SelectionMode 1 (slot editor) lists every type; the
 * editors open it with 4 (type 2), 3 (type 1), 2 (type 4) or 5 (type 3) and the extra
 * EmptyPattern. The chosen pattern is handed back in AppSession.pattern with RESULT_OK; in an
 * editor with notes, AppSession.isAutomationEnabled says replace (true) or merge at the bar (false).
 */
public class PatternChooserActivity extends BaseActivity {

    /**
     * Keyed by a row's button view and valued by its Integer index into patterns; a view that is
     * not in the map yields null and the handler ignores the tap.
     */
    Map playButtonPositions = new HashMap();
    Map deleteButtonPositions = new HashMap();
    Map selectButtonPositions = new HashMap();
    int selectionMode;
    boolean chooseOnly;
    /**
     * The pattern now previewing, or null; it is compared by id so a second tap on the same row
     * stops playback.
     */
    Pattern currentPattern;
    ImageButton playingButton;

    protected boolean emptyPattern;
    protected List patterns;
    protected ListView patternList;
    protected SlotQueue previewPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the mode is 0, so requestedType gives 0 and every type is listed.
        selectionMode = getIntent().getIntExtra("SelectionMode", 0);
        // Only the editors pass EmptyPattern: they choose a pattern to load.
        chooseOnly = getIntent().hasExtra("EmptyPattern");
        // Defaults to true, so the replace-or-merge dialog can only appear when an editor passes
        // false.
        emptyPattern = getIntent().getBooleanExtra("EmptyPattern", true);
        // Android only accepts requestWindowFeature before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_pattern_chooser);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        patternList = (ListView) findViewById(R.id.patterns_list);
        loadList();
    }

    @Override
    public void onPause() {
        // Stops the preview engine before the screen leaves the foreground.
        stopPreview();
        super.onPause();
    }

    /**
     * The pattern type that the selection mode asks for, or 0 for all types.
     */
    private int requestedType() {
        switch (selectionMode) {
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    final void loadList() {
        // Filtering uses the iterator's remove, which is the only way to drop entries while
        // looping without a ConcurrentModificationException.
        patterns = appStatus.query(Pattern.class, "template=1");
        int type = requestedType();
        for (Iterator it = patterns.iterator(); it.hasNext(); ) {
            Pattern pattern = (Pattern) it.next();
            if (type != 0 && pattern.getType() != type) {
                it.remove();
            }
        }
        // The handlers index patterns directly by row position, so the adapter must be built from
        // this same sorted list.
        Collections.sort(patterns, Pattern.nameComparator);
        patternList.setAdapter(new PatternListAdapter(this, this, SampleUtils.collectListValues(patterns)));
    }

    final void delete(Pattern pattern) {
        // Stops the preview first if it is the pattern being deleted; ids are compared as int
        // values.
        if (currentPattern != null && currentPattern.getId().intValue() == pattern.getId().intValue()) {
            stopPreview();
        }
        // The unit of work collects the pattern and its dependent rows and writes them in one
        // save.
        UnitOfWork uow = new UnitOfWork(appStatus);
        pattern.deleteWithDependencies(uow, appStatus);
        uow.save();
    }

    public void onDeletePattern(View view) {
        Integer position = (Integer) deleteButtonPositions.get(view);
        if (position != null) {
            Pattern pattern = (Pattern) patterns.get(position.intValue());
            // The title is shortened to 25 characters in the middle; the deletion itself runs in
            // PatternDeleteConfirmListener.
            new ConfirmDialogBuilder(this, dialogTheme).setTitle(SampleUtils.abbreviateMiddle(pattern.getName(), 25))
                    .setMessage(getResources().getString(R.string.delete_pattern_confirm))
                    .setPositiveButton(getResources().getString(R.string.yes), new PatternDeleteConfirmListener(this, pattern))
                    .setNegativeButton(getResources().getString(R.string.no), null).show();
        }
    }

    public void onSelectPattern(View view) {
        Integer position = (Integer) selectButtonPositions.get(view);
        if (position == null) {
            return;
        }
        // The preview is stopped before the pattern is handed back, so it does not keep playing.
        stopPreview();
        AppSession.getInstance().pattern = (Pattern) patterns.get(position.intValue());
        if (chooseOnly && !emptyPattern) {
            // The editor's pattern has notes: yes replaces it, no merges at the current bar.
            new ConfirmDialogBuilder(this, dialogTheme).setTitle(getResources().getString(R.string.pattern_import_title))
                    .setMessage(getResources().getString(R.string.pattern_replace_message))
                    .setPositiveButton(getResources().getString(R.string.yes), new PatternChooserYesListener(this))
                    .setNegativeButton(getResources().getString(R.string.no), new PatternChooserNoListener(this)).show();
        } else {
            // On this path the result always means replace.
            AppSession.getInstance().isAutomationEnabled = true;
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Plays the row's pattern in a loop with its instrument; the playing row's button stops it.
     */
    public void onPlayPattern(View view) {
        Integer position = (Integer) playButtonPositions.get(view);
        if (position == null) {
            return;
        }
        Pattern pattern = (Pattern) patterns.get(position.intValue());
        // Must be worked out before stopPreview, which clears currentPattern; a tap on the playing
        // row only stops.
        boolean wasPlaying = currentPattern != null && currentPattern.getId().intValue() == pattern.getId().intValue();
        stopPreview();
        if (wasPlaying) {
            return;
        }
        // A pattern with no default instrument cannot be previewed and only shows a hint.
        pattern.loadDefaultMultiSample(appStatus);
        if (pattern.getDefaultMultiSample() == null) {
            Toast.makeText(this, getResources().getString(R.string.selectInstrumentFirst), Toast.LENGTH_SHORT).show();
            return;
        }
        // Notes and every sample note's sample are loaded before the slot is cached.
        pattern.loadPatternNotes(appStatus);
        pattern.getDefaultMultiSample().loadSampleNotes(appStatus);
        for (Iterator it = pattern.getDefaultMultiSample().getSampleNotes().iterator(); it.hasNext(); ) {
            ((SampleNote) it.next()).resolveSample(appStatus);
        }
        // A length of 0 bars is treated as 1 so the looped slot has a length.
        float bars = pattern.getBars() != 0f ? pattern.getBars() : 1f;
        // A one-slot arrangement at full volume, whose single sample loops and plays for exactly
        // the pattern's length.
        Slot slot = new Slot();
        slot.setVolume(1.0f);
        slot.setLooped(true);
        slot.setBars(bars);
        SampleInSlot sampleInSlot = new SampleInSlot();
        sampleInSlot.setId(0);
        sampleInSlot.setVolume(1.0f);
        sampleInSlot.setPattern(pattern);
        sampleInSlot.setMultiSample(pattern.getDefaultMultiSample());
        sampleInSlot.setLoopBars(bars);
        sampleInSlot.setPlayBars(bars);
        sampleInSlot.setSlot(slot);
        slot.addSample(sampleInSlot);
        pattern.setSampleInSlot(sampleInSlot);
        SampleCache.INSTANCE.cacheSlot(sampleInSlot);

        // The caller's bpm extra wins; without it the pattern's bpm is used, and a pattern bpm of
        // 0 gives 120.
        double bpm = getIntent().getDoubleExtra("bpm", pattern.getBpm() != 0 ? pattern.getBpm() : 120.0d);
        previewPlayer = AppSession.getInstance().obtainEngine(bpm);
        // With no engine nothing plays and currentPattern stays null.
        if (previewPlayer == null) {
            return;
        }
        // Reset and clear first so only the preview slot is queued.
        previewPlayer.reset();
        previewPlayer.clearAllSlots();
        previewPlayer.queueSlot(slot);
        previewPlayer.startPlayback(AppSession.getInstance().playbackRate, true);
        // Recorded only once playback has started, so the stop icon is never shown without sound.
        currentPattern = pattern;
        playingButton = (ImageButton) view;
        playingButton.setImageResource(R.drawable.button_stop_big);
    }

    /**
     * Can be called any number of times; it releases the engine reference, restores the play icon
     * and clears currentPattern.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.reset();
            previewPlayer.clearAllSlots();
            previewPlayer = null;
        }
        if (playingButton != null) {
            playingButton.setImageResource(R.drawable.button_play_big);
            playingButton = null;
        }
        currentPattern = null;
    }

    /**
     * Writes all templates to uFXloops/export/patterns.zip in the background.
     */
    public void onExportPatterns(View view) {
        // The export runs on its own thread; the toast shows at once, without waiting for it to
        // finish.
        new PatternSyncThread(this).start();
        Toast.makeText(this, getResources().getString(R.string.exporting), Toast.LENGTH_SHORT).show();
    }
}
