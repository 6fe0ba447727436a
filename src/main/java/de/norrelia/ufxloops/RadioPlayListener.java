package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

/**
 * Confirm handler that saves the template or exports the pattern to MIDI, according to which of
 * the two radio buttons is checked.
 */
final class RadioPlayListener implements DialogInterface.OnClickListener {

    private final RadioButton autoButton;
    private final RadioButton manualButton;
    final PatternEditActivity owner;

    RadioPlayListener(PatternEditActivity owner, RadioButton autoButton, RadioButton manualButton) {
        this.owner = owner;
        this.autoButton = autoButton;
        this.manualButton = manualButton;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Checked order decides: auto wins over manual. If neither is checked, nothing is saved,
        // but the dialog still closes.
        if(autoButton.isChecked())
            owner.saveTemplate();
        else
        if(manualButton.isChecked())
            owner.exportPatternToMidi();
        dialoginterface.dismiss();
    }
}
