/*
 * Mixer screen for the slot held in AppSession. It shows the slot's volume, balance and FX, reverb
 * and chorus/flanger sends, its FX channel and chorus or flanger switch, and volume, balance and
 * mute rows for up to three samples in the slot. onCreate loads every value into its control and
 * attaches this activity as the seek bar listener. onProgressChanged writes user moves into the
 * Slot or SampleInSlot as they happen, while onStopTrackingTouch and onMuteClicked also save the
 * changed sample through a UnitOfWork; slot-level values are only written to the Slot object here.
 * Leaving by back or by the edit button returns RESULT_OK to the caller, with an "edit" extra in
 * the second case.
 */
package de.norrelia.ufxloops;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.EffectSettings;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.UnitOfWork;

public class SlotMixerActivity extends BaseActivity implements OnSeekBarChangeListener {

	/**
	 * Slot being edited, taken from AppSession in onCreate; the handlers use it without a null
	 * check.
	 */
	private Slot slot;

	private TextView volumeBarLabel, balanceBarLabel, fxSendBarLabel, reverbSendBarLabel, chorusFlangerLabel;

	private TextView slot1VolumeLabel, slot1BalanceLabel;

	private TextView slot2VolumeLabel, slot2BalanceLabel;

	private TextView slot3VolumeLabel, slot3BalanceLabel;

	private SeekBar slot1VolumeBar, slot1BalanceBar;

	private SeekBar slot2VolumeBar, slot2BalanceBar;

	private SeekBar slot3VolumeBar, slot3BalanceBar;

	private TextView titleLabel;

	private SeekBar volumeBar;

	private SeekBar balanceBar;

	private SeekBar fxSendBar;

	private SeekBar chorusFlangerSendBar;

	private SeekBar reverbSendBar;

	private View slot1View, slot2View, slot3View;

	private ImageButton slot1MuteButton, slot2MuteButton, slot3MuteButton;

	private TextView slot1NameView, slot2NameView, slot3NameView;

	private Button fxButton1, fxButton2, fxButton3,chorusButton,flangerButton;

	/**
	 * Samples shown in rows 1 to 3; a field stays null when the slot has fewer samples, and only
	 * non-null samples get listeners or are saved.
	 */
	private SampleInSlot sample1, sample2, sample3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		// Together with FLAG_DIM_BEHIND, this dims whatever lies behind this window by a factor of
		// 0.7.
		getWindow().getAttributes().dimAmount = 0.7f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		slot = AppSession.getInstance().slot;

		// Without a slot in the session there is nothing to edit, so the activity closes before
		// any view is looked up.
		if (slot == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_slotmixer);

		titleLabel = (TextView) findViewById(R.id.title_label);

		volumeBarLabel = (TextView) findViewById(R.id.volumebar_label);
		balanceBarLabel = (TextView) findViewById(R.id.balancebar_label);
		fxSendBarLabel = (TextView) findViewById(R.id.fxsendbar_label);
		reverbSendBarLabel = (TextView) findViewById(R.id.reverbsendbar_label);

		volumeBar = (SeekBar) findViewById(R.id.volumebar);
		balanceBar = (SeekBar) findViewById(R.id.balancebar);
		fxSendBar = (SeekBar) findViewById(R.id.fxsendbar);
		reverbSendBar = (SeekBar) findViewById(R.id.reverbsendbar);
		fxButton1 = (Button) findViewById(R.id.buttonFX1);
		fxButton2 = (Button) findViewById(R.id.buttonFX2);
		fxButton3 = (Button) findViewById(R.id.buttonFX3);
		chorusButton = (Button) findViewById(R.id.buttonChorus);
		flangerButton = (Button) findViewById(R.id.buttonFlanger);
		
		// Chorus takes priority if both flags are set, so at most one of the two buttons starts
		// selected.
		if (slot.isChorusEnabled()) {
			chorusButton.setSelected(true);
		} else if (slot.isFlangerEnabled()) {
			flangerButton.setSelected(true);
		}

		chorusFlangerSendBar = (SeekBar) findViewById(R.id.chorusFlangerSendbar);
		chorusFlangerLabel = (TextView) findViewById(R.id.chorusFlangerSendbar_label);

		// The send is stored as a fraction, so 0.5 shows as 50. The listener is attached after
		// setProgress, as with the other bars, so initial values cause no callback.
		chorusFlangerSendBar.setProgress((int) (slot.getChorusFlangerSend() * 100));
		chorusFlangerLabel.setText("Chrus/Flngr Mix: " + chorusFlangerSendBar.getProgress());
		chorusFlangerSendBar.setOnSeekBarChangeListener(this);
		
		titleLabel.setText("Slot: " + slot.getName());

		// The bar holds a percent or knob position converted by SampleUtils, and the label holds
		// the formatted value.
		float volume = slot.getVolume();
		volumeBarLabel.setText(SampleUtils.formatVolumeText(this, volume));
		volumeBar.setProgress(SampleUtils.floatToPercent(volume));
		volumeBar.setOnSeekBarChangeListener(this);
		float balance = slot.getBalance();
		balanceBarLabel.setText(SampleUtils.formatBalanceText(this, balance));
		balanceBar.setProgress(SampleUtils.balanceToKnob(balance));
		balanceBar.setOnSeekBarChangeListener(this);

		float fxsend = slot.getFxSend();
		fxSendBar.setProgress(SampleUtils.floatToPercentInt(fxsend));
		fxSendBarLabel.setText(SampleUtils.fxSendLabel(this, fxSendBar.getProgress()));
		fxSendBar.setOnSeekBarChangeListener(this);

		fxsend = slot.getReverbSend();
		reverbSendBar.setProgress(SampleUtils.floatToPercentInt(fxsend));
		reverbSendBarLabel.setText(SampleUtils.reverbSendLabel(this, reverbSendBar.getProgress()));
		reverbSendBar.setOnSeekBarChangeListener(this);

		int fxchannel = slot.getFxChannel();
		Part part = slot.getRack().getPart();

		// A button is disabled when the part has no FX setting for that channel; otherwise its
		// label shows that setting's delay as a mixed fraction.
		if (part.getFxSettingForChannel(1) == null) {
			fxButton1.setEnabled(false);
		} else {
			EffectSettings es = new EffectSettings(part.getFxSettingForChannel(1));
			fxButton1.setText("FX1:" + SampleUtils.formatMixedFraction(es.delay, es.delayQuantize));
		}

		if (part.getFxSettingForChannel(2) == null) {
			fxButton2.setEnabled(false);
		} else {
			EffectSettings es = new EffectSettings(part.getFxSettingForChannel(2));
			fxButton2.setText("FX2:" + SampleUtils.formatMixedFraction(es.delay, es.delayQuantize));
		}
		if (part.getFxSettingForChannel(3) == null) {
			fxButton3.setEnabled(false);
		} else {
			EffectSettings es = new EffectSettings(part.getFxSettingForChannel(3));
			fxButton3.setText("FX3:" + SampleUtils.formatMixedFraction(es.delay, es.delayQuantize));
		}

		// The current channel is highlighted only if its button is enabled, so channel 0 or a
		// channel without a setting highlights none.
		if (fxchannel == 1 && fxButton1.isEnabled()) {
			fxButton1.setBackgroundResource(R.drawable.btn_orange);
		} else if (fxchannel == 2 && fxButton2.isEnabled()) {
			fxButton2.setBackgroundResource(R.drawable.btn_orange);
		} else if (fxchannel == 3 && fxButton3.isEnabled()) {
			fxButton3.setBackgroundResource(R.drawable.btn_orange);
		}
		slot1View = (View) findViewById(R.id.sis1);
		slot2View = (View) findViewById(R.id.sis2);
		slot3View = (View) findViewById(R.id.sis3);

		slot1MuteButton = (ImageButton) findViewById(R.id.sis1btn_mute);
		slot2MuteButton = (ImageButton) findViewById(R.id.sis2btn_mute);
		slot3MuteButton = (ImageButton) findViewById(R.id.sis3btn_mute);
		slot1NameView = (TextView) findViewById(R.id.sis1name);
		slot2NameView = (TextView) findViewById(R.id.sis2name);
		slot3NameView = (TextView) findViewById(R.id.sis3name);

		slot1VolumeBar = (SeekBar) findViewById(R.id.sis1volumebar);
		slot1BalanceBar = (SeekBar) findViewById(R.id.sis1balancebar);
		slot2VolumeBar = (SeekBar) findViewById(R.id.sis2volumebar);
		slot2BalanceBar = (SeekBar) findViewById(R.id.sis2balancebar);
		slot3VolumeBar = (SeekBar) findViewById(R.id.sis3volumebar);
		slot3BalanceBar = (SeekBar) findViewById(R.id.sis3balancebar);
		slot1VolumeLabel = (TextView) findViewById(R.id.sis1volumebar_label);
		slot1BalanceLabel = (TextView) findViewById(R.id.sis1balancebar_label);
		slot2VolumeLabel = (TextView) findViewById(R.id.sis2volumebar_label);
		slot2BalanceLabel = (TextView) findViewById(R.id.sis2balancebar_label);
		slot3VolumeLabel = (TextView) findViewById(R.id.sis3volumebar_label);
		slot3BalanceLabel = (TextView) findViewById(R.id.sis3balancebar_label);
		// At most three samples get rows; for example, two samples hide row 3, and an empty slot
		// hides all three rows.
		int counter = slot.getSamplesInSlot().size();
		if (counter > 3) {
			counter = 3;
		}
		if (counter < 3) {
			slot3View.setVisibility(View.GONE);
		}

		if (counter < 2) {
			slot2View.setVisibility(View.GONE);
		}

		if (counter < 1) {
			slot1View.setVisibility(View.GONE);
		}

		// Each row mirrors its sample's state. An automated volume or balance shows "Auto", and
		// its bar is disabled and gets no listener, so user input never reaches that value.
		for (int i = 0; i < counter; i++) {
			if (i == 0) {
				sample1 = slot.getSamplesInSlot().get(i);
				slot1NameView.setText(sample1.getName());
				if (sample1.isMuted()) {
					slot1MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				}

				slot1VolumeBar.setProgress(SampleUtils.floatToPercent(sample1.getVolume()));
				slot1BalanceBar.setProgress(SampleUtils.balanceToKnob(sample1.getBalance()));

				slot1VolumeLabel.setText(SampleUtils.formatVolumeText(this, sample1.getVolume()));
				slot1BalanceLabel.setText(SampleUtils.formatBalanceText(this, sample1.getBalance()));

				if (sample1.isVolumeAutomated()) {
					slot1VolumeLabel.setText("Auto");
					slot1VolumeBar.setEnabled(false);
				} else {
					slot1VolumeBar.setOnSeekBarChangeListener(this);
				}

				if (sample1.isBalanceAutomated()) {
					slot1BalanceLabel.setText("Auto");
					slot1BalanceBar.setEnabled(false);
				} else {
					slot1BalanceBar.setOnSeekBarChangeListener(this);
				}
			}
			if (i == 1) {
				sample2 = slot.getSamplesInSlot().get(i);
				slot2NameView.setText(sample2.getName());
				if (sample2.isMuted()) {
					slot2MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				}

				slot2VolumeBar.setProgress(SampleUtils.floatToPercent(sample2.getVolume()));
				slot2BalanceBar.setProgress(SampleUtils.balanceToKnob(sample2.getBalance()));

				slot2VolumeLabel.setText(SampleUtils.formatVolumeText(this, sample2.getVolume()));
				slot2BalanceLabel.setText(SampleUtils.formatBalanceText(this, sample2.getBalance()));

				if (sample2.isVolumeAutomated()) {
					slot2VolumeLabel.setText("Auto");
					slot2VolumeBar.setEnabled(false);
				} else {
					slot2VolumeBar.setOnSeekBarChangeListener(this);
				}

				if (sample2.isBalanceAutomated()) {
					slot2BalanceLabel.setText("Auto");
					slot2BalanceBar.setEnabled(false);
				} else {
					slot2BalanceBar.setOnSeekBarChangeListener(this);
				}
			}
			if (i == 2) {
				sample3 = slot.getSamplesInSlot().get(i);
				slot3NameView.setText(sample3.getName());
				if (sample3.isMuted()) {
					slot3MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				}

				slot3VolumeBar.setProgress(SampleUtils.floatToPercent(sample3.getVolume()));
				slot3BalanceBar.setProgress(SampleUtils.balanceToKnob(sample3.getBalance()));

				slot3VolumeLabel.setText(SampleUtils.formatVolumeText(this, sample3.getVolume()));
				slot3BalanceLabel.setText(SampleUtils.formatBalanceText(this, sample3.getBalance()));

				if (sample3.isVolumeAutomated()) {
					slot3VolumeLabel.setText("Auto");
					slot3VolumeBar.setEnabled(false);
				} else {
					slot3VolumeBar.setOnSeekBarChangeListener(this);
				}

				if (sample3.isBalanceAutomated()) {
					slot3BalanceLabel.setText("Auto");
					slot3BalanceBar.setEnabled(false);
				} else {
					slot3BalanceBar.setOnSeekBarChangeListener(this);
				}
			}
		}
	}

	/**
	 * Only user moves write to the model, so the programmatic setProgress calls in onCreate leave
	 * it untouched. Each bar updates its label and its Slot or sample live; nothing is saved here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (seekBar == volumeBar) {
				volumeBarLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
				slot.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			} else if (seekBar == balanceBar) {
				balanceBarLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
				slot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			} else if (seekBar == fxSendBar) {
				fxSendBarLabel.setText(SampleUtils.fxSendLabel(this, seekBar.getProgress()));
				slot.setFxSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			} else if (seekBar == reverbSendBar) {
				reverbSendBarLabel.setText(SampleUtils.reverbSendLabel(this, seekBar.getProgress()));
				slot.setReverbSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			} else if (seekBar == chorusFlangerSendBar) {
				chorusFlangerLabel.setText("Chrus/Flngr Mix: " + seekBar.getProgress());
				slot.setChorusFlangerSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
			} else if (seekBar == slot1VolumeBar) {
				slot1VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
				sample1.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			} else if (seekBar == slot2VolumeBar) {
				slot2VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
				sample2.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			} else if (seekBar == slot3VolumeBar) {
				slot3VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
				sample3.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			} else if (seekBar == slot1BalanceBar) {
				slot1BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
				sample1.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			} else if (seekBar == slot2BalanceBar) {
				slot2BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
				sample2.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			} else if (seekBar == slot3BalanceBar) {
				slot3BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
				sample3.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * When a sample bar is released, its final value is written again and the sample is saved;
	 * slot-level bars fall through with no action.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == slot1VolumeBar) {
			slot1VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
			sample1.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			saveSample(sample1);
		} else if (seekBar == slot2VolumeBar) {
			slot2VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
			sample2.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			saveSample(sample2);
		} else if (seekBar == slot3VolumeBar) {
			slot3VolumeLabel.setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
			sample3.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
			saveSample(sample3);
		} else if (seekBar == slot1BalanceBar) {
			slot1BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
			sample1.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			saveSample(sample1);
		} else if (seekBar == slot2BalanceBar) {
			slot2BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
			sample2.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			saveSample(sample2);
		} else if (seekBar == slot3BalanceBar) {
			slot3BalanceLabel.setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
			sample3.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
			saveSample(sample3);
		}
	}

	/**
	 * Returns the launching intent with RESULT_OK and closes through finish instead of the default
	 * back handling.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, getIntent());
		finish();
		return;
	}

	/**
	 * Toggles mute on the row whose button was clicked, switches its icon and saves that sample;
	 * the null checks cover rows hidden because the slot has fewer samples.
	 */
	public void onMuteClicked(View view) {
		if (sample1 != null) {
			if (view == slot1MuteButton) {
				sample1.setMuted(!sample1.isMuted());
				if (sample1.isMuted()) {
					slot1MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				} else {
					slot1MuteButton.setImageResource(R.drawable.ic_action_volume_on);
				}
				saveSample(sample1);
			}
		}
		if (sample2 != null) {
			if (view == slot2MuteButton) {
				sample2.setMuted(!sample2.isMuted());
				if (sample2.isMuted()) {
					slot2MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				} else {
					slot2MuteButton.setImageResource(R.drawable.ic_action_volume_on);
				}
				saveSample(sample2);
			}
		}
		if (sample3 != null) {
			if (view == slot3MuteButton) {
				sample3.setMuted(!sample3.isMuted());
				if (sample3.isMuted()) {
					slot3MuteButton.setImageResource(R.drawable.ic_action_volume_muted);
				} else {
					slot3MuteButton.setImageResource(R.drawable.ic_action_volume_on);
				}
				saveSample(sample3);
			}
		}
	}

	/**
	 * Saves one sample through a new UnitOfWork built from appStatus: the sample is marked
	 * changed, then save writes it; a null sample is ignored.
	 */
	private void saveSample(SampleInSlot sample) {
		if (sample != null) {
			UnitOfWork uow = new UnitOfWork(appStatus);
			uow.markChanged(sample);
			uow.save();
		}
	}

	/**
	 * Adds an "edit" flag to the launching intent before returning it, so the caller can tell this
	 * exit from the back button.
	 */
	public void onEditClicked(View view) {
		getIntent().putExtra("edit", true);
		setResult(RESULT_OK, getIntent());
		finish();
		return;

	}

	/**
	 * The three FX buttons act as a radio group that can be emptied: clicking the active channel
	 * sets it to 0 and greys its button, and clicking another channel selects it and greys the
	 * other two. Chorus and flanger exclude each other: enabling one disables the other, and
	 * clicking the enabled one turns it off, leaving neither on.
	 */
	public void onFXClicked(View view) {
		if (view == fxButton1) {
			if (slot.getFxChannel() == 1) {
				slot.setFxChannel(0);
				fxButton1.setBackgroundResource(R.drawable.btn_orange_disabled);
			} else {
				slot.setFxChannel(1);
				fxButton1.setBackgroundResource(R.drawable.btn_orange);
				fxButton2.setBackgroundResource(R.drawable.btn_orange_disabled);
				fxButton3.setBackgroundResource(R.drawable.btn_orange_disabled);
			}
		} else if (view == fxButton2) {
			if (slot.getFxChannel() == 2) {
				slot.setFxChannel(0);
				fxButton2.setBackgroundResource(R.drawable.btn_orange_disabled);
			} else {
				slot.setFxChannel(2);
				fxButton1.setBackgroundResource(R.drawable.btn_orange_disabled);
				fxButton3.setBackgroundResource(R.drawable.btn_orange_disabled);
				fxButton2.setBackgroundResource(R.drawable.btn_orange);
			}
		} else if (view == fxButton3) {
			if (slot.getFxChannel() == 3) {
				slot.setFxChannel(0);
				fxButton3.setBackgroundResource(R.drawable.btn_orange_disabled);
			} else {
				slot.setFxChannel(3);
				fxButton1.setBackgroundResource(R.drawable.btn_orange_disabled);
				fxButton2.setBackgroundResource(R.drawable.btn_orange_disabled);
				fxButton3.setBackgroundResource(R.drawable.btn_orange);
			}
		} else if (view == chorusButton) {
			if (slot.isChorusEnabled()) {
				slot.setChorusEnabled(false);
				chorusButton.setSelected(false);
			} else {
				slot.setFlangerEnabled(false);
				slot.setChorusEnabled(true);
				flangerButton.setSelected(false);
				chorusButton.setSelected(true);
			}
		} else if (view == flangerButton) {
			if (slot.isFlangerEnabled()) {
				slot.setFlangerEnabled(false);
				flangerButton.setSelected(false);
			} else {
				slot.setChorusEnabled(false);
				slot.setFlangerEnabled(true);
				chorusButton.setSelected(false);
				flangerButton.setSelected(true);
			}
		}
	}
}
