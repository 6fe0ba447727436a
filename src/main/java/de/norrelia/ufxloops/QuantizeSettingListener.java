/*
 * Dialog button handler that reads which quantize radio button is checked and, when the dialog
 * belongs to the delay quantize button, applies the value to the delay slider, the fx parameters
 * and the shown label before dismissing.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import de.norrelia.ufxloops.core.SampleUtils;

final class QuantizeSettingListener implements DialogInterface.OnClickListener
{
	final FxSettingActivity activity;

	private final RadioButton radio32;
	private final RadioButton radio24;
	private final RadioButton radio16;
	private final RadioButton radio12;
	private final RadioButton radio8;
	private final RadioButton radio6;
	private final RadioButton radio4;
	private final RadioButton radio1;

	private final View quantizeGroup;


	QuantizeSettingListener(FxSettingActivity activity, RadioButton radio32, RadioButton radio24, RadioButton radio16, RadioButton radio12, RadioButton radio8, RadioButton radio6, RadioButton radio4, RadioButton radio1, View quantizeGroup)
	{
		this.activity = activity;
		this.radio32 = radio32;
		this.radio24 = radio24;
		this.radio16 = radio16;
		this.radio12 = radio12;
		this.radio8 = radio8;
		this.radio6 = radio6;
		this.radio4 = radio4;
		this.radio1 = radio1;
		this.quantizeGroup = quantizeGroup;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// The first checked button in the order 32, 24, 16, 12, 8, 6, 4, 1 wins; with none checked
		// the value stays 1.
		int quantize = 1;
		if (radio32.isChecked())
			quantize = 32;
		else if (radio24.isChecked())
			quantize = 24;
		else if (radio16.isChecked())
			quantize = 16;
		else if (radio12.isChecked())
			quantize = 12;
		else if (radio8.isChecked())
			quantize = 8;
		else if (radio6.isChecked())
			quantize = 6;
		else if (radio4.isChecked())
			quantize = 4;
		else if (radio1.isChecked())
			quantize = 1;

		// An identity comparison: dialogs for any other group are dismissed without a change.
		if (quantizeGroup == activity.quantizeButton) {
			activity.delayBarsSlider.setQuantize(quantize);
			activity.fxParams.delayQuantize = quantize;
			// The value goes both into the delayQuantize field and into the named property.
			activity.fxParams.setProperty("delayQuantize", quantize);
			activity.quantizeDelayBarsValue.setText(SampleUtils.quantizeLabel(activity, quantize));
		}
		dialog.dismiss();
	}

}
