/*
 * Lets the user choose which sample type to filter by and stores the choice as an index in the
 * session's playback settings. onCreate creates default settings if none exist and checks the
 * option that matches the stored index. It then counts the session's samples per type and appends
 * each count to its option label. Every radio change writes the index immediately, so the choice
 * takes effect without a result. Both getType and the index use the codes percussive 0, melodic 1,
 * loop 2, effect 3 and voice 4, with -1 meaning all.
 */
package de.norrelia.ufxloops;

import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;

import java.util.List;

public class SampleFilterActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	private RadioGroup typeGroup;
	private RadioButton allOption;
	private RadioButton effectOption;
	private RadioButton melodicOption;
	private RadioButton loopOption;
	private RadioButton voiceOption;
	private RadioButton percussiveOption;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No other result is set in this class, so the caller always receives cancelled; the
		// selection reaches it only through the shared settings.
		setResult(RESULT_CANCELED, getIntent());
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sample_filter);

		typeGroup = (RadioGroup) findViewById(R.id.sampleTypeRadioGroup);
		// Registered before the options are checked below, so checking the stored option calls
		// onCheckedChanged, which writes the same index back. An index outside -1 to 4 leaves no
		// option checked.
		typeGroup.setOnCheckedChangeListener(this);
		allOption = (RadioButton) findViewById(R.id.typeOptionAll);
		effectOption = (RadioButton) findViewById(R.id.typeOptionEffect);
		percussiveOption = (RadioButton) findViewById(R.id.typeOptionPercussive);
		melodicOption = (RadioButton) findViewById(R.id.typeOptionMelodic);
		loopOption = (RadioButton) findViewById(R.id.typeOptionLoop);
		voiceOption = (RadioButton) findViewById(R.id.typeOptionVoice);

		if (AppSession.getInstance().appConfig == null) {
			AppSession.getInstance().appConfig = new PlaybackSettings();
		}
		switch (AppSession.getInstance().appConfig.getIndex()) {
		case -1:
			allOption.setChecked(true);
			break;
		case 0:
			percussiveOption.setChecked(true);
			break;
		case 1:
			melodicOption.setChecked(true);
			break;
		case 2:
			loopOption.setChecked(true);
			break;
		case 3:
			effectOption.setChecked(true);
			break;
		case 4:
			voiceOption.setChecked(true);
			break;
		}

		// The list must not be null here, or size() fails; onStop clears it when the screen
		// finishes.
		List<Sample> sampleList = AppSession.getInstance().sampleList;
		int cntA, cntP, cntM, cntL, cntE, cntV;
		cntA = cntP = cntM = cntL = cntE = cntV = 0;
		// The total counts every sample, including types outside 0 to 4, so it can exceed the sum
		// of the other counts. For example, types [0, 0, 2, 7] give all 4, percussive 2, loop 1
		// and the rest 0.
		cntA = sampleList.size();
		for (Sample s : sampleList) {
			int type = s.getType();
			switch (type) {
			case 0:
				cntP++;
				break;
			case 1:
				cntM++;
				break;
			case 2:
				cntL++;
				break;
			case 3:
				cntE++;
				break;
			case 4:
				cntV++;
				break;
			}
		}
		// Counts are appended to the label text inflated in this onCreate, so each new activity
		// instance starts from the plain label.
		allOption.setText(allOption.getText() + " (" + cntA + ")");
		effectOption.setText(effectOption.getText() + " (" + cntE + ")");
		loopOption.setText(loopOption.getText() + " (" + cntL + ")");
		melodicOption.setText(melodicOption.getText() + " (" + cntM + ")");
		percussiveOption.setText(percussiveOption.getText() + " (" + cntP + ")");
		voiceOption.setText(voiceOption.getText() + " (" + cntV + ")");
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// These ids map back to the same codes that onCreate decodes; onCreate has already ensured
		// the settings exist.
		PlaybackSettings settings = AppSession.getInstance().appConfig;
		if (checkedId == R.id.typeOptionAll) {
			settings.setIndex(-1);
		} else if (checkedId == R.id.typeOptionEffect) {
			settings.setIndex(3);
		} else if (checkedId == R.id.typeOptionLoop) {
			settings.setIndex(2);
		} else if (checkedId == R.id.typeOptionMelodic) {
			settings.setIndex(1);
		} else if (checkedId == R.id.typeOptionPercussive) {
			settings.setIndex(0);
		} else if (checkedId == R.id.typeOptionVoice) {
			settings.setIndex(4);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is dropped when the screen finishes, so reopening it needs the caller to set it
		// again; a screen rebuilt after a rotation still finds it.
		if (isFinishing()) {
			AppSession.getInstance().sampleList = null;
		}
	}

}
