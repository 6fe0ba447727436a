/*
 * Binds the percussive panel and the eight beat buttons after the base editor has loaded the
 * pattern, and closes if there is none. On each resume the panel is given this editor as its note
 * listener, then the pattern, accent, a fixed velocity of 0.7 and the current bar. The bank button
 * cycles only through the banks of the pattern's type, and the beat buttons move the shown bar. An
 * added note is auditioned, and a removal is confirmed only when the instrument has a sample for
 * that note.
 */
package de.norrelia.ufxloops;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.SampleUtils;

/**
 * Editor for drum (type 1), sampler (type 3) and percussion (type 4) patterns: 8 rows for each
 * bank, the beat buttons choose the bar and the accent button applies to new notes. Drums use
 * banks 0 and 1 (the first 16 drum keys), percussion banks 2 and 3, the sampler all four.
 */
public class PercussivePatternEditActivity extends PatternEditActivity implements NoteListener {

    protected PercussivePatternPanel percussivePanel;
    protected Button bankButton;
    protected Button[] beatButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a pattern the screen closes before any view is bound.
        if (pattern == null) {
            finish();
        } else {
            patternPanel = (PatternSurfaceView) findViewById(R.id.percussivePatternPanel);
            percussivePanel = (PercussivePatternPanel) patternPanel;
            bankButton = (Button) findViewById(R.id.button_bank);

            // These beatButton fields are not declared here; the array puts the button for bar i+1
            // at index i.
            beatButton1 = (Button) findViewById(R.id.button_beat1);
            beatButton2 = (Button) findViewById(R.id.button_beat2);
            beatButton3 = (Button) findViewById(R.id.button_beat3);
            beatButton4 = (Button) findViewById(R.id.button_beat4);
            beatButton5 = (Button) findViewById(R.id.button_beat5);
            beatButton6 = (Button) findViewById(R.id.button_beat6);
            beatButton7 = (Button) findViewById(R.id.button_beat7);
            beatButton8 = (Button) findViewById(R.id.button_beat8);
            beatButtons = new Button[] { beatButton1, beatButton2, beatButton3, beatButton4, beatButton5, beatButton6,
                    beatButton7, beatButton8 };

            percussivePanel.setBank(firstBank());
            bankButton.setText("Bank " + percussivePanel.getBank());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is set first: setPattern may start the draw thread.
        patternPanel.setNewNoteListener(this);
        patternPanel.setPattern(pattern, mainSampleInSlot);
        patternPanel.setAccented(accented);
        patternPanel.setVelocity(0.7f);
        patternPanel.setBar(currentBar);
        // currentBar is a float; its whole part picks the selected button.
        selectBeatButton((int) currentBar);

        percussivePanel.onTick();
    }

    /**
     * Drums start at bank 0, percussion at bank 2.
     */
    private int firstBank() {
        // Type 4 starts at bank 2; every other type starts at bank 0.
        return pattern.getType() == 4 ? 2 : 0;
    }

    private int bankCount() {
        // The sampler (type 3) has 4 banks; the other types have 2.
        return pattern.getType() == 3 ? 4 : 2;
    }

    public void onBankClicked(View v) {
        // Steps inside the type's range and wraps: percussion at bank 3 gives 2 + (3 - 2 + 1) % 2
        // = 2, and the sampler at bank 3 gives 0 + 4 % 4 = 0.
        int next = firstBank() + (percussivePanel.getBank() - firstBank() + 1) % bankCount();
        percussivePanel.setBank(next);
        bankButton.setText("Bank " + next);
    }

    /**
     * Beat button n shows bar n; bars past the pattern's length are not offered.
     */
    public void onBeatClicked(View v) {
        for (int i = 0; i < beatButtons.length; i++) {
            // With a 2-bar pattern buttons 3 to 8 do nothing; with 1.5 bars only button 1 works.
            if (v == beatButtons[i] && i + 1 <= pattern.getBars()) {
                currentBar = i + 1;
                followBar = currentBar;
                patternPanel.setBar(currentBar);
                selectBeatButton(i + 1);
                updateBeatDisplay(currentBar);
            }
        }
    }

    private void selectBeatButton(int bar) {
        for (int i = 0; i < beatButtons.length; i++) {
            beatButtons[i].setSelected(i + 1 == bar);
        }
    }

    @Override
    protected void onPlaybackStopped() {
        // After playback stops, the selection returns to the edited bar.
        selectBeatButton((int) currentBar);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_patternpercussive_edit;
    }

    @Override
    protected final void resetPanel() {
        percussivePanel.onTick();
    }

    @Override
    protected final void refreshPattern() {
        // Only the melodic editor's transpose calls this.
    }

    @Override
    public final void onNoteAdded(PatternNote pn) {
        // Plays the new note right away so it can be heard.
        auditionNote(pn);
    }

    @Override
    public final boolean confirmNoteRemoval(PatternNote pn) {
        // True only when the slot's instrument has a sample note for this note under the slot's
        // octave transpose and pitch; with no slot or instrument the removal is refused.
        if (mainSampleInSlot != null && mainSampleInSlot.getMultiSample() != null) {
            SampleNote sn = SampleUtils.findSampleNoteForPattern(mainSampleInSlot.getTransposeOctaves(), mainSampleInSlot.getPitchSemiTones(), mainSampleInSlot.getMultiSample(), pn);
            return sn != null;
        }
        return false;
    }
}
