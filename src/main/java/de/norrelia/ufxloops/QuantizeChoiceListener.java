/*
 * Confirm handler of the quantize dialog. It maps the checked radio button to a quantize value,
 * stores that value on the pattern and updates the quantize button's label. It then dismisses the
 * dialog and resets the panel.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

import de.norrelia.ufxloops.core.SampleUtils;

final class QuantizeChoiceListener implements DialogInterface.OnClickListener {

    private final RadioButton button32;
    private final RadioButton button24;
    private final RadioButton button16;
    private final RadioButton button12;
    private final RadioButton button8;
    private final RadioButton button6;
    private final RadioButton button4;
    final PatternEditActivity owner;
    private final RadioButton autoButton;

    QuantizeChoiceListener(PatternEditActivity owner, RadioButton button32, RadioButton button24, RadioButton button16, RadioButton button12, RadioButton button8, RadioButton button6, RadioButton button4, RadioButton autoButton) {
        this.owner = owner;
        this.button32 = button32;
        this.button24 = button24;
        this.button16 = button16;
        this.button12 = button12;
        this.button8 = button8;
        this.button6 = button6;
        this.button4 = button4;
        this.autoButton = autoButton;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Two chains run in turn. The first picks 32, 24 or 16, else 1. The second overrides with
        // 12, 8, 6, 4 or 1 when one of its buttons is checked, and otherwise keeps the first
        // result. So 24 alone gives 24, 8 alone gives 1 and then 8, and nothing checked gives 1.
        int j;
        if(button32.isChecked())
            j = 32;
        else
        if(button24.isChecked())
            j = 24;
        else
        if(button16.isChecked())
            j = 16;
        else
            j = 1;
        if(button12.isChecked())
            j = 12;
        else
        if(button8.isChecked())
            j = 8;
        else
        if(button6.isChecked())
            j = 6;
        else
        if(button4.isChecked())
            j = 4;
        else
        if(autoButton.isChecked())
            j = 1;
        // The pattern gets the value before the label and panel refresh, so both use the new
        // quantize.
        owner.pattern.setQuantize(j);
        owner.quantizeButton.setText(SampleUtils.quantizeLabel(owner, j));
        dialoginterface.dismiss();
        owner.resetPanel();
    }
}
