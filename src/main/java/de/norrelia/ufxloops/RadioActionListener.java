/*
 * Confirm handler that opens the pattern chooser when the browser button is checked, or the MIDI
 * chooser when the skin button is. With neither checked it only closes the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

final class RadioActionListener implements DialogInterface.OnClickListener {

    private final RadioButton browserButton;
    private final RadioButton skinButton;
    final PatternEditActivity owner;

    RadioActionListener(PatternEditActivity owner, RadioButton browserButton, RadioButton skinButton) {
        this.owner = owner;
        this.browserButton = browserButton;
        this.skinButton = skinButton;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if(browserButton.isChecked())
            owner.openPatternChooser();
        else
        if(skinButton.isChecked())
            owner.openMidiChooser();
        // Dismissal runs in every case, after any chooser has been opened.
        dialoginterface.dismiss();
    }
}
