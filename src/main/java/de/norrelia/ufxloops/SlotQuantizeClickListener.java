/*
 * Dialog button handler for the slot editor that turns the checked radio buttons into one quantize
 * step and applies it to whichever of four sliders target names, matched against the activity's
 * quantize buttons by identity. The step is built from two chains, as in
 * QuantizeGridClickListener: 32, 24 or 16 serve as the fallback, overridden by 12, 8, 6, 4 or none
 * (1) when one of those is checked. Setting slot bars can raise play and loop bars, and setting
 * play bars can raise loop bars, whenever their step is lower.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import de.norrelia.ufxloops.core.SampleUtils;

final class SlotQuantizeClickListener implements DialogInterface.OnClickListener {
    final SampleInSlotEditActivity activity;
    private final RadioButton button32Bars, button24Bars, button16Bars, button12Bars,
    							button8Bars, button6Bars, button4Bars, buttonNoQuantize;
    /**
     * One of the activity's four quantize buttons. If it matches none of them, the click only
     * dismisses the dialog.
     */
    private final View target;

    SlotQuantizeClickListener(final SampleInSlotEditActivity activity,
            final RadioButton button32Bars, final RadioButton button24Bars,
            final RadioButton button16Bars, final RadioButton button12Bars,
            final RadioButton button8Bars, final RadioButton button6Bars,
            final RadioButton button4Bars, final RadioButton buttonNoQuantize,
            final View target) {
        this.activity = activity;
        this.button32Bars = button32Bars;
        this.button24Bars = button24Bars;
        this.button16Bars = button16Bars;
        this.button12Bars = button12Bars;
        this.button8Bars = button8Bars;
        this.button6Bars = button6Bars;
        this.button4Bars = button4Bars;
        this.buttonNoQuantize = buttonNoQuantize;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        int gridQuantize = 32;
        int quantize = 1;
        if (button32Bars.isChecked()) {
            gridQuantize = 32;
        } else if (button24Bars.isChecked()) {
            gridQuantize = 24;
        } else if (button16Bars.isChecked()) {
            gridQuantize = 16;
        } else {
            gridQuantize = 1;
        }
        // For example, 16 and 4 checked gives 4, 16 alone gives 16, and nothing checked gives 1.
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
        if (target == activity.quantizeLoopBarsButton) {
    		// Loop bars: the slider, the stored slot value and the label are updated, and no other
    		// slider changes.
    		activity.loopBarsSlider.setQuantize(quantize);
            activity.sampleInSlot.setQuantizeLoopBars(quantize);
            activity.quantizeLoopBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
        } else if (target == activity.quantizePlayBarsButton) {
            activity.sampleInSlot.setQuantizePlayBars(quantize);
            activity.playBarsSlider.setQuantize(quantize);
            activity.quantizePlayBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
            // Keeps loop bars from staying finer than the new play step. For example, loop at 4
            // with play set to 8 raises loop to 8, while loop at 12 stays.
            if (activity.loopBarsSlider.getQuantize() < quantize) {
            	activity.loopBarsSlider.setQuantize(quantize);
            	activity.sampleInSlot.setQuantizeLoopBars(quantize);
            	activity.quantizeLoopBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
            }
        } else if (target == activity.quantizeSlotBarsButton) {
            activity.slotBarsSlider.setQuantize(quantize);
            activity.quantizeSlotBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
            // Play bars and then loop bars are raised only where lower. For example, slot set to
            // 12 with play at 8 and loop at 16 gives play 12 and leaves loop at 16.
            if (activity.playBarsSlider.getQuantize() < quantize) {
            	activity.sampleInSlot.setQuantizePlayBars(quantize);
            	activity.playBarsSlider.setQuantize(quantize);
            	activity.quantizePlayBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
            }
            if (activity.loopBarsSlider.getQuantize() < quantize) {
            	activity.loopBarsSlider.setQuantize(quantize);
            	activity.sampleInSlot.setQuantizeLoopBars(quantize);
            	activity.quantizeLoopBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
            }
            activity.slotBarsSlider.setQuantize(quantize);
            activity.quantizeSlotBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
        } else if (target == activity.quantizeStartBarButton) {
        	// Start bar is set on its own, on the slot as well as on its slider and label.
        	activity.sampleInSlot.setQuantizeStartBar(quantize);
            activity.startBarSlider.setQuantize(quantize);
            activity.quantizeStartBarValue.setText(SampleUtils.quantizeLabel(activity, quantize));
        }

        dialog.dismiss();
    }

}
