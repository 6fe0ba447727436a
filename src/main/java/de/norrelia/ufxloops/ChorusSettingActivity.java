/*
 * Edits one chorus or flanger setting through an EffectSettings wrapper built over the session's
 * FxSetting. A fxId of 2 shows the chorus controls; any other id shows the flanger controls.
 * onCreate seeds each bar from the wrapper's values. Each user move of a bar or a radio button is
 * converted back and passed to one of the wrapper's setters, and the labels are refreshed. Save,
 * Cancel and Back all go through onBackPressed.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.EffectSettings;
import de.norrelia.ufxloops.core.SampleUtils;

/**
 * Edits the part's chorus (fx id 2, position 5) or flanger (fx id 3, position 6) setting held in
 * AppSession.fxSetting. Every change is written into the setting as it is made; the soundboard
 * saves the setting when this screen returns.
 */
public class ChorusSettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Flanger LFO lengths in bars, picked by the speed bar.
	 */
	static final float[] MOD_SPEEDS = { 0.25f, 0.5f, 1f, 2f, 4f, 8f };

	/**
	 * The setting taken from AppSession; when it is null the screen finishes before any layout is
	 * set.
	 */
	private FxSetting fxSetting;
	/**
	 * All reads and writes of effect values go through this wrapper. The chorus and flanger share
	 * its flangerDelay and flangerStereo fields.
	 */
	EffectSettings fxParams;
	/**
	 * The chorus stereo bar and the flanger stereo bar both read and write flangerStereo.
	 */
	private SeekBar chorusDelayBar, chorusStereoBar, flangerDelayBar, flangerDepthBar, flangerSpeedBar, flangerStereoBar, flangerFeedbackBar, reverbSendBar, fxSendBar;
	private TextView chorusDelayLabel, chorusStereoLabel, flangerDelayLabel, flangerDepthLabel, flangerSpeedLabel, flangerStereoLabel, flangerFeedbackLabel, reverbSendLabel, fxSendLabel;
	private RadioGroup fxChannelGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The platform requires requestFeature to be called before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		fxSetting = AppSession.getInstance().fxSetting;
		if (fxSetting == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_chorus_setting);
		fxParams = new EffectSettings(fxSetting);
		// Only id 2 counts as chorus, so the title and the visible layout follow from this one
		// check.
		boolean chorus = fxSetting.getFxId() == 2;
		((TextView) findViewById(R.id.chorus_title)).setText(chorus ? "Chorus" : "Flanger");
		findViewById(R.id.chorus_layout).setVisibility(chorus ? View.VISIBLE : View.GONE);
		findViewById(R.id.flanger_layout).setVisibility(chorus ? View.GONE : View.VISIBLE);

		chorusDelayLabel = (TextView) findViewById(R.id.chorus_delay_label);
		chorusStereoLabel = (TextView) findViewById(R.id.chorus_stereo_label);
		flangerDelayLabel = (TextView) findViewById(R.id.flanger_delay_label);
		flangerDepthLabel = (TextView) findViewById(R.id.flanger_depth_label);
		flangerSpeedLabel = (TextView) findViewById(R.id.flanger_speed_label);
		flangerStereoLabel = (TextView) findViewById(R.id.flanger_stereo_label);
		flangerFeedbackLabel = (TextView) findViewById(R.id.flanger_feedback_label);
		reverbSendLabel = (TextView) findViewById(R.id.reverb_send_label);
		fxSendLabel = (TextView) findViewById(R.id.fx_send_label);

		// The engine limits the chorus delay to 20-120 ms and the flanger delay to 0.1-4.1 ms and
		// its depth to 0-5 ms, so the bars cover just those ranges.
		chorusDelayBar = initBar(R.id.chorus_delay_bar, 100, Math.round((Math.max(fxParams.flangerDelay, 0.02f) - 0.02f) * 1000));
		// Flanger delay progress is (delay - 0.0001) * 10000. For example, 0.0021 s gives 20, and
		// the bar's max of 40 is 0.0041 s. Depth is modDepth * 10000, so 0.0025 s gives 25 out of
		// 50.
		chorusStereoBar = initBar(R.id.chorus_stereo_bar, 100, SampleUtils.floatToPercentInt(fxParams.flangerStereo));
		flangerDelayBar = initBar(R.id.flanger_delay_bar, 40, Math.round((Math.max(fxParams.flangerDelay, 0.0001f) - 0.0001f) * 10000));
		flangerDepthBar = initBar(R.id.flanger_depth_bar, 50, Math.round(fxParams.modDepth * 10000));
		flangerSpeedBar = initBar(R.id.flanger_speed_bar, MOD_SPEEDS.length - 1, speedIndex(fxParams.modSpeed));
		flangerStereoBar = initBar(R.id.flanger_stereo_bar, 100, SampleUtils.floatToPercentInt(fxParams.flangerStereo));
		flangerFeedbackBar = initBar(R.id.flanger_feedback_bar, 100, SampleUtils.floatToPercentInt(fxParams.feedback));
		reverbSendBar = initBar(R.id.reverb_send_bar, 100, SampleUtils.floatToPercentInt(fxParams.reverbSend));
		fxSendBar = initBar(R.id.fx_send_bar, 100, SampleUtils.floatToPercentInt(fxParams.fxSend));

		fxChannelGroup = (RadioGroup) findViewById(R.id.fx_channel_group);
		// A channel other than 1, 2 or 3 leaves the group with no button checked.
		if (fxParams.fxSendChannel == 1)
			fxChannelGroup.check(R.id.fx_channel_1);
		else if (fxParams.fxSendChannel == 2)
			fxChannelGroup.check(R.id.fx_channel_2);
		else if (fxParams.fxSendChannel == 3)
			fxChannelGroup.check(R.id.fx_channel_3);
		// The labels are filled once here, because the bars were set without reporting the change.
		updateLabels();
		// Listeners come last, so the initial values above are not written back.
		fxChannelGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * The progress is set before the listener is attached, so the starting value causes no
	 * callback.
	 */
	private SeekBar initBar(int id, int max, int progress) {
		SeekBar bar = (SeekBar) findViewById(id);
		bar.setMax(max);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(this);
		return bar;
	}

	/**
	 * Returns the first length that is not below modSpeed, which rounds up. For example, 1.5 bars
	 * gives index 3 (2 bars), anything up to 0.25 gives 0, and anything above 8 gives 5.
	 */
	private static int speedIndex(float modSpeed) {
		for (int i = 0; i < MOD_SPEEDS.length; i++) {
			if (modSpeed <= MOD_SPEEDS[i])
				return i;
		}
		return MOD_SPEEDS.length - 1;
	}

	/**
	 * Both sections are relabelled whichever one is visible. The delay and depth texts come from
	 * the wrapper's values, and the stereo texts come from the bar progress. The chorus delay is
	 * rounded to whole ms, while the flanger delay and depth show the unrounded float.
	 */
	private void updateLabels() {
		chorusDelayLabel.setText("Delay: " + Math.round(fxParams.flangerDelay * 1000) + " ms");
		chorusStereoLabel.setText("Stereo: " + chorusStereoBar.getProgress() + "%");
		flangerDelayLabel.setText("Delay: " + fxParams.flangerDelay * 1000 + " ms");
		flangerDepthLabel.setText("Depth: " + fxParams.modDepth * 1000 + " ms");
		flangerSpeedLabel.setText("Speed: " + SampleUtils.formatMixedFraction(fxParams.modSpeed, 4) + " bars");
		flangerStereoLabel.setText("Stereo: " + flangerStereoBar.getProgress() + "%");
		flangerFeedbackLabel.setText(SampleUtils.feedbackLabel(this, flangerFeedbackBar.getProgress()));
		reverbSendLabel.setText(SampleUtils.reverbSendLabel(this, reverbSendBar.getProgress()));
		fxSendLabel.setText(SampleUtils.fxSendLabel(this, fxSendBar.getProgress()));
	}

	public void onSaveClicked(View view) {
		onBackPressed();
	}

	public void onCancelClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// As in FxSettingActivity, every change is already in the setting, so all ways out report
		// RESULT_OK.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set from code is skipped, so only a drag or key press writes a value.
		if (!fromUser)
			return;
		// This inverts the mapping in onCreate. Chorus progress 30 gives 0.02 + 0.03 = 0.05 s, and
		// flanger progress 20 gives 0.0021 s.
		if (seekBar == chorusDelayBar) {
			fxParams.setFlangerDelay(0.02f + progress / 1000f);
		} else if (seekBar == flangerDelayBar) {
			fxParams.setFlangerDelay(0.0001f + progress / 10000f);
		} else if (seekBar == chorusStereoBar || seekBar == flangerStereoBar) {
			fxParams.setFlangerStereo(SampleUtils.percentToFloatValue(progress));
		} else if (seekBar == flangerDepthBar) {
			fxParams.setModDepth(progress / 10000f);
		} else if (seekBar == flangerSpeedBar) {
			// The speed bar's max is MOD_SPEEDS.length - 1, so the progress is always a valid
			// index.
			fxParams.setModSpeed(MOD_SPEEDS[progress]);
		} else if (seekBar == flangerFeedbackBar) {
			fxParams.setFeedback(SampleUtils.percentToFloatValue(progress));
		} else if (seekBar == reverbSendBar) {
			fxParams.setReverbSend(SampleUtils.percentToFloatValue(progress));
		} else if (seekBar == fxSendBar) {
			fxParams.setFxSend(SampleUtils.percentToFloatValue(progress));
		}
		updateLabels();
	}

	/**
	 * Only progress changes matter, so the start and end of a touch are ignored.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id other than the three channel buttons leaves the send channel unchanged.
		if (checkedId == R.id.fx_channel_1)
			fxParams.setFxSendChannel(1);
		else if (checkedId == R.id.fx_channel_2)
			fxParams.setFxSendChannel(2);
		else if (checkedId == R.id.fx_channel_3)
			fxParams.setFxSendChannel(3);
	}
}
