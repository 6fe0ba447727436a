/*
 * Dialog button handler that sets the BPM slider's quantize step to 10 when its single radio
 * button is checked and to 1 otherwise, shows the matching label from SampleUtils.quantizeLabel,
 * and dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

import de.norrelia.ufxloops.core.SampleUtils;

final class QuantizeOnClickListener implements DialogInterface.OnClickListener {
    final SampleEditActivity activity;
    private final RadioButton button;

    QuantizeOnClickListener(final SampleEditActivity activity,
            final RadioButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        int quantize = 1;
        if (button.isChecked()) {
            quantize = 10;
        }
        activity.bpmSlider.setQuantize(quantize);
        activity.quantizeBpmValue.setText(SampleUtils.quantizeLabel(activity, quantize));
        dialog.dismiss();
    }
}
