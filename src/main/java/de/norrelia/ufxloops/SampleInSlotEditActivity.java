/*
 * Edits one SampleInSlot taken from the shared AppSession: slot length, play and loop lengths,
 * start bar, loop count, pitch, detune, speed, transpose, volume, balance, sample start/end
 * frames, and EQ, bit-crusher and distorter settings. onCreate fills the form from the model and
 * attaches listeners only afterwards, and the listeners write each user change straight into that
 * shared object. Save and back read the sliders once more, persist through a UnitOfWork and start
 * a SlotUpdateRunnable. The bar sliders are chained so that slot bars cap play bars and play bars
 * cap loop bars. FX changes ask a RedrawThread for a redraw, and automation is edited in
 * AutomationActivity under request code 1.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for editing a sample in a slot.
 */
public class SampleInSlotEditActivity extends BaseActivity implements
		OnClickListener,OnItemSelectedListener,OnCheckedChangeListener,OnSeekBarChangeListener,SliderListener {

	/**
	 * Labels beside the four quantize buttons; each is set with the same value handed to the
	 * matching slider's setQuantize, so label and slider stay in step.
	 */
	TextView quantizeSlotBarsValue;
	TextView quantizePlayBarsValue;
	TextView quantizeStartBarValue;
	TextView quantizeLoopBarsValue;

	/**
	 * 3 shows only the FX panel, 2 shows loop controls, and any other value shows sample controls;
	 * onCreate forces 2 when there is no sample, so later code can test for loop mode with
	 * editMode == 2 alone.
	 */
	private int editMode;

	private View volumeBalancePitchSpeedLayout;
	private View fxLayout;

	private View sampleControls;
	private View loopControls;

	private TextView slotBarsText;
	private TextView playBarsText;
	private TextView loopBarsText;
	private TextView loopCountText;
	private TextView startBarText;
	private TextView volumeLabel;
	private TextView balanceLabel;

	private View pitchDetuneLabelLayout;
	private View pitchDetuneSliderLayout;

	private TextView speedText;
	private TextView pitchText;
	private TextView pitchDetuneText;
	
	private TextView transposeText;
	private TextView transposeLabel;

	private View speedLabelLayout;
	private View speedSliderLayout;
	private View loopBars1Layout;
	private View loopBars2Layout;
	private View loopCount1Layout;
	private View loopCount2Layout;
	private View playBars1Layout;
	private View playBars2Layout;
	private View pitch1Layout;
	private View pitch2Layout;
	
	private View transpose1Layout;
	private View transpose2Layout;


	// Equalizer
	private CheckBox eqEnabledCheckBox;
	private CheckBox bitCrusherEnabledCheckBox;
	private SeekBar startPosBar;
	private SeekBar endPosBar;
	private TextView startPosLabel;
	private TextView endPosLabel;
	private CheckBox distorterEnabledCheckBox;
	private SeekBar lowBandBar;
	private SeekBar lowVolumeBar;
	private SeekBar highBandBar;
	private SeekBar highVolumeBar;
	private SeekBar bitCrusherMixBar;
	private SeekBar bitCrusherBitsBar;
	private SeekBar distorterMixBar;
	private SeekBar distorterGainBar;

	private TextView lowBandFreqLabel;
	private TextView lowBandVolLabel;
	private TextView highBandFreqLabel;
	private TextView highBandVolLabel;
	private TextView bitCrusherBitsLabel;
	private TextView bitCrusherMixLabel;
	private TextView distorterGainLabel;
	private TextView distorterMixLabel;

	private Button reverseButton;
	
	/**
	 * Redraw worker, created fresh in each onResume and asked to stop in onPause; callers
	 * null-check it because no thread exists before the first onResume.
	 */
	private RedrawThread updateThread;
	
	private Button saveButton;
	private Button cancelButton;
	private Button applyFxButton;

	Button quantizeSlotBarsButton;
	Button quantizePlayBarsButton;
	Button quantizeStartBarButton;
	Button quantizeLoopBarsButton;
	private Button automateVolumeButton;
	private Button automateBalanceButton;

	/** The current session sample in slot. */
	SampleInSlot sampleInSlot;

	/**
	 * Slot that owns sampleInSlot, used to read its bar length during onCreate.
	 */
	private Slot slot;

	private TextView sampleInSlotNameText;
	private TextView stereoText;

	private SeekBar volumeBar;
	private SeekBar balanceBar;

	/**
	 * Package-visible, like the quantize buttons and labels, unlike most other sliders, which are
	 * private.
	 */
	InfiniteSlider slotBarsSlider;
	InfiniteSlider startBarSlider;
	InfiniteSlider loopBarsSlider;
	InfiniteSlider playBarsSlider;
	private InfiniteSlider loopCountSlider;
	private InfiniteSlider speedSlider;
	private InfiniteSlider pitchSlider;
	private InfiniteSlider pitchDetuneSlider;
	private InfiniteSlider transposeSlider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.edit_sampleinslot_dialog);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		
		// The sample in slot is handed over through the AppSession singleton rather than the
		// intent; without it there is nothing to edit. A finish() inside onCreate makes Android
		// skip onStart and onResume, so those can dereference sampleInSlot.
		sampleInSlot = AppSession.getInstance().sampleInSlot;
		if (sampleInSlot==null) {
			finish();
			return;
		}

		slot = sampleInSlot.getSlot();

		// A missing extra falls back to 2, loop mode.
		editMode = getIntent().getIntExtra("editMode", 2);

		sampleInSlotNameText = (TextView) findViewById(R.id.sampleinslotname);
		stereoText = (TextView) findViewById(R.id.stereo);
		slotBarsText = (TextView) findViewById(R.id.slotbars_text);
		startBarText = (TextView) findViewById(R.id.startbar_text);
		loopBarsText = (TextView) findViewById(R.id.loopbars_text);
		playBarsText = (TextView) findViewById(R.id.playbars_text);
		loopCountText = (TextView) findViewById(R.id.loopcount_text);
		speedText = (TextView) findViewById(R.id.speed_text);
		pitchText = (TextView) findViewById(R.id.pitch_text);
		pitchDetuneText = (TextView) findViewById(R.id.pitchdetune_text);
		transposeText = (TextView) findViewById(R.id.transpose_text);
		transposeLabel = (TextView) findViewById(R.id.transpose_label);
		
		pitchDetuneLabelLayout = findViewById(R.id.pitchdetune_labelLayout);
		pitchDetuneSliderLayout = findViewById(R.id.pitchdetune_sliderLayout);
		speedLabelLayout = findViewById(R.id.speed_labelLayout);
		speedSliderLayout = findViewById(R.id.speed_sliderLayout);

		quantizeLoopBarsValue = (TextView) findViewById(R.id.quantizeloopbars_value);
		quantizePlayBarsValue = (TextView) findViewById(R.id.quantizeplaybars_value);
		quantizeSlotBarsValue = (TextView) findViewById(R.id.quantizeslotbars_value);
		quantizeStartBarValue = (TextView) findViewById(R.id.quantizestartbar_value);

		volumeLabel = (TextView) findViewById(R.id.volumebar_label);
		volumeBar = (SeekBar) findViewById(R.id.volumebar);
		balanceLabel = (TextView) findViewById(R.id.balancebar_label);
		balanceBar = (SeekBar) findViewById(R.id.balancebar);

		slotBarsSlider = (InfiniteSlider) findViewById(R.id.slotbarsslider);
		startBarSlider = (InfiniteSlider) findViewById(R.id.startbarslider);
		loopBarsSlider = (InfiniteSlider) findViewById(R.id.loopbarsslider);
		loopCountSlider = (InfiniteSlider) findViewById(R.id.loopcountslider);
		playBarsSlider = (InfiniteSlider) findViewById(R.id.playbarsslider);
		pitchSlider = (InfiniteSlider) findViewById(R.id.pitchslider);
		pitchDetuneSlider = (InfiniteSlider) findViewById(R.id.pitchdetuneslider);
		speedSlider = (InfiniteSlider) findViewById(R.id.speedslider);
		transposeSlider = (InfiniteSlider) findViewById(R.id.transposeslider);


		reverseButton = (Button) findViewById(R.id.button_reverse);
		if (sampleInSlot.isReverse())
			reverseButton.setSelected(true);

		// get start/end position for slot audio data
		startPosBar = (SeekBar) findViewById(R.id.startposbar);
		endPosBar = (SeekBar) findViewById(R.id.endposbar);
		startPosLabel = (TextView) findViewById(R.id.startpos_label);
		endPosLabel = (TextView) findViewById(R.id.endpos_label);
		
		// Without a sample there are no PCM frames, so the start/end bars keep their layout
		// defaults; the loop-mode fallback below then hides the sample controls that hold them.
		if (sampleInSlot.getSample()!=null) {
			int maxValue = sampleInSlot.getSample().pcmLength-1;
			
			// the start position bar is offset by 2048 so that negative start positions can be chosen
			startPosBar.setMax(maxValue+2048);
			endPosBar.setMax(maxValue);
			// -1 works as an "until the end" marker and is replaced by the last frame index, so
			// the end bar always starts on a real position.
			if (sampleInSlot.getEndPos()==-1) sampleInSlot.setEndPos(maxValue);
			// Example: a start position of -100 is shown as progress 1948, and 0 as 2048;
			// onProgressChanged and onButtonResetClicked subtract or assume the same 2048.
			startPosBar.setProgress(sampleInSlot.getStartPos()+2048);
			endPosBar.setProgress(sampleInSlot.getEndPos());

			startPosLabel.setText(getResources().getString(R.string.startpossample_label)+": "+sampleInSlot.getStartPos());
			endPosLabel.setText(getResources().getString(R.string.endpossample_label)+": "+sampleInSlot.getEndPos());
		}
		startPosBar.setOnSeekBarChangeListener(this);
		endPosBar.setOnSeekBarChangeListener(this);


		// get control layout section references
		loopControls = findViewById(R.id.loopcontrols);
		sampleControls = findViewById(R.id.samplecontrols);
		playBars1Layout = findViewById(R.id.playbars1_layout);
		playBars2Layout = findViewById(R.id.playbars2_layout);
		loopBars1Layout = findViewById(R.id.loopbars1_layout);
		loopBars2Layout = findViewById(R.id.loopbars2_layout);
		loopCount1Layout = findViewById(R.id.loopcount1_Layout);
		loopCount2Layout = findViewById(R.id.loopcount2_Layout);
		pitch1Layout = findViewById(R.id.pitch1layout);
		pitch2Layout = findViewById(R.id.pitch2layout);

		transpose1Layout = findViewById(R.id.transpose1layout);
		transpose2Layout = findViewById(R.id.transpose2layout);

		volumeBalancePitchSpeedLayout = findViewById(R.id.volumeBalancePitchSpeedLayout);
		fxLayout = findViewById(R.id.fxLayout);


		// initialize equalizer
		eqEnabledCheckBox = (CheckBox) findViewById(R.id.eqEnabled_checkbox);
		bitCrusherEnabledCheckBox = (CheckBox) findViewById(R.id.bitCrusherEnabled_checkbox);
		distorterEnabledCheckBox = (CheckBox) findViewById(R.id.distorterEnabled_checkbox);
		
		// The check states are set before the listener is attached, so filling the form does not
		// run onCheckedChanged and release the slot in the cache.
		eqEnabledCheckBox.setChecked(sampleInSlot.isEqEnabled());
		bitCrusherEnabledCheckBox.setChecked(sampleInSlot.isBitCrusherEnabled());
		distorterEnabledCheckBox.setChecked(sampleInSlot.isDistorterEnabled());
		
		eqEnabledCheckBox.setOnCheckedChangeListener(this);
		bitCrusherEnabledCheckBox.setOnCheckedChangeListener(this);
		distorterEnabledCheckBox.setOnCheckedChangeListener(this);


		lowBandBar = (SeekBar) findViewById(R.id.lowBandBar);
		lowVolumeBar = (SeekBar) findViewById(R.id.lowVolumeBar);
		highBandBar = (SeekBar) findViewById(R.id.highBandBar);
		highVolumeBar = (SeekBar) findViewById(R.id.highVolumeBar);
		bitCrusherBitsBar = (SeekBar) findViewById(R.id.bitCrusherBitsBar);
		bitCrusherMixBar = (SeekBar) findViewById(R.id.bitCrusherMixBar);
		distorterGainBar = (SeekBar) findViewById(R.id.distorterGainBar);
		distorterMixBar = (SeekBar) findViewById(R.id.distorterMixBar);
		
		// Band frequencies, mix and gain use 0..100 percent; the two band volumes use 0..200 with
		// 100 as the neutral middle.
		lowBandBar.setMax(100);
		highBandBar.setMax(100);
		lowVolumeBar.setMax(200);
		highVolumeBar.setMax(200);
		bitCrusherBitsBar.setMax(100);
		bitCrusherMixBar.setMax(100);
		distorterGainBar.setMax(100);
		distorterMixBar.setMax(100);
		
		lowBandBar.setProgress(SampleUtils.floatToPercentInt(sampleInSlot.getEqLowBandFreq()));
		highBandBar.setProgress(SampleUtils.floatToPercentInt(sampleInSlot.getEqHighBandFreq()));
		lowVolumeBar.setProgress(SampleUtils.balanceToKnob(sampleInSlot.getEqLowBandVolume()));
		highVolumeBar.setProgress(SampleUtils.balanceToKnob(sampleInSlot.getEqHighBandVolume()));
		bitCrusherBitsBar.setProgress(SampleUtils.stepsToKnob(sampleInSlot.getBitCrusherBits()));
		bitCrusherMixBar.setProgress(SampleUtils.floatToPercentInt(sampleInSlot.getBitCrusherMix()));
		distorterGainBar.setProgress(SampleUtils.floatToPercentInt(sampleInSlot.getDistorterGain()));
		distorterMixBar.setProgress(SampleUtils.floatToPercentInt(sampleInSlot.getDistorterMix()));

		lowBandFreqLabel = (TextView) findViewById(R.id.lowbandfreq_label);
		lowBandVolLabel = (TextView) findViewById(R.id.lowbandvol_label);
		highBandFreqLabel = (TextView) findViewById(R.id.highbandfreq_label);
		highBandVolLabel = (TextView) findViewById(R.id.highbandvol_label);
		bitCrusherBitsLabel  = (TextView) findViewById(R.id.bitCrusherBits_label);
		bitCrusherMixLabel  = (TextView) findViewById(R.id.bitCrusherMix_label);
		distorterGainLabel  = (TextView) findViewById(R.id.distortergain_label);
		distorterMixLabel  = (TextView) findViewById(R.id.distortermix_label);
		

		lowBandFreqLabel.setText(SampleUtils.formatPowerCurveLabel(getResources().getString(R.string.lowBandFreqLabel),lowBandBar.getProgress()));
		highBandFreqLabel.setText(SampleUtils.formatSqrtCurveLabel(getResources().getString(R.string.highBandFreqLabel),highBandBar.getProgress()));
		// The volume bars show a signed offset from the middle: progress 150 reads 50, progress 30
		// reads -70.
		lowBandVolLabel.setText(getResources().getString(R.string.lowBandVolLabel) + " " + (lowVolumeBar.getProgress() - 100));
		highBandVolLabel.setText(getResources().getString(R.string.highBandVolLabel) + " " + (highVolumeBar.getProgress() - 100));
		bitCrusherBitsLabel.setText(SampleUtils.knobToSteps(bitCrusherBitsBar.getProgress())+" Bit");
		bitCrusherMixLabel.setText(getResources().getString(R.string.mixLabel) + " " + bitCrusherMixBar.getProgress()+"%");
		distorterGainLabel.setText(getResources().getString(R.string.gainLabel) + " " + distorterGainBar.getProgress()+"%");
		distorterMixLabel.setText(getResources().getString(R.string.mixLabel) + " " + distorterMixBar.getProgress()+"%");
		
		// Controls of a disabled effect stay greyed out; onCheckedChanged repeats this same
		// toggling when a box changes.
		if (sampleInSlot.isEqEnabled()) {
			highBandBar.setEnabled(true);
			highVolumeBar.setEnabled(true);
			lowBandBar.setEnabled(true);
			lowVolumeBar.setEnabled(true);
		}
		else {
			highBandBar.setEnabled(false);
			highVolumeBar.setEnabled(false);
			lowBandBar.setEnabled(false);
			lowVolumeBar.setEnabled(false);
		}
		
		if (sampleInSlot.isDistorterEnabled()) {
			distorterMixBar.setEnabled(true);
			distorterGainBar.setEnabled(true);
		}
		else {
			distorterMixBar.setEnabled(false);
			distorterGainBar.setEnabled(false);
		}
		
		if (sampleInSlot.isBitCrusherEnabled()) {
			bitCrusherBitsBar.setEnabled(true);
			bitCrusherMixBar.setEnabled(true);
		}
		else {
			bitCrusherBitsBar.setEnabled(false);
			bitCrusherMixBar.setEnabled(false);
		}
		

		lowBandBar.setOnSeekBarChangeListener(this);
		highBandBar.setOnSeekBarChangeListener(this);
		lowVolumeBar.setOnSeekBarChangeListener(this);
		highVolumeBar.setOnSeekBarChangeListener(this);
		bitCrusherMixBar.setOnSeekBarChangeListener(this);
		bitCrusherBitsBar.setOnSeekBarChangeListener(this);
		distorterGainBar.setOnSeekBarChangeListener(this);
		distorterMixBar.setOnSeekBarChangeListener(this);

		applyFxButton = (Button) findViewById(R.id.button_applyFx);

		// show/enable controls depending on edit mode: either sample or loop.
		if (editMode == 3) {
			// FX-only mode hides the sample, loop and volume sections and leaves fxLayout and the
			// apply button visible.
			sampleControls.setVisibility(View.GONE);
			loopControls.setVisibility(View.GONE);
			volumeBalancePitchSpeedLayout.setVisibility(View.GONE);
		}
		else if(editMode == 2 || (editMode != 2 && sampleInSlot.getSample() == null)) {
			sampleControls.setVisibility(View.GONE);
			loopControls.setVisibility(View.VISIBLE);
			fxLayout.setVisibility(View.GONE);
			applyFxButton.setVisibility(View.GONE);
			editMode = 2;
		}
		else {
			sampleControls.setVisibility(View.VISIBLE);
			loopControls.setVisibility(View.GONE);
			fxLayout.setVisibility(View.GONE);
			applyFxButton.setVisibility(View.GONE);
		}

		// Pattern-driven slots lose the play/loop length, detune and speed rows, whatever the edit
		// mode.
		if (sampleInSlot.getPattern() != null) {
			playBars1Layout.setVisibility(View.GONE);
			playBars2Layout.setVisibility(View.GONE);
			loopBars1Layout.setVisibility(View.GONE);
			loopBars2Layout.setVisibility(View.GONE);
			pitchDetuneSliderLayout.setVisibility(View.GONE);
			pitchDetuneLabelLayout.setVisibility(View.GONE);
			speedSliderLayout.setVisibility(View.GONE);
			speedLabelLayout.setVisibility(View.GONE);
	
			// Only pattern type 2 keeps the pitch and transpose rows; other pattern types hide
			// both.
			if(sampleInSlot.getPattern().getType()!=2) {
				pitch1Layout.setVisibility(View.GONE);
				pitch2Layout.setVisibility(View.GONE);
	
				transpose1Layout.setVisibility(View.GONE);
				transpose2Layout.setVisibility(View.GONE);
			}
			
		} else {
			// Transpose applies only to patterns, so plain samples never show it.
			transpose1Layout.setVisibility(View.GONE);
			transpose2Layout.setVisibility(View.GONE);
			
		}
			
		sampleInSlotNameText.setText(sampleInSlot.getName());
		stereoText.setText(sampleInSlot.getNumChannels() == 2 ? getResources().getString(R.string.stereo)
				: getResources().getString(R.string.mono));

		// slots shorter than one bar need a play/loop quantization of at least 16
		if (slot.getBars()<1f) {
			if (sampleInSlot.getQuantizePlayBars()<16) sampleInSlot.setQuantizePlayBars(16);
			if (sampleInSlot.getQuantizeLoopBars()<16) sampleInSlot.setQuantizeLoopBars(16);
		}
		// These labels are set after the minimum of 16 above, so they show the raised values.
		quantizePlayBarsValue.setText(SampleUtils.quantizeLabel(this,sampleInSlot.getQuantizePlayBars()));
		quantizeStartBarValue.setText(SampleUtils.quantizeLabel(this,sampleInSlot.getQuantizeStartBar()));
		quantizeLoopBarsValue.setText(SampleUtils.quantizeLabel(this,sampleInSlot.getQuantizeLoopBars()));

		// The slot length comes from the slot held in AppSession, not from sampleInSlot.getSlot().
		slotBarsSlider.setCurrentValue(AppSession.getInstance().slot.getBars());
		startBarSlider.setCurrentValue(sampleInSlot.getStartBar());
		loopBarsSlider.setCurrentValue(sampleInSlot.getLoopBars());
		playBarsSlider.setCurrentValue(sampleInSlot.getPlayBars());
		loopCountSlider.setCurrentValue(sampleInSlot.getLoopCount());
		pitchSlider.setMinValue(-12f);
		pitchSlider.setMaxValue(12f);
		pitchSlider.setQuantize(1);
		pitchSlider.setCurrentValue(sampleInSlot.getPitchSemiTones());
		
		pitchDetuneSlider.setMinValue(-100f);
		pitchDetuneSlider.setMaxValue(100f);
		pitchDetuneSlider.setQuantize(1);
		pitchDetuneSlider.setCurrentValue(sampleInSlot.getPitchDetuneCent());
		
		speedSlider.setMinValue(50);
		speedSlider.setMaxValue(400);
		speedSlider.setQuantize(1);
		speedSlider.setSlidingRange(50f);
		
		transposeSlider.setMinValue(-3f);
		transposeSlider.setMaxValue(3f);
		transposeSlider.setQuantize(1);
		transposeSlider.setCurrentValue(sampleInSlot.getTransposeOctaves());
		transposeText.setText(""+sampleInSlot.getTransposeOctaves());
		
		// Stored speeds below 50 are shown as 50, the slider's minimum; save then writes the
		// slider value back.
		speedSlider.setCurrentValue(sampleInSlot.getSpeed()>=50 ? sampleInSlot.getSpeed() : 50);
		// Slots shorter than a bar or with a fraction get quantize 16, others 1. Example: 2.5 bars
		// gives 2.5 - 2 = 0.5, not 0, so 16; 3 bars gives 1.
		if (slot.getBars()<1f || (slot.getBars()-(int)slot.getBars()!=0f)) {
			quantizeSlotBarsValue.setText(SampleUtils.quantizeLabel(this,16));
			slotBarsSlider.setQuantize(16);
		}
		else {
			quantizeSlotBarsValue.setText(SampleUtils.quantizeLabel(this,1));
			slotBarsSlider.setQuantize(1);
		}

		// Minimums: slot and loop bars 0.0625 (a sixteenth of a bar), start bar -1, play bars
		// 0.03125.
		slotBarsSlider.setMinValue(0.0625f);
		startBarSlider.setQuantize(sampleInSlot.getQuantizeStartBar());
		startBarSlider.setMinValue(-1f);
		loopBarsSlider.setQuantize(sampleInSlot.getQuantizeLoopBars());
		loopBarsSlider.setMinValue(0.0625f);
		
		playBarsSlider.setQuantize(sampleInSlot.getQuantizePlayBars());
		playBarsSlider.setMinValue(0.03125f);
		
		loopCountSlider.setQuantize(1);
		loopCountSlider.setMinValue(0f);
		// Loop count steps in whole numbers from 0, over a sliding range of 8.
		loopCountSlider.setSlidingRange(8f);

		slotBarsSlider.setOnInfiniteSliderChangeListener(this);
		startBarSlider.setOnInfiniteSliderChangeListener(this);
		loopBarsSlider.setOnInfiniteSliderChangeListener(this);
		playBarsSlider.setOnInfiniteSliderChangeListener(this);
		loopCountSlider.setOnInfiniteSliderChangeListener(this);
		pitchSlider.setOnInfiniteSliderChangeListener(this);
		pitchDetuneSlider.setOnInfiniteSliderChangeListener(this);
		speedSlider.setOnInfiniteSliderChangeListener(this);
		transposeSlider.setOnInfiniteSliderChangeListener(this);

		// Balance uses the same knob mapping as the EQ volume bars, volume a percent mapping; both
		// are read back from the bars on save.
		balanceBar.setProgress(SampleUtils.balanceToKnob(sampleInSlot.getBalance()));
		balanceBar.setOnSeekBarChangeListener(this);
		balanceLabel.setText(SampleUtils.formatBalanceText(this,sampleInSlot.getBalance()));

		volumeBar.setProgress(SampleUtils.floatToPercent(sampleInSlot.getVolume()));
		volumeBar.setOnSeekBarChangeListener(this);
		volumeLabel.setText(SampleUtils.formatVolumeText(this,sampleInSlot.getVolume()));

		// get save + cancel button references
		saveButton = (Button) findViewById(R.id.button_save);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// quantize button references
		quantizeSlotBarsButton = (Button) findViewById(R.id.button_quantize_slotbars);
		quantizePlayBarsButton = (Button) findViewById(R.id.button_quantize_playbars);
		quantizeStartBarButton = (Button) findViewById(R.id.button_quantize_startbar);
		quantizeLoopBarsButton = (Button) findViewById(R.id.button_quantize_loopbars);
		quantizeSlotBarsButton.setOnClickListener(this);
		quantizePlayBarsButton.setOnClickListener(this);
		quantizeStartBarButton.setOnClickListener(this);
		quantizeLoopBarsButton.setOnClickListener(this);

		automateVolumeButton = (Button) findViewById(R.id.button_automateVol);
		automateBalanceButton = (Button) findViewById(R.id.button_automateBal);

		// The button selection mirrors the model flags; onAutomate*Clicked and onActivityResult
		// keep them in step afterwards.
		if (sampleInSlot.isVolumeAutomated()) automateVolumeButton.setSelected(true);
		if (sampleInSlot.isBalanceAutomated()) automateBalanceButton.setSelected(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The hint only concerns plain samples edited in loop mode.
		if (sampleInSlot.getPattern() == null && editMode == 2) {
			AppSession.getInstance();
			SharedPreferences sharedPrefs = getSharedPreferences("uFXloops",MODE_PRIVATE);
			// the hint dialog is shown only once
			if (!sharedPrefs.getBoolean("SISEDIT_DIALOG", false)) {
				AppSession.getInstance();
				// The flag is committed before the dialog appears, so the hint shows once even if
				// the dialog is never dismissed normally.
				SharedPreferences.Editor editor = getSharedPreferences("uFXloops",MODE_PRIVATE).edit();
				editor.putBoolean("SISEDIT_DIALOG",true);
				editor.commit();
				showMessageDialog(getResources().getString(R.string.sisedit_title),
						getResources().getString(R.string.sisedit));
			}
		}
	}

	@Override
	public void onPause() {

		// Stops the redraw worker while the activity is hidden; onResume starts a new one rather
		// than restarting it.
		if (updateThread!=null)  updateThread.requestStop(); 
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new thread each time, since the one stopped in onPause is not reused.
		updateThread = new RedrawThread(this);
		updateThread.start(); 
	}


	/**
	 * Routes a bar change to the matching setter by identity, converting knob progress to model
	 * units, and updates that bar's label.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls (onCreate, reset) have fromUser false and are ignored
		// here, so they never write to the model.
		if (fromUser) {
			if (seekBar==volumeBar) {
				volumeLabel.setText(SampleUtils.formatVolumePercent(this,progress));
				sampleInSlot.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			}
			else if (seekBar==balanceBar) {
				balanceLabel.setText(SampleUtils.formatVolumeKnob(this,progress));
				sampleInSlot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			}
			else if (seekBar==startPosBar) {
				// Undo the 2048 offset, then for stereo move an odd index up to even. Example:
				// progress 2049 gives 1, stored as 2; progress 1945 gives -103, and -103 % 2 is
				// -1, so it becomes -102.
				int frameIndex = startPosBar.getProgress()-2048;
				if (frameIndex % 2!=0 && sampleInSlot.getSample().getNumChannels()==2) frameIndex++;
				sampleInSlot.setStartPos(frameIndex);
				startPosLabel.setText(getResources().getString(R.string.startpossample_label)+": "+sampleInSlot.getStartPos());
			}
			else if (seekBar==endPosBar) {
				int frameIndex = endPosBar.getProgress();
				// For stereo the end index is kept odd, moving even values down. Example: progress
				// 100 is stored as 99; 101 stays 101.
				if (frameIndex % 2==0 && sampleInSlot.getSample().getNumChannels()==2) frameIndex--;
				sampleInSlot.setEndPos(frameIndex);
				endPosLabel.setText(getResources().getString(R.string.endpossample_label)+": "+sampleInSlot.getEndPos());
			}
			else if (seekBar==lowBandBar) {
				sampleInSlot.setEqLowBandFreq(SampleUtils.percentToFloatValue(seekBar.getProgress()));
				lowBandFreqLabel.setText(SampleUtils.formatPowerCurveLabel(getResources().getString(R.string.lowBandFreqLabel),seekBar.getProgress()));
			}
			else if (seekBar==lowVolumeBar) {
				sampleInSlot.setEqLowBandVolume(SampleUtils.knobToBalance(seekBar.getProgress()));
				lowBandVolLabel.setText(getResources().getString(R.string.lowBandVolLabel) + " " + (lowVolumeBar.getProgress() - 100));
			}
			else if (seekBar==highBandBar) {
				sampleInSlot.setEqHighBandFreq(SampleUtils.percentToFloatValue(seekBar.getProgress()));
				highBandFreqLabel.setText(SampleUtils.formatSqrtCurveLabel(getResources().getString(R.string.highBandFreqLabel),seekBar.getProgress()));
			}
			else if (seekBar==highVolumeBar) {
				sampleInSlot.setEqHighBandVolume(SampleUtils.knobToBalance(seekBar.getProgress()));
				highBandVolLabel.setText(getResources().getString(R.string.highBandVolLabel) + " " + (highVolumeBar.getProgress() - 100));
			}
			else if (seekBar==bitCrusherMixBar) {
				sampleInSlot.setBitCrusherMix(SampleUtils.percentToFloatValue(seekBar.getProgress()));
				bitCrusherMixLabel.setText(getResources().getString(R.string.mixLabel) + " " + bitCrusherMixBar.getProgress()+"%");
			}
			else if (seekBar==bitCrusherBitsBar) {
				sampleInSlot.setBitCrusherBits(SampleUtils.knobToSteps(seekBar.getProgress()));
				bitCrusherBitsLabel.setText(SampleUtils.knobToSteps(seekBar.getProgress())+ " Bit");
			}
			else if (seekBar==distorterMixBar) {
				sampleInSlot.setDistorterMix(SampleUtils.percentToFloatValue(seekBar.getProgress()));
				distorterMixLabel.setText(getResources().getString(R.string.mixLabel) + " " + distorterMixBar.getProgress()+"%");
			}
			else if (seekBar==distorterGainBar) {
				sampleInSlot.setDistorterGain(SampleUtils.percentToFloatValue(seekBar.getProgress()));
				distorterGainLabel.setText(getResources().getString(R.string.gainLabel) + " " + distorterGainBar.getProgress()+"%");
			}
			
			// Only the EQ and FX bars request a redraw; volume, balance and start/end changes do
			// not.
			if (seekBar==lowBandBar
					|| seekBar==highBandBar
					|| seekBar==lowVolumeBar
					|| seekBar==highVolumeBar
					|| seekBar==bitCrusherMixBar
					|| seekBar==bitCrusherBitsBar
					|| seekBar==distorterMixBar
					|| seekBar==distorterGainBar) {
				if (updateThread!=null) updateThread.requestRedraw();
			}
				
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Requests one more redraw when an FX drag ends, so the final value is drawn even if the last
	 * in-drag redraw came earlier.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (   seekBar==lowBandBar
			|| seekBar==highBandBar
			|| seekBar==lowVolumeBar
			|| seekBar==highVolumeBar
			|| seekBar==bitCrusherMixBar
			|| seekBar==bitCrusherBitsBar
			|| seekBar==distorterMixBar
			|| seekBar==distorterGainBar) {
			if (updateThread!=null) updateThread.requestRedraw(); // request dialog  update 
		}
	}

	/**
	 * Handles save, cancel and the four quantize buttons, matched by view identity.
	 */
	public void onClick(View v) {
		if (v == saveButton) {
			// Persists the form before finishing with RESULT_OK.
			showFakeInterstitial();
			setResult(RESULT_OK);
			finish();
		} else if (v == cancelButton) {
			// Nothing is persisted here, but listener changes already sit on the shared session
			// object and stay there.
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v==quantizeSlotBarsButton  || v==quantizePlayBarsButton || v==quantizeLoopBarsButton || v == quantizeStartBarButton) {
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = factory.inflate(R.layout.quantize_dialog,null);

			RadioButton option1 = (RadioButton) layout.findViewById(R.id.option1);
			// Option1 (quantize 32) is offered only for the start bar.
			if (v!=quantizeStartBarButton) option1.setVisibility(View.GONE);
			RadioButton option2 = (RadioButton) layout.findViewById(R.id.option2);
			RadioButton option3 = (RadioButton) layout.findViewById(R.id.option3);
			RadioButton option4 = (RadioButton) layout.findViewById(R.id.option4);
			RadioButton option5 = (RadioButton) layout.findViewById(R.id.option5);
			RadioButton option6 = (RadioButton) layout.findViewById(R.id.option6);
			RadioButton option7 = (RadioButton) layout.findViewById(R.id.option7);
			RadioButton option8 = (RadioButton) layout.findViewById(R.id.option8);

			int quantize = 1; 
			if (v==quantizeLoopBarsButton) {
				// Each option is hidden when the current length is below one step of its quantize
				// value: 0.0625 = 1/16 (option3), 0.083333336 = 1/12 (option4), 1/8, 1/6, 1/4, and
				// 1 for option8. Example: play bars 0.2 hides option7 (1/4) and option8.
				quantize = loopBarsSlider.getQuantize();
				if (playBarsSlider.getCurrentValue()<0.0625f) option3.setVisibility(View.GONE);
				if (playBarsSlider.getCurrentValue()<0.083333336f) option4.setVisibility(View.GONE);
				if (playBarsSlider.getCurrentValue()<0.125f) option5.setVisibility(View.GONE);
				if (playBarsSlider.getCurrentValue()<0.16666667f) option6.setVisibility(View.GONE);
				if (playBarsSlider.getCurrentValue()<0.25f) option7.setVisibility(View.GONE);
				if (playBarsSlider.getCurrentValue()<1f) option8.setVisibility(View.GONE);
			}
			else if (v==quantizePlayBarsButton) {
				quantize = playBarsSlider.getQuantize();
				// Same rule as above, tested against slot bars; option3 (16) is always offered,
				// since 0.0625 is the slot minimum.
				if (slotBarsSlider.getCurrentValue()<0.083333336f) option4.setVisibility(View.GONE);
				if (slotBarsSlider.getCurrentValue()<0.125f) option5.setVisibility(View.GONE);
				if (slotBarsSlider.getCurrentValue()<0.16666667f) option6.setVisibility(View.GONE);
				if (slotBarsSlider.getCurrentValue()<0.25f) option7.setVisibility(View.GONE);
				if (slotBarsSlider.getCurrentValue()<1f) option8.setVisibility(View.GONE);
			}
			else if (v==quantizeSlotBarsButton) {
				// Slot bars offer only quantize 16, 8, 4 and 1 (options 3, 5, 7, 8).
				option1.setVisibility(View.GONE);
				option2.setVisibility(View.GONE);
				option4.setVisibility(View.GONE);
				option6.setVisibility(View.GONE);
				quantize = slotBarsSlider.getQuantize();
			}
			else if (v==quantizeStartBarButton) {
				quantize = startBarSlider.getQuantize();
			}

			// Marks the current quantize as checked: 1 maps to option8, 4 to 7, 6 to 6, 8 to 5, 12
			// to 4, 16 to 3, 24 to 2, 32 to 1. Any other value leaves every option unchecked.
			switch (quantize) {
			case 1:
				option8.setChecked(true);
				break;
			case 4:
				option7.setChecked(true);
				break;
			case 6:
				option6.setChecked(true);
				break;
			case 8:
				option5.setChecked(true);
				break;
			case 12:
				option4.setChecked(true);
				break;
			case 16:
				option3.setChecked(true);
				break;
			case 24:
				option2.setChecked(true);
				break;
			case 32:
				option1.setChecked(true);
				break;
			default:
				break;
			}

			// The OK handler gets all eight options and the clicked button, so one listener serves
			// all four quantize targets; cancel simply closes the dialog.
			new AlertDialog.Builder(this,popupTheme)
			.setTitle(getResources().getString(R.string.title_quantize))
			.setView(layout)
			.setPositiveButton(getResources().getString(R.string.ok),new SlotQuantizeClickListener(this,option1,option2,option3,option4,option5,option6,option7,option8,v))
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like save: it persists and returns RESULT_OK.
		showFakeInterstitial();
		setResult(RESULT_OK); 
		finish();
	}

	/** Copies the EQ and FX settings of this sample in slot to all other samples in slots that use the same sample or multi sample.
	 * Samples in slots of the current part are released from the sample cache as well.
	 */
	void applyFxToOtherSamples() {
		// First persists this sample in slot through the same path as save.
		showFakeInterstitial();
		Part currentPart = sampleInSlot.getSlot().getPart();
		Project project = currentPart.getProject();
		List<SampleInSlot> samplesInCurrentPart = new ArrayList<>();
		List<SampleInSlot> samplesInOtherParts = new ArrayList<>();
		for (Part part : project.getPartsAsList()) {
			for (Rack rack : part.getRacksAsList()) {
				for (Slot rackSlot : rack.getSlotsAsList()) {
					for (SampleInSlot other : rackSlot.getSamplesInSlot()) {
						// Matches by sample id or by multi-sample id, excluding this object
						// itself; && binds tighter than ||, so either id pair alone makes a match.
						if (other != sampleInSlot && (sampleInSlot.getSample() != null && other.getSample() != null
								&& other.getSample().getId().equals(sampleInSlot.getSample().getId())
								|| sampleInSlot.getMultiSample() != null && other.getMultiSample() != null
								&& other.getMultiSample().getId().equals(sampleInSlot.getMultiSample().getId()))) {
							// Matches in the current part are gathered apart, because only they
							// are released in the cache after copying.
							if (part == currentPart) {
								samplesInCurrentPart.add(other);
								continue;
							}
							samplesInOtherParts.add(other);
						}
					}
				}
			}
		}
		// Each copy commits on its own, so a failure partway leaves earlier targets already saved.
		for (SampleInSlot other : samplesInCurrentPart) {
			copyEqAndFxSettings(sampleInSlot, other);
			SampleCache.INSTANCE.releaseSlot(other);
		}
		for (SampleInSlot other : samplesInOtherParts) {
			copyEqAndFxSettings(sampleInSlot, other);
		}
	}

	/** Copies all EQ and FX settings from one {@code SampleInSlot} to another. Performs a database commit.
	 * @param source the {@code SampleInSlot} as source
	 * @param target the {@code SampleInSlot} as target
	 */
	private void copyEqAndFxSettings(SampleInSlot source, SampleInSlot target) {

		// Only EQ, distorter and bit-crusher settings are copied; reverse, start/end frames, pitch
		// and speed stay as they were on the target.
		target.setEqEnabled(source.isEqEnabled());
		target.setEqHighBandFreq(source.getEqHighBandFreq());
		target.setEqHighBandVolume(source.getEqHighBandVolume());
		target.setEqLowBandFreq(source.getEqLowBandFreq());
		target.setEqLowBandVolume(source.getEqLowBandVolume());
		
		target.setDistorterEnabled(source.isDistorterEnabled());
		target.setDistorterGain(source.getDistorterGain());
		target.setDistorterMix(source.getDistorterMix());
		
		target.setBitCrusherEnabled(source.isBitCrusherEnabled());
		target.setBitCrusherBits(source.getBitCrusherBits());
		target.setBitCrusherMix(source.getBitCrusherMix());

		// A fresh UnitOfWork per target marks just that object and saves at once.
		UnitOfWork uow = new UnitOfWork(appStatus);
		uow.markChanged(target);
		uow.save();
	}

	/** Reads the form values into the sample in slot and performs the database commit. The corresponding AudioUnit parameters are set through the {@link SlotUpdateRunnable}. */
	final void showFakeInterstitial() {
		// read form elements and assign values to model object
		sampleInSlot.getSlot().setBars(slotBarsSlider.getCurrentValue());
		// A zero length is replaced by 0.0625 (a sixteenth of a bar), so loop and play bars are
		// never stored as 0.
		sampleInSlot.setLoopBars(loopBarsSlider.getCurrentValue());
		if (sampleInSlot.getLoopBars()==0) sampleInSlot.setLoopBars(0.0625f);
		sampleInSlot.setPlayBars(playBarsSlider.getCurrentValue());
		if (sampleInSlot.getPlayBars()==0) sampleInSlot.setPlayBars(0.0625f);
		sampleInSlot.setStartBar(startBarSlider.getCurrentValue());
		// The int casts truncate, e.g. a speed of 99.7 is stored as 99. Transpose is not read
		// here; onSliderValueChanged writes it directly.
		sampleInSlot.setLoopCount((int)  loopCountSlider.getCurrentValue());
		sampleInSlot.setSpeed((int)  speedSlider.getCurrentValue());
		sampleInSlot.setPitchSemiTones((int) pitchSlider.getCurrentValue());
		sampleInSlot.setPitchDetuneCent((int) pitchDetuneSlider.getCurrentValue());
		sampleInSlot.setBalance(SampleUtils.knobToBalance(balanceBar.getProgress()));
		sampleInSlot.setVolume(SampleUtils.percentToFloat(volumeBar.getProgress()));
		
		SampleInSlot localSIS = sampleInSlot;

		// Persist changes
		UnitOfWork uow = new UnitOfWork(appStatus);
		// References are registered before the slot save so that the single uow.save() commits
		// this object, its slot and what they reference together.
		localSIS.registerReferences(uow);
		localSIS.getSlot().save(uow);
		uow.save();

		// update audiounit parameters
		SlotUpdateRunnable su = new SlotUpdateRunnable(this, localSIS);
		// This local updateThread hides the field, so the redraw worker is left running; the audio
		// update runs on its own new thread.
		Thread updateThread = new Thread(su);
		updateThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes back from AutomationActivity; curve type 2 is balance and type 1 is
		// volume, the same codes the onAutomate*Clicked methods use.
		if (requestCode==1 && resultCode==RESULT_OK) {
			if (AppSession.getInstance().automationCurve!=null) {
				AutomationCurve ac = AppSession.getInstance().automationCurve;
				if (ac.getType() == 2) {
					sampleInSlot.setBalanceAutomated(true);
					automateBalanceButton.setSelected(true);
				}
				else 	 if (ac.getType() == 1) {
					sampleInSlot.setVolumeAutomated(true);
					automateVolumeButton.setSelected(true);
				}
			}
		}
		else if (requestCode==1 && resultCode!=RESULT_OK) {
			// A cancelled or failed edit turns off automation for the edited curve's type, undoing
			// the flag set before the activity was launched.
			if (AppSession.getInstance().automationCurve!=null) {
				AutomationCurve ac = AppSession.getInstance().automationCurve;
				if (ac.getType() == 2) {
					sampleInSlot.setBalanceAutomated(false);
					automateBalanceButton.setSelected(false);
				}
				else 	 if (ac.getType() == 1) {
					sampleInSlot.setVolumeAutomated(false);
					automateVolumeButton.setSelected(false);
				}
			}
		}
	}

	@Override
	public final void onSliderValueChanged(InfiniteSlider slider, float value, String customText) {
		// Reads the object again from AppSession; onCreate took sampleInSlot from the same source.
		SampleInSlot localSIS = AppSession.getInstance().sampleInSlot;

		if (slider == slotBarsSlider) {
			// Old values are read before the model changes, to decide whether play bars should
			// follow slot bars.
			float currentSlotBars = AppSession.getInstance().sampleInSlot.getSlot().getBars();
			float currentPlayBars = AppSession.getInstance().sampleInSlot.getPlayBars();
			
			localSIS.getSlot().setBars(value);
			slotBarsText.setText(customText);

			// Play bars are capped by slot bars; when the current play length exceeds the new cap,
			// play is pulled down to it and its quantize is raised to the slot's if finer.
			playBarsSlider.setMaxValue(value);
			if (playBarsSlider.getMaxValue()<playBarsSlider.getCurrentValue()) {
				if (playBarsSlider.getQuantize()<slotBarsSlider.getQuantize()) {
					playBarsSlider.setQuantize(slotBarsSlider.getQuantize());
					quantizePlayBarsValue.setText(SampleUtils.quantizeLabel(this,slotBarsSlider.getQuantize()));
				}
				playBarsSlider.setCurrentValueForced(playBarsSlider.getMaxValue());
				playBarsText.setText(customText);
			}
			else 	if (currentSlotBars==currentPlayBars && value>currentSlotBars) {
				// Play bars that filled the whole slot keep filling it as the slot grows. Example:
				// slot 4 and play 4, slot dragged to 8, play becomes 8; with play at 2 it stays 2.
				playBarsSlider.setCurrentValueForced(value);
				playBarsText.setText(customText);
			}
		}
		else if (slider==playBarsSlider) {
			float currentPlayBars = AppSession.getInstance().sampleInSlot.getPlayBars();
			float currentLoopBars = AppSession.getInstance().sampleInSlot.getLoopBars();
			
			AppSession.getInstance().sampleInSlot.setPlayBars(value);
			playBarsText.setText(customText);

			// Same capping as above, one level down: loop bars are limited by play bars.
			loopBarsSlider.setMaxValue(value);
			if (loopBarsSlider.getMaxValue()<loopBarsSlider.getCurrentValue()) {
				
				if (loopBarsSlider.getQuantize()<playBarsSlider.getQuantize()) {
					loopBarsSlider.setQuantize(playBarsSlider.getQuantize());
					quantizeLoopBarsValue.setText(SampleUtils.quantizeLabel(this,playBarsSlider.getQuantize()));
				}
				loopBarsSlider.setCurrentValueForced(loopBarsSlider.getMaxValue());
				loopBarsText.setText(customText);
			}
			
			// A loop that covered the whole play length follows it upward, capped for patterns by
			// their own length. Example: play 2, loop 2, pattern 4 bars, play set to 8: loop
			// becomes min(8, 4) = 4.
			if (currentPlayBars==currentLoopBars && value>currentPlayBars) {
				if (localSIS.getPattern()!=null) {
					float max = Math.min(value, localSIS.getPattern().getBars());
					loopBarsSlider.setCurrentValueForced(max);
					
				}
				else
					loopBarsSlider.setCurrentValueForced(value);
			}

		}
		else if (slider == loopBarsSlider) {
			// These sliders write their values to the model as they move; save reads the sliders
			// again anyway.
			AppSession.getInstance().sampleInSlot.setLoopBars(value);
			loopBarsText.setText(customText);
		}
		else if (slider == startBarSlider) {
			AppSession.getInstance().sampleInSlot.setStartBar(value);
			startBarText.setText(customText);
		}
		else if (slider == loopCountSlider) {
			AppSession.getInstance().sampleInSlot.setLoopCount((int) value);
			loopCountText.setText(customText);
		}
		else if (slider == pitchSlider) {
			AppSession.getInstance().sampleInSlot.setPitchSemiTones((int) value);
			pitchText.setText(""+(int) value);
		}
		else if (slider == pitchDetuneSlider) {
			AppSession.getInstance().sampleInSlot.setPitchDetuneCent((int) value);
			pitchDetuneText.setText(""+(int) value);
		}
		else if (slider == speedSlider) {
			AppSession.getInstance().sampleInSlot.setSpeed((int) value);
			speedText.setText(((int) value)+"%");
		}
		else if (slider == transposeSlider) {
			AppSession.getInstance().sampleInSlot.setTransposeOctaves((int) value);
			transposeText.setText(""+(int) value);
		}
	}

	@Override
	public final  void onSliderReleased(InfiniteSlider slider) {
		SampleInSlot localSIS = AppSession.getInstance().sampleInSlot;
		
		// Pitch, detune and speed change the rendered audio, so the slot data is cleared and
		// cached again once the slider is let go rather than on every move.
		if (slider==pitchSlider) {
			SampleCache.INSTANCE.clearSlotData(localSIS);
			SampleCache.INSTANCE.cacheSlot(localSIS);
		}
		else if (slider==pitchDetuneSlider) {
			SampleCache.INSTANCE.clearSlotData(localSIS);
			SampleCache.INSTANCE.cacheSlot(localSIS);
		}
		else if (slider==speedSlider) {
			SampleCache.INSTANCE.clearSlotData(localSIS);
			SampleCache.INSTANCE.cacheSlot(localSIS);
		}
		else if (slider==transposeSlider && localSIS.getPattern()!=null && localSIS.getPattern().getType() == 2 ) {
			// Transpose only has an effect for type 2 patterns.
			SampleCache.INSTANCE.clearSlotData(localSIS);
			// Per-note uniqueId and sampleNote are cleared between clearing and caching the slot
			// data, before cacheSlot runs again.
			for (PatternNote note:localSIS.getPattern().getPatternNotes()) {
				note.uniqueId = null;
				note.sampleNote = null;
			}
			
			SampleCache.INSTANCE.cacheSlot(localSIS);
		}

	}

	public void onAutomateVolumeClicked(View v) {
		// Turning automation on reuses the first existing volume curve (type 1) or creates one,
		// then opens the editor; turning it off only clears the flag and keeps any curve.
		if (!sampleInSlot.isVolumeAutomated()) {
			boolean curveExists = false;
			Iterator<AutomationCurve> it = sampleInSlot.getAutomationCurves().iterator();
			// Stops at the first match, so with several type 1 curves only the earliest is edited.
			while (it.hasNext() && !curveExists) {
				AutomationCurve curve = it.next();
				if (curve.getType()==1) { 
					curveExists= true;
					AppSession.getInstance().automationCurve = curve;
				}
			}
			if (!curveExists) {
				AutomationCurve curve = new AutomationCurve();
				curve.setType(1);
				// A new curve is filled flat at the current volume in percent, e.g. volume 0.8
				// gives 80.
				curve.fill((int) (sampleInSlot.getVolume()*100f));
				curve.setBars(sampleInSlot.getSlot().getBars());
				sampleInSlot.addAutomationCurve(curve);
				AppSession.getInstance().automationCurve = curve;
			}
			// The flag is set before the editor opens; onActivityResult clears it again if the
			// edit is not confirmed.
			sampleInSlot.setVolumeAutomated(true);
			automateVolumeButton.setSelected(true);
			Intent myIntent = new Intent(this, AutomationActivity.class);
			startActivityForResult(myIntent, 1);
		}
		else {
			sampleInSlot.setVolumeAutomated(false);
			automateVolumeButton.setSelected(false);
		}
	}

	public void onAutomateBalanceClicked(View v) {
		if (!sampleInSlot.isBalanceAutomated()) {
			boolean curveExists = false;
			Iterator<AutomationCurve> it = sampleInSlot.getAutomationCurves().iterator();
			while (it.hasNext() && !curveExists) {
				AutomationCurve curve = it.next();
				if (curve.getType()==2) { 
					curveExists= true;
					AppSession.getInstance().automationCurve = curve;
				}
			}
			if (!curveExists) {
				AutomationCurve curve = new AutomationCurve();
				curve.setType(2);
				// Balance -1..1 maps to 0..100, e.g. -1 gives 0, 0 gives 50, -0.5 gives -25 + 50 =
				// 25.
				curve.fill((int) (sampleInSlot.getBalance()*50f) + 50);
				curve.setBars(sampleInSlot.getSlot().getBars());
				sampleInSlot.addAutomationCurve(curve);
				AppSession.getInstance().automationCurve = curve;
			}
			sampleInSlot.setBalanceAutomated(true);
			automateBalanceButton.setSelected(true);
			Intent myIntent = new Intent(this, AutomationActivity.class);
			startActivityForResult(myIntent, 1);
		}
		else {
			sampleInSlot.setBalanceAutomated(false);
			automateBalanceButton.setSelected(false);
		}
	}
	
	public void onButtonReverseClicked(View v) {
		// Either way the slot data is rebuilt in the cache, since reversing changes the audio that
		// plays.
		if (sampleInSlot.isReverse()) {
			reverseButton.setSelected(false);
			sampleInSlot.setReverse(false);
			SampleCache.INSTANCE.clearSlotData(sampleInSlot);
			SampleCache.INSTANCE.cacheSlot(sampleInSlot);
		}
		else {
			reverseButton.setSelected(true);
			sampleInSlot.setReverse(true);
			SampleCache.INSTANCE.clearSlotData(sampleInSlot);
			SampleCache.INSTANCE.cacheSlot(sampleInSlot);
		}
	}
	
	public void onButtonResetClicked(View v) {
		// Requires a sample; start progress 2048 is start frame 0 under the 2048 offset used in
		// onCreate.
		int maxFrameIndex = sampleInSlot.getSample().pcmLength-1;
		startPosBar.setProgress(2048);
		endPosBar.setProgress(maxFrameIndex);
		sampleInSlot.setStartPos(0);
		sampleInSlot.setEndPos(maxFrameIndex);

		startPosLabel.setText(getResources().getString(R.string.startpossample_label)+": "+sampleInSlot.getStartPos());
		endPosLabel.setText(getResources().getString(R.string.endpossample_label)+": "+sampleInSlot.getEndPos());
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, final int position, long id) {
		// The selected position is used directly as the type code.
		sampleInSlot.setType(position);
	}

	@Override
	public void onNothingSelected(AdapterView arg0) {
		// With nothing selected the type falls back to the sample's own type, or -1 when there is
		// no sample.
		sampleInSlot.setType(sampleInSlot.getSample()!=null ? sampleInSlot.getSample().getType() : -1);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each effect box stores its flag, greys or enables that effect's bars, and releases the
		// slot in SampleCache.
		if (buttonView == bitCrusherEnabledCheckBox) {
			sampleInSlot.setBitCrusherEnabled(bitCrusherEnabledCheckBox.isChecked());
			if (sampleInSlot.isBitCrusherEnabled()) {
				bitCrusherBitsBar.setEnabled(true);
				bitCrusherMixBar.setEnabled(true);
			}
			else {
				bitCrusherBitsBar.setEnabled(false);
				bitCrusherMixBar.setEnabled(false);
			}
			SampleCache.INSTANCE.releaseSlot(sampleInSlot); 
		}
		else if (buttonView == eqEnabledCheckBox) {
			sampleInSlot.setEqEnabled(eqEnabledCheckBox.isChecked());
			if (sampleInSlot.isEqEnabled()) {
				highBandBar.setEnabled(true);
				highVolumeBar.setEnabled(true);
				lowBandBar.setEnabled(true);
				lowVolumeBar.setEnabled(true);
			}
			else {
				highBandBar.setEnabled(false);
				highVolumeBar.setEnabled(false);
				lowBandBar.setEnabled(false);
				lowVolumeBar.setEnabled(false);
			}
			SampleCache.INSTANCE.releaseSlot(sampleInSlot);
		}
		else if (buttonView == distorterEnabledCheckBox) {
			sampleInSlot.setDistorterEnabled(distorterEnabledCheckBox.isChecked());
			if (sampleInSlot.isDistorterEnabled()) {
				distorterMixBar.setEnabled(true);
				distorterGainBar.setEnabled(true);
			}
			else {
				distorterMixBar.setEnabled(false);
				distorterGainBar.setEnabled(false);
			}
			SampleCache.INSTANCE.releaseSlot(sampleInSlot); 
		}
	}
	
	public void applyFxSettings(View v) {
		// Confirmation comes before applyFxToOtherSamples runs through ApplyFxClickListener, since
		// that change writes many other samples in slots.
		new ConfirmDialogBuilder(this,popupTheme)
		.setTitle(getResources().getString(R.string.applyfxtitle))
		.setMessage(getResources().getString(R.string.applyfxMessage))
		.setPositiveButton(getResources().getString(R.string.ok), new ApplyFxClickListener(this))
		.setNegativeButton(getResources().getString(R.string.cancel), new DismissListener(this))
		.show();
	}

}
