/*
 * An edit screen for melodic patterns, built on the shared pattern edit base: it sets the pattern
 * to type 2, hides the accent button and uses a MelodicPatternPanel. On resume it centres the
 * panel's octave range on the pattern's notes, registers itself as note listener and syncs the
 * solo and sustained boxes with the pattern. It also shows a help dialog that appears only once.
 * Half-bar navigation buttons move the visible bar unless playback follows the slot, and the panel
 * callbacks audition new notes and allow removal only when the slot's sample has a matching sample
 * note.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

public class MelodicPatternEditActivity extends PatternEditActivity implements CompoundButton.OnCheckedChangeListener, NoteListener {

    protected Button nextButton;
    protected Button previousButton;
    protected Button toStartButton;

    protected CheckBox soloCheckBox;
    protected CheckBox sustainedCheckBox;

    protected MelodicPatternPanel melodicPanel;
    protected boolean hasLoopingSample;

    protected float defaultOctave = 4;

    /**
     * One semitone as a fraction of an octave.
     */
    protected float octaveStep = 1f / 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a pattern the screen closes and the view fields below stay unset.
        if (pattern == null) {
            finish();
        } else {
            pattern.setType(2);

            accentedButton.setVisibility(View.GONE);

            nextButton = (Button) findViewById(R.id.button_next);
            previousButton = (Button) findViewById(R.id.button_previous);
            toStartButton = (Button) findViewById(R.id.button_tostart);

            soloCheckBox = (CheckBox) findViewById(R.id.patternsolo_checkbox);
            sustainedCheckBox = (CheckBox) findViewById(R.id.patternsustained_checkbox);

            // The base class's patternPanel and melodicPanel refer to the same view.
            patternPanel = (PatternSurfaceView) findViewById(R.id.melodicPatternPanel);
            melodicPanel = (MelodicPatternPanel) patternPanel;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // adjust octave range of view for current content
        float octave = 4f;
        if (pattern.getPatternNotes() != null && pattern.getPatternNotes().size() > 0) {
            int sum = 0;
            int num = pattern.getPatternNotes().size();
            for (PatternNote pn : pattern.getPatternNotes()) {
                sum += pn.getNoteKey();
            }
            // The mean note key in octaves minus half an octave, so the notes sit mid-range; the
            // integer division drops the fraction of the mean, e.g. an average key of 54 gives 4.5
            // - 0.5 = 4.0.
            octave = sum / num / 12f - 0.5f;
            float tmp = (int) octave;
            float stepped = (int) octave;
            int counter = 0;
            // Moves up from the whole octave in semitone steps to the step at or just above the
            // computed value.
            while (stepped < octave) {
                stepped += octaveStep;
                counter++;
            }
            octave = tmp + counter * octaveStep;
            // Clamped to octaves 2 to 8, e.g. an average key of 120 gives 9.5, which becomes 8.
            if (octave > 8f) {
                octave = 8f;
            }
            if (octave < 2f) {
                octave = 2f;
            }
        }
        melodicPanel.setOctave(octave);


        // The listener is set first: setPattern may start the draw thread, which asks it.
        patternPanel.setNewNoteListener(this);
        patternPanel.setPattern(pattern, mainSampleInSlot);

        patternPanel.setAccented(false);
        patternPanel.setVelocity(0.7f);
        patternPanel.setBar(1);

        // Each box is set before its listener is attached here, so on the first resume the initial
        // sync does not reach onCheckedChanged.
        soloCheckBox.setChecked(pattern.isSolo());
        soloCheckBox.setOnCheckedChangeListener(this);

        sustainedCheckBox.setChecked(pattern.isSustained());
        sustainedCheckBox.setOnCheckedChangeListener(this);

        hasLoopingSample = false;
        // Any sample note with a nonzero loop start disables the sustained option; since the
        // listener is already attached, unchecking a checked box also calls setSustained(false) on
        // the pattern.
        if (pattern != null && pattern.getDefaultMultiSample() != null && pattern.getType() == 2) {
            for (SampleNote sn : pattern.getDefaultMultiSample().getSampleNotes()) {
                if (sn.getLoopStart() != 0) {
                    hasLoopingSample = true;
                    sustainedCheckBox.setChecked(false);
                    sustainedCheckBox.setEnabled(false);
                    break;
                }
            }
            if (!hasLoopingSample) {
                sustainedCheckBox.setEnabled(true);
            }
        }

        melodicPanel.onTick();

        AppSession.getInstance();
        // The intro dialog appears once; on later resumes the MIDI features dialog appears once,
        // so each resume shows at most one dialog.
        if (!getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("MELODIC_PATTERN_DIALOG", false)) {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("MELODIC_PATTERN_DIALOG", true).commit();
            showMessageDialog(getResources().getString(R.string.melodicpattern_title), getResources().getString(R.string.melodicpattern));
        } else {
            AppSession.getInstance();
            if (!getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("PATTERN_UPDATE_DIALOG2", false)) {

                AppSession.getInstance();
                getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("PATTERN_UPDATE_DIALOG2", true).commit();
                showMessageDialog(getResources().getString(R.string.midifeaturestitle), getResources().getString(R.string.midifeatures));
            }
        }

    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_patternmelodic_edit;
    }

    @Override
    protected final void resetPanel() {
        melodicPanel.onTick();
    }

    public void onNextClicked(View v) {
        // While the transport runs, the slot is queued or waiting to start, and follow is on, the
        // buttons do nothing because playback drives the bar.
        if (audioPlayer != null && !audioPlayer.isTransportStopped() && (audioPlayer.isActivelyQueued(mainSlot) || audioPlayer.isWaitingToStart(mainSlot)) && followButton.isSelected()) {
        } else {
            // Moves half a bar and stays within bars 1 to 16; followBar shifts by the same amount.
            if (currentBar < 16) {
                currentBar += 0.5f;
                followBar += 0.5f;
            }

            // The panel shows currentBar when follow is selected and followBar otherwise.
            if (followButton.isSelected()) {
                patternPanel.setBar(currentBar);
            } else {
                patternPanel.setBar(followBar);
            }
            updateBeatDisplay(currentBar);
        }
    }

    public void onPreviousClicked(View v) {
        if (audioPlayer != null && !audioPlayer.isTransportStopped() && (audioPlayer.isActivelyQueued(mainSlot) || audioPlayer.isWaitingToStart(mainSlot)) && followButton.isSelected()) {
        } else {
            if (currentBar > 1) {
                currentBar -= 0.5f;
                followBar -= 0.5f;
            }
            if (followButton.isSelected()) {
                patternPanel.setBar(currentBar);
            } else {
                patternPanel.setBar(followBar);
            }
            updateBeatDisplay(currentBar);
        }
    }

    public void onToStartClicked(View v) {
        if (audioPlayer != null && !audioPlayer.isTransportStopped() && (audioPlayer.isActivelyQueued(mainSlot) || audioPlayer.isWaitingToStart(mainSlot)) && followButton.isSelected()) {
        } else {
            currentBar = 1;
            followBar = 1;
            patternPanel.setBar(currentBar);
            updateBeatDisplay(currentBar);
        }
    }

    @Override
    public final void onNoteAdded(PatternNote pn) {

        auditionNote(pn);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        patternPanel.touchActive = true;

        if (buttonView == soloCheckBox) {
            if (isChecked) {
                pattern.setSolo(true);
            } else {
                // Turning solo off clears each note's solo ramps, leading note and extended
                // length.
                pattern.setSolo(false);
                for (PatternNote pn : pattern.getPatternNotes()) {
                    pn.soloRamps = null;
                    pn.leading = null;
                    pn.enhancedNoteLengthBars = 0;
                }
            }
        } else if (buttonView == sustainedCheckBox) {
            if (isChecked) {
                pattern.setSustained(true);
            } else {
                pattern.setSustained(false);
            }
        }
    }

    @Override
    public final boolean confirmNoteRemoval(PatternNote pn) {
        // Allows removal only when the slot's multi-sample, with its octave transpose and semitone
        // pitch, has a sample note for this pattern note; with no sample it returns false.
        if (mainSampleInSlot != null && mainSampleInSlot.getMultiSample() != null) {
            SampleNote sn = SampleUtils.findSampleNoteForPattern(mainSampleInSlot.getTransposeOctaves(), mainSampleInSlot.getPitchSemiTones(), mainSampleInSlot.getMultiSample(), pn);
            if (sn != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void refreshPattern() {
        melodicPanel.clearNoteStates();
    }
}
