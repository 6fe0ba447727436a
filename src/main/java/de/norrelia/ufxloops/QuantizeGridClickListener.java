/*
 * Dialog button handler that turns the checked radio buttons into one bars quantize step, applies
 * it to the editor's bars slider, shows its label from SampleUtils.quantizeLabel, and dismisses
 * the dialog. The buttons are read in two fixed-priority chains, and the first checked button in
 * each chain wins.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

import de.norrelia.ufxloops.core.SampleUtils;

final class QuantizeGridClickListener implements DialogInterface.OnClickListener {
    final SampleEditActivity activity;
    private final RadioButton button32Bars, button24Bars, button16Bars,
            button12Bars, button8Bars, button6Bars, button4Bars,
            buttonNoQuantize;

    QuantizeGridClickListener(final SampleEditActivity activity,
            final RadioButton button32Bars, final RadioButton button24Bars,
            final RadioButton button16Bars, final RadioButton button12Bars,
            final RadioButton button8Bars, final RadioButton button6Bars,
            final RadioButton button4Bars, final RadioButton buttonNoQuantize) {
        this.activity = activity;
        this.button32Bars = button32Bars;
        this.button24Bars = button24Bars;
        this.button16Bars = button16Bars;
        this.button12Bars = button12Bars;
        this.button8Bars = button8Bars;
        this.button6Bars = button6Bars;
        this.button4Bars = button4Bars;
        this.buttonNoQuantize = buttonNoQuantize;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        int gridQuantize = 32;
        int quantize = 1;
        // First chain gives 32, 24 or 16 as checked, or else 1. This value is used only when no
        // button in the second chain is checked.
        if (button32Bars.isChecked()) {
            gridQuantize = 32;
        } else if (button24Bars.isChecked()) {
            gridQuantize = 24;
        } else if (button16Bars.isChecked()) {
            gridQuantize = 16;
        } else {
            gridQuantize = 1;
        }
        // Any checked button in this chain overrides the first. For example, with 24 and 8 checked
        // the result is 8, and with only 24 checked it falls through to 24.
        if (button12Bars.isChecked()) {
            quantize = 12;
        } else if (button8Bars.isChecked()) {
            quantize = 8;
        } else if (button6Bars.isChecked()) {
            quantize = 6;
        } else if (button4Bars.isChecked()) {
            quantize = 4;
        } else if (buttonNoQuantize.isChecked()){
            quantize = 1;
        } else {
            quantize = gridQuantize;
        }
        activity.barsSlider.setQuantize(quantize);
        activity.quantizeBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
        dialog.dismiss();
    }

}
