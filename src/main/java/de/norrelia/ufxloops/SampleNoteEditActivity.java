/*
 * Edits one note of a multi-sample: its key, its key range, its assigned sample and its loop
 * settings, and it can preview the note. The note comes from the shared session. onStart copies it
 * into the views and, once only, builds a private one-slot pattern whose single pattern note plays
 * it through the session engine. The key buttons share one list picker, and the field noteKeys
 * must always match the list the picker shows. Plus and minus buttons are held down and served by
 * a repeat thread that lives from onResume to onPause. Saving checks the range, and navigation
 * saves the current note before moving to a sibling.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to perform changes on a sample note
 */
public class SampleNoteEditActivity extends BaseActivity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, PlaybackCallback {

	/**
	 * Picker entries, each a map holding one key under "notekey", for keys 12 to 127 (116
	 * entries). noteKeysUpTo trims copies of this list and never the list itself.
	 */
	public static List noteKeysFull = new ArrayList();
	/**
	 * Built in the same shape as noteKeysFull, for keys 35 to 82 (48 entries).
	 */
	public static List noteKeysRange;

	static {
		int i = 0;
		for (i = 12; i < 128; i++) {
			Map<String, Integer> entry = new HashMap<String, Integer>();
			entry.put("notekey", i);
			noteKeysFull.add(entry);
		}
		noteKeysRange = new ArrayList();
		for (i = 35; i < 83; i++) {
			Map<String, Integer> entry = new HashMap<String, Integer>();
			entry.put("notekey", i);
			noteKeysRange.add(entry);
		}
	}

	/**
	 * Preview chain built once in onStart and kept after navigation. This entry links the private
	 * pattern to the slot, and its cache is refreshed whenever the note or the playback state
	 * changes.
	 */
	private SampleInSlot sampleInSlot;
	private Slot slot;
	private Pattern pattern;
	private PatternNote patternNote;
	private PlaybackHandler playbackHandler;
	private SlotQueue slotQueue;
	/**
	 * PCM samples of the assigned sample. Null makes onStart load them again, and navigation
	 * relies on that.
	 */
	short[] pcmData;
	/**
	 * Created in onResume and stopped in onPause; onTouch tells it which button is held.
	 */
	private AutoRepeatThread repeatThread;
	private ListView keysList;
	ViewGroup keysContainer;
	Handler handler = new Handler();

	private Button assignSampleButton;
	Button noteKeyButton;
	Button noteFromButton;
	Button noteToButton;

	private ImageButton nextNoteButton;
	private ImageButton previousNoteButton;

	private View navigationBar;

	/**
	 * Read from the session when the activity object is created; previous/next navigation replaces
	 * it with a sibling note.
	 */
	SampleNote sampleNote = AppSession.getInstance().sampleNote;
	View loopLayout;
	CheckBox loopedCheckBox;
	TextView loopStartValue;
	Button loopStartPlus;
	Button loopStartMinus;
	TextView loopLengthValue;
	Button loopLengthPlus;
	Button loopLengthMinus;
	TextView crossFadeSamplesValue;
	Button crossFadeSamplesPlus;
	Button crossFadeSamplesMinus;
	TextView crossFadeEqpValue;
	Button crossFadeEqpPlus;
	Button crossFadeEqpMinus;
	TextView fadeAmountValue;
	Button fadeAmountPlus;
	Button fadeAmountMinus;
	private ImageButton playNoteButton;

	/**
	 * Must be the list the picker adapter currently shows, because onNoteKeySelected turns a list
	 * position into a key through it.
	 */
	List noteKeys = noteKeysFull;
	/**
	 * Set at construction from the first note. The preview pattern uses it as its default
	 * multi-sample.
	 */
	private MultiSample multiSample = (sampleNote == null) ? null : sampleNote.getMultiSample();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no note in the session there is nothing to edit, so the screen closes before any
		// view is bound, and the return keeps the code below from dereferencing null.
		if (sampleNote == null) {
			finish();
			return;
		}

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_samplenote_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		keysList = (ListView)findViewById(R.id.keys_list);
		// The list's parent container, not only the list, is shown and hidden when the picker
		// opens and closes.
		keysContainer = (ViewGroup)keysList.getParent();
		keysContainer.setVisibility(View.GONE);

		assignSampleButton = (Button)findViewById(R.id.button_assign_sample);
		noteKeyButton = (Button)findViewById(R.id.button_notekey);
		noteFromButton = (Button)findViewById(R.id.button_notefrom);
		noteToButton = (Button)findViewById(R.id.button_noteto);

		nextNoteButton = (ImageButton)findViewById(R.id.buttonNextNote);
		previousNoteButton = (ImageButton)findViewById(R.id.buttonPreviousNote);

		navigationBar = (View)findViewById(R.id.navigation);
		
		loopLayout = findViewById(R.id.loop_layout);
		loopedCheckBox = (CheckBox)findViewById(R.id.notelooped_checkbox);
		loopedCheckBox.setOnCheckedChangeListener(this);

		loopStartValue = (TextView)findViewById(R.id.loopstart_value);
		loopStartPlus = (Button)findViewById(R.id.button_loopstart_plus);
		loopStartPlus.setOnTouchListener(this);
		loopStartMinus = (Button)findViewById(R.id.button_loopstart_minus);
		loopStartMinus.setOnTouchListener(this);

		loopLengthValue = (TextView)findViewById(R.id.looplength_value);
		loopLengthPlus = (Button)findViewById(R.id.button_looplength_plus);
		loopLengthPlus.setOnTouchListener(this);
		loopLengthMinus = (Button)findViewById(R.id.button_looplength_minus);
		loopLengthMinus.setOnTouchListener(this);

		crossFadeSamplesValue = (TextView)findViewById(R.id.crossfadesamples_value);
		crossFadeSamplesPlus = (Button)findViewById(R.id.button_crossfadesamples_plus);
		crossFadeSamplesPlus.setOnTouchListener(this);
		crossFadeSamplesMinus = (Button)findViewById(R.id.button_crossfadesamples_minus);
		crossFadeSamplesMinus.setOnTouchListener(this);

		crossFadeEqpValue = (TextView)findViewById(R.id.crossfadeeqp_amount_value);
		crossFadeEqpPlus = (Button)findViewById(R.id.button_crossfadeeqp_amount_plus);
		crossFadeEqpPlus.setOnTouchListener(this);
		crossFadeEqpMinus = (Button)findViewById(R.id.button_crossfadeeqp_amount_minus);
		crossFadeEqpMinus.setOnTouchListener(this);

		fadeAmountValue = (TextView)findViewById(R.id.fade_amount_value);
		fadeAmountPlus = (Button)findViewById(R.id.button_fade_amount_plus);
		fadeAmountPlus.setOnTouchListener(this);
		fadeAmountMinus = (Button)findViewById(R.id.button_fade_amount_minus);
		fadeAmountMinus.setOnTouchListener(this);

		playNoteButton = (ImageButton)findViewById(R.id.button_play_note);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		keysList.setOnItemClickListener(new NoteItemClickListener(this));
	}

	@Override
	public void onStart() {
		super.onStart();

		// A note with a null id gets no previous/next bar. A key of 0 means unset, so each label
		// keeps its layout text until a key exists.
		if (sampleNote.getId() == null)
			navigationBar.setVisibility(View.GONE);
		if (sampleNote.getNoteKey() != 0)
			noteKeyButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getNoteKey()));
		if (sampleNote.getKeyFrom() != 0)
			noteFromButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyFrom()));
		if (sampleNote.getKeyTo() != 0)
			noteToButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyTo()));

		if (sampleNote.getSample() != null) {
			loopLayout.setVisibility(View.VISIBLE);
			loopedCheckBox.setVisibility(View.VISIBLE);
			assignSampleButton.setText(SampleUtils.abbreviateMiddle(sampleNote.getSample().getName(), 24));
			// Loaded only when null, so a note switch must clear pcmData first, as
			// onNavigationClicked does.
			if (pcmData == null)
				pcmData = sampleNote.getSample().getPCMData();
		}
		else {
			loopLayout.setVisibility(View.GONE);
			loopedCheckBox.setVisibility(View.GONE);
		}
		loopStartValue.setText("" + sampleNote.getLoopStart());
		loopLengthValue.setText("" + sampleNote.getLoopLength());
		crossFadeSamplesValue.setText("" + sampleNote.getCrossFadeSamples());
		crossFadeEqpValue.setText("" + sampleNote.getCrossFadeEqpAmount());
		fadeAmountValue.setText("" + sampleNote.getFadePerLoop());
		
		// Builds the preview: a 10-bar pattern of type 2, a looped full-volume slot holding it,
		// and one pattern note that starts at bar 0 and lasts all 10 bars. It is built only on the
		// first onStart; later calls reuse it, and onPlayNote updates the note key.
		if (sampleInSlot == null) {
			List samples = new ArrayList();
			sampleInSlot = new SampleInSlot();
			pattern = new Pattern();
			pattern.setDefaultMultiSample(multiSample);
			pattern.setBars(10.0F);
			pattern.setType(2);
			sampleInSlot.setId(0);
			sampleInSlot.setPattern(pattern);
			sampleInSlot.setMultiSample(pattern.getDefaultMultiSample());
			sampleInSlot.setVolume(1.0F);
			samples.add(sampleInSlot);
			slot = new Slot();
			slot.setVolume(1.0F);
			slot.setLooped(true);
			slot.setSamplesInSlot(samples);
			sampleInSlot.setSlot(slot);
			slot.setBars(pattern.getBars());
			sampleInSlot.setLoopBars(pattern.getBars());
			sampleInSlot.setPlayBars(pattern.getBars());
			patternNote = new PatternNote();
			pattern.addNote(patternNote);
			pattern.setSampleInSlot(sampleInSlot);
			patternNote.setNoteKey(sampleNote.getNoteKey());
			patternNote.setStartBar(0.0F);
			patternNote.setPattern(pattern);
			patternNote.setNoteLengthBars(10.0F);
		}
		// Runs after the preview exists because a change of checked state calls onCheckedChanged,
		// which reads patternNote and may compute loop points.
		loopedCheckBox.setChecked(sampleNote.isSampleLooped());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (repeatThread != null) {
			// The reference is cleared so that onResume starts a fresh thread.
			repeatThread.requestStop();
			repeatThread = null;
		}
		sampleInSlot.refreshCache();
		// A preview that is still playing is stopped when the screen leaves the foreground.
		if (slotQueue != null && !slotQueue.isTransportStopped())
			slotQueue.reset();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (repeatThread == null) {
			repeatThread = new AutoRepeatThread(this, (byte) 0);
			repeatThread.start();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns picker entries for keys from to up to 127 and also stores them in noteKeys.
	 */
	private List noteKeysUpTo(int to) {

		if (to > 12) {
			noteKeys = new ArrayList(noteKeysFull);
			int index = 12;
			// i and index both grow by one, so i - index is always 0 and each pass drops the
			// current first entry: (to - 12) removals in all. Example: to = 60 removes 48 entries,
			// leaving keys 60..127 at positions 0..67.
			for (int i = 12; i < to; i++) {
				noteKeys.remove(i - index);
				index++;
			}
			return noteKeys;
		}
		else {
			// A bound of 12 or below needs no trimming, so the shared list is used without a copy.
			noteKeys = noteKeysFull;
			return noteKeysFull;
		}
	}

	/**
	 * Clears the loop settings and the loop point held on patternNote, so the next check of the
	 * box computes the points again. Fade per loop keeps its value but is redisplayed. Unchecking
	 * a checked box also runs onCheckedChanged, which stops the preview.
	 */
	public void onResetClicked(View view) {
		sampleNote.setSampleLooped(false);
		loopedCheckBox.setChecked(false);
		patternNote.queueIndex = 0;
		patternNote.repeatCount = 0;
		sampleNote.setLoopStart(0);
		sampleNote.setLoopLength(0);
		sampleNote.setCrossFadeSamples(0);
		sampleNote.setCrossFadeEqpAmount(0);
		loopStartValue.setText("" +  sampleNote.getLoopStart());
		loopLengthValue.setText("" +  sampleNote.getLoopLength());
		crossFadeSamplesValue.setText("" + sampleNote.getCrossFadeSamples());
		crossFadeEqpValue.setText("" + sampleNote.getCrossFadeEqpAmount());
		fadeAmountValue.setText("" + sampleNote.getFadePerLoop());
	}

	public void onNoteKeyClicked(View view) {
		onNoteClicked(view);
	}

	public void onNoteFromClicked(View view) {
		onNoteClicked(view);
	}

	public void onNoteToClicked(View view) {
		onNoteClicked(view);
	}

	/**
	 * Opening the picker loads a list that depends on the button: for From, keys from noteKey - 5
	 * upward (noteKey 60 gives 55..127); for To, keys from noteKey upward; otherwise all keys. A
	 * note key of 0 gives a negative bound and therefore the full list. Pressing the selected
	 * button again closes the picker instead.
	 */
	public void onNoteClicked(View view) {
		if (!view.isSelected()) {
			Button button = (Button)view;
			if (button == noteFromButton)
				keysList.setAdapter(new NoteKeyListAdapter(this, this, noteKeysUpTo(sampleNote.getNoteKey() - 5)));
			else if (button == noteToButton)
				keysList.setAdapter(new NoteKeyListAdapter(this, this, noteKeysUpTo(sampleNote.getNoteKey())));
			else {
				noteKeys = noteKeysFull;
				keysList.setAdapter(new NoteKeyListAdapter(this, this, noteKeysFull));
			}
			// Only the pressed button stays selected, and onNoteKeySelected relies on that to know
			// which value to set. The loop panel is hidden while the picker is open.
			noteKeyButton.setSelected(false);
			noteFromButton.setSelected(false);
			noteToButton.setSelected(false);
			view.setSelected(true);
			keysContainer.setVisibility(View.VISIBLE);
			loopLayout.setVisibility(View.GONE);
			loopedCheckBox.setVisibility(View.GONE);
		}
		else {
			if (sampleNote.getSample() != null) {
				loopLayout.setVisibility(View.VISIBLE);
				loopedCheckBox.setVisibility(View.VISIBLE);
			}
			keysContainer.setVisibility(View.GONE);
			noteKeyButton.setSelected(false);
			noteFromButton.setSelected(false);
			noteToButton.setSelected(false);
		}
	}

	/**
	 * Applies the key picked from the list to the currently selected note button
	 * and keeps the key range consistent with it.
	 */
	void onNoteKeySelected(int position) {
		// The position maps through noteKeys, the list that onNoteClicked gave to the adapter.
		int noteKey = (Integer)((Map)noteKeys.get(position)).get("notekey");
		Button button;
		if (noteKeyButton.isSelected()) {
			button = noteKeyButton;
			sampleNote.setNoteKey(noteKey);
			// A keyFrom of 0 means no range exists yet, so the range becomes this single key.
			if (sampleNote.getKeyFrom() == 0) {
				sampleNote.setKeyFrom(noteKey);
				noteFromButton.setText((CharSequence)MultiSample.pitchNames.get(noteKey));
				sampleNote.setKeyTo(noteKey);
				noteToButton.setText((CharSequence)MultiSample.pitchNames.get(noteKey));
			}
			else if (sampleNote.getKeyFrom() < sampleNote.getNoteKey() - 5) {
				// The range may start at most 5 keys below the note key, so keyFrom is raised to
				// noteKey - 5, but not below 12, and keyTo follows if it would fall under it.
				// Example: noteKey 60, range 40..50 becomes 55..55.
				sampleNote.setKeyFrom(sampleNote.getNoteKey() - 5);
				if (sampleNote.getKeyFrom() < 12)
					sampleNote.setKeyFrom(12);
				noteFromButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyFrom()));
				if (sampleNote.getKeyTo() < sampleNote.getKeyFrom()) {
					sampleNote.setKeyTo(sampleNote.getKeyFrom());
					noteToButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyTo()));
				}
			}
		}
		else if (noteFromButton.isSelected()) {
			button = noteFromButton;
			sampleNote.setKeyFrom(noteKey);
			// A From key above keyTo, or with no keyTo set, pulls keyTo up to it.
			if (sampleNote.getKeyTo() == 0 || sampleNote.getKeyTo() < noteKey) {
				sampleNote.setKeyTo(noteKey);
				noteToButton.setText((CharSequence)MultiSample.pitchNames.get(noteKey));
			}
		}
		else if (noteToButton.isSelected()) {
			button = noteToButton;
			sampleNote.setKeyTo(noteKey);
			// A To key below keyFrom, or with no keyFrom set, pulls keyFrom down to it.
			if (sampleNote.getKeyFrom() == 0 || sampleNote.getKeyFrom() > noteKey) {
				sampleNote.setKeyFrom(noteKey);
				noteFromButton.setText((CharSequence)MultiSample.pitchNames.get(noteKey));
			}
		}
		else
			button = null;

		// Closes the picker; the loop panel returns only when both a sample and a note key are
		// set.
		if (button != null) {
			button.setText((CharSequence)MultiSample.pitchNames.get(noteKey));
			button.setSelected(false);
			keysContainer.setVisibility(View.GONE);
			if (sampleNote.getSample() != null && sampleNote.getNoteKey() != 0) {
				loopLayout.setVisibility(View.VISIBLE);
				loopedCheckBox.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void onCancelClicked(View view) {
		onBackPressed();
	}
	
	/**
	 * Saving needs a note key, keyFrom no greater than keyTo, keyFrom no more than 5 below the
	 * note key, and a sample. Each failure shows a dialog. Example: note key 60 with range 54..62
	 * fails because 54 + 5 < 60. With no note key but both bounds set, nothing happens and no
	 * dialog is shown.
	 */
	public void onSaveClicked(View view) {
		if (sampleNote.getNoteKey() != 0) {
			if (sampleNote.getKeyFrom() <= sampleNote.getKeyTo() && sampleNote.getKeyFrom() + 5 >= sampleNote.getNoteKey()) {
				if (sampleNote.getSample() != null) {
					// Only notes with an id are written here. Either way the result goes back with
					// the intent that started this activity.
					if (sampleNote.getId() != null)
						saveChanges();
					this.setResult(Activity.RESULT_OK, this.getIntent());
					finish();
				}
				else {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this, dialogTheme);
					builder1.setTitle(getResources().getString(R.string.samplenote_incomplete)).setMessage((CharSequence)getResources().getString(R.string.maintain_sample_first)) //$NON-NLS-1$
						.setPositiveButton("OK", null) //$NON-NLS-1$
						.show();
				}
			}
			else if (sampleNote.getKeyFrom() == 0 || sampleNote.getKeyTo() == 0) {
				// A failed range check where a bound is missing is reported as missing keys, not
				// as an illegal range.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this, dialogTheme);
				builder1.setTitle((CharSequence)getResources().getString(R.string.samplenote_incomplete)).setMessage((CharSequence)getResources().getString(R.string.maintain_keys_first)) //$NON-NLS-1$
					.setPositiveButton("OK", null) //$NON-NLS-1$
					.show();
			}
			else {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this, dialogTheme);
				builder1.setTitle(getResources().getString(R.string.samplenote_incomplete)).setMessage((CharSequence)getResources().getString(R.string.illegal_noterange)) //$NON-NLS-1$
					.setPositiveButton("OK", null) //$NON-NLS-1$
					.show();
			}
		}
		else if (sampleNote.getKeyFrom() == 0 || sampleNote.getKeyTo() == 0) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this, dialogTheme);
			builder1.setTitle((CharSequence)getResources().getString(R.string.samplenote_incomplete)).setMessage((CharSequence)getResources().getString(R.string.maintain_keys_first)) //$NON-NLS-1$
				.setPositiveButton("OK", null) //$NON-NLS-1$
				.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the code onAssignSampleClicked uses for the sample chooser.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String sampleId = data.getStringExtra("sampleUniqueId");
				if (sampleId != null) {
					Sample sample = (Sample)appStatus.queryFirst(Sample.class, sampleId);
					// An id that matches no sample leaves the note unchanged.
					if (sample == null)
						return;
					sampleNote.setSample(sample);
					pcmData = sample.getPCMData();
					// Loop values from the old sample don't apply to the new one: looping goes
					// off, the loop points go to zero and fade per loop is set to 100.
					loopedCheckBox.setChecked(false);
					sampleNote.setSampleLooped(false);
					sampleNote.setLoopStart(0);
					sampleNote.setLoopLength(0);
					sampleNote.setCrossFadeSamples(0);
					sampleNote.setCrossFadeEqpAmount(0);
					sampleNote.setFadePerLoop(100);

					// When the multi-sample is type 2 and the sample is type 1 with its own key,
					// the note key and both range bounds take that key.
					if (multiSample.getType() == 2 && sample.getType() == 1 && sample.getNoteKey() != 0) {
						sampleNote.setNoteKey(sample.getNoteKey());
						sampleNote.setKeyFrom(sample.getNoteKey());
						sampleNote.setKeyTo(sample.getNoteKey());
						noteKeyButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getNoteKey()));
						noteFromButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyFrom()));
						noteToButton.setText((CharSequence)MultiSample.pitchNames.get(sampleNote.getKeyTo()));
					}
					assignSampleButton.setText(SampleUtils.abbreviateMiddle(sample.getName(), 24));
					loopLayout.setVisibility(View.VISIBLE);
					loopedCheckBox.setVisibility(View.VISIBLE);
					loopStartValue.setText("" + sampleNote.getLoopStart());
					loopLengthValue.setText("" + sampleNote.getLoopLength());
					crossFadeSamplesValue.setText("" + sampleNote.getCrossFadeSamples());
					crossFadeEqpValue.setText("" + sampleNote.getCrossFadeEqpAmount());
					fadeAmountValue.setText("" + sampleNote.getFadePerLoop());
				}
			}
		}
	}

	public void onAssignSampleClicked(View view) {
		// The chooser opens only while no key picker is open; its result comes back through
		// onActivityResult.
		if (!noteKeyButton.isSelected() && !noteFromButton.isSelected() && !noteToButton.isSelected()) {
			Intent i = new Intent(this, SampleChooserActivity.class);
			i.putExtra("SelectionMode", 1);
			i.putExtra("typeFilter", 1);
			startActivityForResult(i, 1);
		}
	}

	public void onPlayNote(View view) {
		// An engine is obtained at 120.0 on every press. The button toggles: if the preview slot
		// is neither queued nor waiting, all slots are cleared and playback starts; otherwise the
		// queue is reset.
		slotQueue = AppSession.getInstance().obtainEngine(120.0);
		if (!slotQueue.isActivelyQueued(slot) && !slotQueue.isWaitingToStart(slot)) {
			slotQueue.reset();
			slotQueue.clearAllSlots();
			if (playbackHandler != null)
				playbackHandler.clearTarget();
			sampleInSlot.refreshCache();

			SampleNote _sampleNote = sampleNote;
			// The pattern note is pointed at the current note and its key here, because navigation
			// may have replaced sampleNote since the preview was built.
			patternNote.sampleNote = sampleNote;
			patternNote.setNoteKey(_sampleNote.getNoteKey());

			sampleInSlot.clearCache();

			// Each start gets a new handler as the queue listener; the previous handler's target
			// was cleared above.
			playbackHandler = new PlaybackHandler(this);
			slotQueue.setListener(playbackHandler);
			playNoteButton.setImageResource(R.drawable.button_stop_big);
			slotQueue.queueSlot(slot);
            slotQueue.startPlayback(AppSession.getInstance().playbackRate, false);
		}
		else {
			slotQueue.reset();
			playNoteButton.setImageResource(R.drawable.button_play_big);
		}
	}

	public boolean onTouch(View view, MotionEvent me) {
		// Holds the activity's lock while handing the pressed button to the repeat thread or
		// taking it back.
		synchronized(this) {

			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				if (repeatThread != null) {
					view.setSelected(true);
					repeatThread.setButton(view);
				}
			}
			else if (me.getAction() == MotionEvent.ACTION_UP) {
				if (repeatThread != null)
					repeatThread.setButton(null);
				view.setSelected(false);

				// On release, while the preview plays, a copy of the PCM data is stored as the
				// note's cached data.
				if (slotQueue != null && !slotQueue.isTransportStopped()) {
					// While the preview plays, a separate copy of the PCM array is stored for the
					// pattern note.
					short[] newPCMData = Arrays.copyOf(pcmData, pcmData.length);
					SampleCache.INSTANCE.storeNoteData(patternNote, newPCMData);
				}
			}
		}
		// Returning true consumes the event, so the view's own touch handling, including clicks,
		// does not run for these buttons.
		return true;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		sampleNote.setSampleLooped(isChecked);
		if (isChecked) {
			// Loop points are computed only when none exist (loop start 0) and a sample is
			// assigned. computeLoopPoints leaves its results in patternNote's queueIndex,
			// repeatCount and bufferIndex, and a queueIndex of 0 leaves the note's values as they
			// were.
			if (sampleNote.getLoopStart() == 0 && sampleNote.getSample() != null) {
				patternNote.setNoteKey(sampleNote.getNoteKey());
				SampleUtils.computeLoopPoints(patternNote, sampleNote, pcmData);
				if (patternNote.queueIndex != 0) {
					sampleNote.setLoopStart(patternNote.queueIndex);
					// repeatCount is used as an inclusive end, so a start of 1000 and an end of
					// 4999 give a length of 4000.
					sampleNote.setLoopLength(patternNote.repeatCount - patternNote.queueIndex + 1);
					sampleNote.setCrossFadeSamples(patternNote.bufferIndex);
					sampleNote.setCrossFadeEqpAmount(50);

					loopStartValue.setText("" +  sampleNote.getLoopStart());
					loopLengthValue.setText("" +  sampleNote.getLoopLength());
					crossFadeSamplesValue.setText("" +  sampleNote.getCrossFadeSamples());
					crossFadeEqpValue.setText("" + sampleNote.getCrossFadeEqpAmount());
				}
			}
		}
		else {
			// Unchecking stops any running preview and restores the play icon.
			if (slotQueue != null && !slotQueue.isTransportStopped())
				slotQueue.reset();
			playNoteButton.setImageResource(R.drawable.button_play_big);
		}
	}

	/**
	 * Playback callback: stops the queue and shows the play icon again.
	 */
	public final void onTick() {

		if (slotQueue != null)
			slotQueue.reset();
		playNoteButton.setImageResource(R.drawable.button_play_big);
	}

	public final void onPlay(double bpm, StepSequence stepSequence) {
	}

	/**
	 * Finds the current note in the multi-sample's list by identity; a note not in the list counts
	 * as index 0. At either end of the list, the matching direction does nothing.
	 */
	public void onNavigationClicked(View view) {
		List<SampleNote> sampleNotes = sampleNote.getMultiSample().getSampleNotes();
		SampleNote sn;
		int index = 0;

		for(index = 0; index < sampleNotes.size(); index++) {
			sn = sampleNotes.get(index);
			if (sn == this.sampleNote)
				break;
		}
		if (index >= sampleNotes.size())
			index = 0;
	
		if (view == previousNoteButton) {
			if (index > 0) {
				// The current note is saved before the switch. pcmData is cleared so onStart loads
				// the new sample, the preview is stopped, and onStart runs again to refill the
				// views.
				saveChanges();
				sampleNote = sampleNotes.get(index - 1);
				pcmData = null;
				if (slotQueue != null && !slotQueue.isTransportStopped())
					slotQueue.reset();
            	playNoteButton.setImageResource(R.drawable.button_play_big);
				sampleInSlot.refreshCache();
				onStart();
			}

		}
		else if (view == nextNoteButton) {
			if (index < (sampleNotes.size() - 1)) {
				// Same sequence as for the previous note: save, switch, clear pcmData, stop the
				// preview, refresh the cache and rerun onStart.
				saveChanges();
				sampleNote = sampleNotes.get(index + 1);
				pcmData = null;
				if (slotQueue != null && !slotQueue.isTransportStopped())
					slotQueue.reset();
            	playNoteButton.setImageResource(R.drawable.button_play_big);
				sampleInSlot.refreshCache();
				onStart();
			}
		}
	}
	
	/**
	 * Writes the note through one unit of work: it marks the note changed and removes every stored
	 * link to samples under "R_sampleNote_sample". It then links the current sample, so the
	 * relation points at that sample instead of earlier ones. save commits all of it.
	 */
	private void saveChanges() {
		UnitOfWork uow = new UnitOfWork(appStatus);
		uow.markChanged(sampleNote);
		List samples = (List)appStatus.queryRelated(sampleNote, "R_sampleNote_sample", Sample.class);
		Iterator iterator = samples.iterator();
		Sample sample;
		while (iterator.hasNext()) {
			sample = (Sample)iterator.next();
			uow.removeLink(new RelationLink(sampleNote, sample, "R_sampleNote_sample"));
		}
		uow.addLink(new RelationLink(sampleNote, sampleNote.getSample(), "R_sampleNote_sample"));
		uow.save();
	}	
}
