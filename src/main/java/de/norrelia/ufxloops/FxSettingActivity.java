/*
 * An Android screen that edits one effect's parameters and, when a slot is present, that slot's
 * effect and reverb send levels. onCreate reads the shared fxSetting and slot from AppSession and
 * finishes at once if there is no fxSetting. Otherwise it finds the views, fills them from an
 * EffectSettings wrapper and the slot, and only then registers this activity as listener for every
 * control. Seek bars, sliders, radio buttons and the checkbox then write changes straight into
 * fxParams or the slot as the user moves them. Releasing the effect or reverb send bar also saves
 * the slot through a UnitOfWork. Save, cancel and back all finish with RESULT_OK.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Fx;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.EffectSettings;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.List;

public class FxSettingActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, SliderListener {

	/**
	 * Effect being edited, taken from AppSession; when it is null the screen closes in onCreate,
	 * so every other method can assume it is set.
	 */
	private FxSetting fxSetting;
	/**
	 * Slot whose send levels are edited; may be null, in which case the send controls are hidden
	 * and get no listeners.
	 */
	private Slot slot;
	private Spinner fxSpinner;
	private View slotmixLayout;
	private View reverbLayout;
	private View delayLayout;
	private View chorusLayout;
	private View flangerLayout;
	private View feedbackLayout;
	private View fxToReverbLayout;
	private SeekBar fxMixBar;
	private TextView fxSendLabel;
	private SeekBar reverbMixBar;
	private TextView reverbSendLabel;
	private SeekBar feedbackBar;
	private TextView feedbackLabel;
	/**
	 * Wrapper built from fxSetting in onCreate; all effect parameter edits go through it.
	 */
	EffectSettings fxParams;
	private RadioGroup roomsizeRadioGroup;
	private RadioButton roomsizeSmallRadio;
	private RadioButton roomsizeMediumRadio;
	private RadioButton roomsizeLargeRadio;
	private CheckBox pingpongCheckbox;
	Button quantizeButton;
	TextView quantizeDelayBarsValue;
	InfiniteSlider delayBarsSlider;
	private InfiniteSlider predelayTimeSlider;
	private TextView delayBarsText;
	private TextView predelayTimeText;
	private SeekBar fxHighCutBar;
	private TextView fxHighCutLabel;
	private SeekBar fxLowCutBar;
	private TextView fxLowCutLabel;
	private SeekBar fxToReverbBar;
	private TextView fxToReverbLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		fxSetting = AppSession.getInstance().fxSetting;
		slot = AppSession.getInstance().slot;
		
		if (fxSetting == null) {
			finish();
		} else {
			// An unset id of 0 is treated as effect 1, so the spinner selection and the visibility
			// switch below have a matching case.
			if (fxSetting.getFxId() == 0)
				fxSetting.setFxId(1);

			setContentView(R.layout.activity_fxsetting);
			fxSpinner = (Spinner) findViewById(R.id.fxSpinner);
			List<String> list;
			// Id 101 lists the reverb names; every other id lists the delay names. The spinner is
			// disabled in both branches, so the effect type cannot be changed here.
			if (fxSetting.getFxId() == 101) {
				fxSpinner.setEnabled(false);
				list = Arrays.asList(Fx.reverbNames);
			}
			else {
				fxSpinner.setEnabled(false);
				list = Arrays.asList(Fx.delayNames);
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fxSpinner.setAdapter(dataAdapter);
			// Delay-list positions are id minus one, so id 3 selects index 2; onItemSelected
			// applies the reverse mapping, pos + 1.
			if (fxSetting.getFxId() != 101  && fxSetting.getFxId() != 0)
				fxSpinner.setSelection(fxSetting.getFxId() - 1);
			
			slotmixLayout = findViewById(R.id.slotmixLayout);
			reverbLayout = findViewById(R.id.reverbLayout);
			delayLayout = findViewById(R.id.delayLayout);
			chorusLayout = findViewById(R.id.chorusLayout);
			flangerLayout = findViewById(R.id.flangerLayout);
			feedbackLayout = findViewById(R.id.feedbackLayout);
			fxToReverbLayout = findViewById(R.id.fxToReverbLayout);
			// Called before fxParams exists, because the visibility only depends on fxSetting's id
			// and on slot.
			updateLayoutVisibility();
			fxParams = new EffectSettings(fxSetting);
			pingpongCheckbox = (CheckBox) findViewById(R.id.pingpong_checkbox);
			if (fxParams.pingPong)
				pingpongCheckbox.setChecked(true);
			quantizeButton = (Button) findViewById(R.id.button_quantize_delaybars);
			quantizeDelayBarsValue = (TextView) findViewById(R.id.quantizedelaybars_value);
			delayBarsSlider = (InfiniteSlider) findViewById(R.id.delaybarsslider);
			predelayTimeSlider = (InfiniteSlider) findViewById(R.id.predelaytimeslider);
			delayBarsText = (TextView) findViewById(R.id.delaybars_text);
			delayBarsText.setText(SampleUtils.formatMixedFraction(fxParams.delay, fxParams.delayQuantize));
			predelayTimeText = (TextView) findViewById(R.id.predelaytime_text);
			predelayTimeText.setText(fxParams.predelay + " ms");
			fxMixBar = (SeekBar) findViewById(R.id.slotFXmixbar);
			reverbMixBar = (SeekBar) findViewById(R.id.slotreverbmixbar);
			feedbackBar = (SeekBar) findViewById(R.id.feedbackbar);
			fxHighCutBar = (SeekBar) findViewById(R.id.fxHighCutbar);
			fxLowCutBar = (SeekBar) findViewById(R.id.fxLowCutbar);
			fxToReverbBar = (SeekBar) findViewById(R.id.fxtoreverbbar);
			fxSendLabel = (TextView) findViewById(R.id.fxSend_label);
			reverbSendLabel = (TextView) findViewById(R.id.reverbSend_label);
			feedbackLabel = (TextView) findViewById(R.id.feedback_label);
			fxHighCutLabel = (TextView) findViewById(R.id.fxHighCut_label);
			fxLowCutLabel = (TextView) findViewById(R.id.fxLowCut_label);
			fxToReverbLabel = (TextView) findViewById(R.id.fxToReverb_label);

			// Without a slot the send bars keep their layout defaults, and the effect-to-reverb
			// row is hidden; updateLayoutVisibility has already hidden the slot mix row.
			if (slot != null) {
				reverbMixBar.setProgress(SampleUtils.floatToPercentInt(slot.getReverbSend()));
				fxMixBar.setProgress(SampleUtils.floatToPercentInt(slot.getFxSend()));
				reverbSendLabel.setText(SampleUtils.reverbSendLabel(this, reverbMixBar.getProgress()));
				fxSendLabel.setText(SampleUtils.fxSendLabel(this, fxMixBar.getProgress()));
				fxToReverbBar.setProgress(SampleUtils.floatToPercentInt(fxParams.fxToRevSend));
				fxToReverbLabel.setText(SampleUtils.fxToReverbLabel(this, fxToReverbBar.getProgress()));
			}
			else {
				fxToReverbLayout.setVisibility(View.GONE);
			}
			// These three bars do not depend on the slot, so they are filled in both cases.
			feedbackBar.setProgress(SampleUtils.floatToPercentInt(fxParams.feedback));
			fxHighCutBar.setProgress(SampleUtils.floatToPercentInt(fxParams.highCut));
			fxLowCutBar.setProgress(SampleUtils.floatToPercentInt(fxParams.lowCut));
			feedbackLabel.setText(SampleUtils.feedbackLabel(this, feedbackBar.getProgress()));
			fxHighCutLabel.setText(SampleUtils.fxHighCutLabel(this, fxHighCutBar.getProgress()));
			fxLowCutLabel.setText(SampleUtils.fxLowCutLabel(this, fxLowCutBar.getProgress()));

			roomsizeRadioGroup = (RadioGroup) findViewById(R.id.roomsizeRadioGroup);
			roomsizeSmallRadio = (RadioButton) findViewById(R.id.roomsizeOptionSmall);
			roomsizeMediumRadio = (RadioButton) findViewById(R.id.roomsizeOptionMedium);
			roomsizeLargeRadio = (RadioButton) findViewById(R.id.roomsizeOptionLarge);
			// room size: 1 = small, 2 = medium, 3 = large
			switch (fxParams.roomSize) {
				case 1:
					roomsizeSmallRadio.setChecked(true);
					break;
				case 2:
					roomsizeMediumRadio.setChecked(true);
					break;
				case 3:
					roomsizeLargeRadio.setChecked(true);
					break;
			}

			// The delay slider works in fractions of a bar, from 1/32 to 10/32, stepped by the
			// effect's own quantize value.
			delayBarsSlider.setQuantize(fxParams.delayQuantize);
			delayBarsSlider.setMaxValue(10f / 32f);
			delayBarsSlider.setMinValue(1f / 32f);
			delayBarsSlider.setCurrentValue(fxParams.delay);
			// The predelay slider runs 0 to 100 in steps of 1 and stands for milliseconds divided
			// by 10: a stored 50 ms shows as 5, and the slider maximum equals 1000 ms.
			predelayTimeSlider.setQuantize(1);
			predelayTimeSlider.setMaxValue(100f);
			predelayTimeSlider.setMinValue(0f);
			predelayTimeSlider.setCurrentValue(fxParams.predelay / 10f);
			quantizeDelayBarsValue.setText(SampleUtils.quantizeLabel(this, fxParams.delayQuantize));

			// Listeners are attached only after all initial values are set, so the setChecked
			// calls in the room size switch do not write the room size back through
			// onCheckedChanged.
			roomsizeRadioGroup.setOnCheckedChangeListener(this);
			// The send bars only get a listener when there is a slot, which is why
			// onStopTrackingTouch can use slot for them.
			if (slot != null) {
				reverbMixBar.setOnSeekBarChangeListener(this);
				fxMixBar.setOnSeekBarChangeListener(this);
				fxToReverbBar.setOnSeekBarChangeListener(this);
			}
			feedbackBar.setOnSeekBarChangeListener(this);
			fxHighCutBar.setOnSeekBarChangeListener(this);
			fxLowCutBar.setOnSeekBarChangeListener(this);
			delayBarsSlider.setOnInfiniteSliderChangeListener(this);
			predelayTimeSlider.setOnInfiniteSliderChangeListener(this);
			pingpongCheckbox.setOnCheckedChangeListener(this);
			}
	}

	// shows only the parameter layouts that belong to the selected effect
	private void updateLayoutVisibility() {
		if (slot == null)
			slotmixLayout.setVisibility(View.GONE);
		reverbLayout.setVisibility(View.GONE);
		delayLayout.setVisibility(View.GONE);
		chorusLayout.setVisibility(View.GONE);
		flangerLayout.setVisibility(View.GONE);
		feedbackLayout.setVisibility(View.GONE);
		switch (fxSetting.getFxId()) {
			case 1:
				delayLayout.setVisibility(View.VISIBLE);
				feedbackLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				chorusLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				flangerLayout.setVisibility(View.VISIBLE);
				break;
			case 101:
				reverbLayout.setVisibility(View.VISIBLE);
				feedbackLayout.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * Every edit was already written to fxParams or the slot while the controls moved, so saving
	 * only reports RESULT_OK and closes.
	 */
	public void onSaveClicked(View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}
	/**
	 * Cancel goes through onBackPressed and so also reports RESULT_OK; nothing edited is reverted
	 * here.
	 */
	public void onCancelClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// List position 0 maps to id 1, matching the selection set in onCreate; the rows are then
		// re-shown for the new id.
		fxSetting.setFxId(pos + 1);
		updateLayoutVisibility();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds the quantize picker from a layout with eight options. Options 6 to 8 are hidden,
	 * leaving five choices that stand for quantize values 32, 24, 16, 12 and 8.
	 */
	public void onQuantize(View button) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout;
		layout = inflater.inflate(R.layout.quantize_dialog, null);
		RadioButton option1RadioButton = (RadioButton) layout.findViewById(R.id.option1);
		RadioButton option2RadioButton = (RadioButton) layout.findViewById(R.id.option2);
		RadioButton option3RadioButton = (RadioButton) layout.findViewById(R.id.option3);
		RadioButton option4RadioButton = (RadioButton) layout.findViewById(R.id.option4);
		RadioButton option5RadioButton = (RadioButton) layout.findViewById(R.id.option5);
		RadioButton option6RadioButton = (RadioButton) layout.findViewById(R.id.option6);
		RadioButton option7RadioButton = (RadioButton) layout.findViewById(R.id.option7);
		RadioButton option8RadioButton = (RadioButton) layout.findViewById(R.id.option8);
		option6RadioButton.setVisibility(View.GONE);
		option7RadioButton.setVisibility(View.GONE);
		option8RadioButton.setVisibility(View.GONE);
		// Only the delay quantize button opens the dialog; any other view does nothing.
		if (button == quantizeButton) {
			// Pre-checks the option that matches the slider's current quantize; a value outside
			// the five cases leaves every option unchecked.
			switch (delayBarsSlider.getQuantize()) {
				case 32:
					option1RadioButton.setChecked(true);
					break;
				case 24:
					option2RadioButton.setChecked(true);
					break;
				case 16:
					option3RadioButton.setChecked(true);
					break;
				case 12:
					option4RadioButton.setChecked(true);
					break;
				case 8:
					option5RadioButton.setChecked(true);
					break;
			}
			// On OK, QuantizeSettingListener is given all eight radio buttons and the pressed
			// button; cancel just closes the dialog.
			new AlertDialog.Builder(this, popupTheme).setTitle(getResources().getString(R.string.title_quantize)).setView(layout).setPositiveButton(getResources().getString(R.string.ok), new QuantizeSettingListener(this, option1RadioButton, option2RadioButton, option3RadioButton, option4RadioButton, option5RadioButton, option6RadioButton, option7RadioButton, option8RadioButton, button)).setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == roomsizeRadioGroup) {
			switch (checkedId) {
				case R.id.roomsizeOptionSmall:
					fxParams.setRoomSize(1);
					break;
				case R.id.roomsizeOptionMedium:
					fxParams.setRoomSize(2);
					break;
				case R.id.roomsizeOptionLarge:
					fxParams.setRoomSize(3);
					break;
			}
		}
	}

	/**
	 * Acts only on user drags, not on programmatic setProgress calls. Each branch updates the
	 * bar's label and writes the converted value to fxParams, or to the slot for the two send
	 * bars.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (seekBar == feedbackBar) {
				feedbackLabel.setText(SampleUtils.feedbackLabel(this, seekBar.getProgress()));
				fxParams.setFeedback(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
			else if (seekBar == fxHighCutBar) {
				fxHighCutLabel.setText(SampleUtils.fxHighCutLabel(this, seekBar.getProgress()));
				fxParams.setHighCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
			else if (seekBar == fxLowCutBar) {
				fxLowCutLabel.setText(SampleUtils.fxLowCutLabel(this, seekBar.getProgress()));
				fxParams.setLowCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
			else if (seekBar == fxMixBar && slot != null) {
				fxSendLabel.setText(SampleUtils.fxSendLabel(this, seekBar.getProgress()));
				slot.setFxSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
			else if (seekBar == reverbMixBar && slot != null) {
				reverbSendLabel.setText(SampleUtils.reverbSendLabel(this, seekBar.getProgress()));
				slot.setReverbSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
			else if (seekBar == fxToReverbBar && slot != null) {
				fxToReverbLabel.setText(SampleUtils.fxToReverbLabel(this, seekBar.getProgress()));
				fxParams.setFxToRevSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == feedbackBar) {
			feedbackLabel.setText(SampleUtils.feedbackLabel(this, seekBar.getProgress()));
			fxParams.setFeedback(SampleUtils.percentToFloatValue(seekBar.getProgress()));
		}
		else if (seekBar == fxHighCutBar) {
			fxHighCutLabel.setText(SampleUtils.fxHighCutLabel(this, seekBar.getProgress()));
			fxParams.setHighCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
		}
		else if (seekBar == fxLowCutBar) {
			fxLowCutLabel.setText(SampleUtils.fxLowCutLabel(this, seekBar.getProgress()));
			fxParams.setLowCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
		}
		else if (seekBar == fxMixBar) {
			fxSendLabel.setText(SampleUtils.fxSendLabel(this, seekBar.getProgress()));
			slot.setFxSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			UnitOfWork uow = new UnitOfWork(appStatus);
			uow.markChanged(slot);
			uow.save();
		}
		else if (seekBar == reverbMixBar) {
			reverbSendLabel.setText(SampleUtils.reverbSendLabel(this, seekBar.getProgress()));
			slot.setReverbSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			UnitOfWork uow = new UnitOfWork(appStatus);
			uow.markChanged(slot);
			uow.save();
		}
		else if (seekBar == fxToReverbBar && slot != null) {
			fxToReverbLabel.setText(SampleUtils.fxToReverbLabel(this, seekBar.getProgress()));
			fxParams.setFxToRevSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
		}
		
	}

	@Override
	public final void onSliderReleased(InfiniteSlider slider) {
	}

	@Override
	public final void onSliderValueChanged(InfiniteSlider slider, float value, String text) {
		if (slider == delayBarsSlider) {
			fxParams.setProperty("delay", value);
			fxParams.delay = value;
			delayBarsText.setText(text);
		}
		else if (slider == predelayTimeSlider) {
			// Converts slider units to milliseconds, so a slider value of 7 becomes 70 ms.
			fxParams.setProperty("predelay", value * 10f);
			fxParams.predelay = value * 10f;
			predelayTimeText.setText(fxParams.predelay + " ms");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == pingpongCheckbox) {
			// The assignment updates the pingPong field and passes the same value to setProperty
			// in one expression.
			fxParams.setProperty("pingpong", fxParams.pingPong = buttonView.isChecked());
		}
	}

}
