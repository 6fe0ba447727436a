package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.KeyZone;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Edits the instrument held in AppSession.multiSample: one row per sample note with play, sample
 * choice, clear and the volume, balance, detune and semitone bars. Melodic instruments (type 2)
 * list their key zones; the other types list one row per key of their 16 drum keys. Every change
 * is saved at once, so leaving always returns RESULT_OK.
 */
public class MultiSampleEditActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, PlaybackCallback {

	private static final String[] IMPORT_FORMATS = new String[] { "mp3", "ogg", "wav", "aif", "aiff", "flac" };

	MultiSample multiSample;
	Handler handler = new SampleImportHandler(this);
	ProgressDialog importDialog;
	// the note whose sample is being chosen, cleared or edited
	SampleNote editingNote;
	// the rows of the normal and the accented notes
	List normalNotes = new ArrayList();
	List accentedNotes = new ArrayList();
	// downloaded instruments (origin 3) keep their samples and keys
	boolean readOnly;
	private boolean showAccented;
	int importRate = 22050;
	int importMonoMode = 3;

	Map playButtonPositions = new HashMap();
	Map selectButtonPositions = new HashMap();
	Map clearButtonPositions = new HashMap();
	Map volumeSeekPositions = new HashMap();
	Map balanceSeekPositions = new HashMap();
	Map detuneSeekPositions = new HashMap();
	Map semitoneSeekPositions = new HashMap();
	Map volumeLabels = new HashMap();
	Map balanceLabels = new HashMap();
	Map detuneLabels = new HashMap();
	Map semitoneLabels = new HashMap();

	private ListView notesList;
	private Button normalButton;
	private Button accentedButton;
	private double bpm;
	private SlotQueue engine;
	private PlaybackHandler playbackHandler;
	private ImageButton playingButton;
	private Sample playingSample;
	private SampleNote changedNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		multiSample = AppSession.getInstance().multiSample;
		// Without an instrument there is nothing to edit. The return skips setContentView, and
		// stopPlaying in onPause copes with the null fields.
		if (multiSample == null) {
			finish();
			return;
		}
		// 120 bpm when the caller passes none.
		bpm = getIntent().getDoubleExtra("bpm", 120.0);
		readOnly = multiSample.getOrigin() == 3;
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_multisample_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		((TextView) findViewById(R.id.multisample_name)).setText(multiSample.getName());
		notesList = (ListView) findViewById(R.id.samplenotes_list);
		normalButton = (Button) findViewById(R.id.button_normal);
		accentedButton = (Button) findViewById(R.id.button_accented);
		if (readOnly) {
			findViewById(R.id.editrow1).setVisibility(View.GONE);
		}
		loadNotes();
		// loadNotes must run first, because the saved index points into the rebuilt lists. The
		// bounds test rejects an index that no longer fits, and the -1 of a missing note.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt("editingNote", -1);
			List notes = savedInstanceState.getBoolean("editingAccented") ? accentedNotes : normalNotes;
			if (index >= 0 && index < notes.size()) {
				editingNote = (SampleNote) notes.get(index);
			}
		}
	}

	@Override
	public void onPause() {
		stopPlaying();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (editingNote != null) {
			outState.putBoolean("editingAccented", editingNote.isAccented());
			// indexOf gives -1 when the note is no longer in its list, and onCreate ignores that.
			outState.putInt("editingNote", (editingNote.isAccented() ? accentedNotes : normalNotes).indexOf(editingNote));
		}
	}

	@Override
	public void onBackPressed() {
		// Changes are saved as they are made, so the caller always reloads the instrument.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}

	/**
	 * Reads the notes and their samples from the database and shows them.
	 */
	private void loadNotes() {
		multiSample.loadSampleNotes(appStatus);
		for (SampleNote note : multiSample.getSampleNotes()) {
			note.resolveSample(appStatus);
		}
		populateNotes();
		refreshSampleList();
	}

	/**
	 * Builds the normal and accented rows. Melodic rows are the notes themselves; the other types
	 * get a row for each of their keys, with a new note where the instrument has none yet.
	 */
	final void populateNotes() {
		normalNotes = new ArrayList();
		accentedNotes = new ArrayList();
		if (multiSample.getType() == 2) {
			// Sorts the instrument's own list in place, so the key zones are shown in key order.
			Collections.sort(multiSample.getSampleNotes(), SampleNote.noteKeyOrder);
			for (SampleNote note : multiSample.getSampleNotes()) {
				(note.isAccented() ? accentedNotes : normalNotes).add(note);
			}
			return;
		}
		// Drums use the first 16 drum keys and percussive instruments the last 16.
		int first = multiSample.getType() == 4 ? 16 : 0;
		for (int i = first; i < first + 16; i++) {
			normalNotes.add(noteForKey(MultiSample.drumNotes[i], false));
			accentedNotes.add(noteForKey(MultiSample.drumNotes[i], true));
		}
	}

	private SampleNote noteForKey(int key, boolean accented) {
		for (SampleNote note : multiSample.getSampleNotes()) {
			if (note.getNoteKey() == key && note.isAccented() == accented) {
				return note;
			}
		}
		// A made-up note has no id. It is first stored when a sample is assigned to it.
		return newNote(key, accented);
	}

	private SampleNote newNote(int key, boolean accented) {
		SampleNote note = new SampleNote();
		note.setMultiSample(multiSample);
		note.setNoteKey(key);
		note.setKeyFrom(key);
		note.setKeyTo(key);
		note.setAccented(accented);
		return note;
	}

	final void refreshSampleList() {
		// The adapter fills the maps again as it binds the rows.
		playButtonPositions.clear();
		selectButtonPositions.clear();
		clearButtonPositions.clear();
		volumeSeekPositions.clear();
		balanceSeekPositions.clear();
		detuneSeekPositions.clear();
		semitoneSeekPositions.clear();
		volumeLabels.clear();
		balanceLabels.clear();
		detuneLabels.clear();
		semitoneLabels.clear();
		normalButton.setSelected(!showAccented);
		accentedButton.setSelected(showAccented);
		notesList.setAdapter(new SampleNoteListAdapter(this, this, SampleUtils.collectListValues(currentNotes())));
	}

	private List currentNotes() {
		return showAccented ? accentedNotes : normalNotes;
	}

	public void onNormalNotesClicked(View view) {
		showAccented = false;
		refreshSampleList();
	}

	public void onAccentedNotesClicked(View view) {
		showAccented = true;
		refreshSampleList();
	}

	public void onPlayNote(View view) {
		Integer position = (Integer) playButtonPositions.get(view);
		// A position that is missing or beyond the shown list is ignored.
		if (position == null || position >= currentNotes().size()) {
			return;
		}
		Sample sample = ((SampleNote) currentNotes().get(position)).getSample();
		// Compared before stopPlaying, which clears playingSample.
		boolean wasPlaying = sample == playingSample;
		stopPlaying();
		engine = AppSession.getInstance().obtainEngine(bpm);
		// A second press on the playing note only stops it.
		if (sample == null || wasPlaying || engine == null) {
			return;
		}
		playingButton = (ImageButton) view;
		playingSample = sample;
		playingButton.setImageResource(R.drawable.button_stop_big);
		playbackHandler = new PlaybackHandler(this);
		engine.setListener(playbackHandler);
		// Without looping the preview ends by itself, and onTick then resets the button.
		sample.disableLooping();
		sample.loadPcmCache();
		engine.queueSlot(sample);
		engine.startPlayback(AppSession.getInstance().playbackRate, false);
	}

	private void stopPlaying() {
		if (engine != null && playingSample != null) {
			engine.reset();
			// Frees the PCM data that onPlayNote loaded for this preview.
			playingSample.clearPcmCache();
		}
		if (playingButton != null) {
			playingButton.setImageResource(R.drawable.button_play_big);
		}
		if (playbackHandler != null) {
			playbackHandler.clearTarget();
			playbackHandler = null;
		}
		playingButton = null;
		playingSample = null;
	}

	@Override
	public final void onTick() {
		// The preview has ended.
		stopPlaying();
	}

	@Override
	public final void onPlay(double position, StepSequence stepSequence) {
	}

	/**
	 * A melodic key zone opens in the note editor; a key of the other types picks its sample.
	 */
	public void onSelectSample(View view) {
		Integer position = (Integer) selectButtonPositions.get(view);
		if (position == null || position >= currentNotes().size()) {
			return;
		}
		editingNote = (SampleNote) currentNotes().get(position);
		if (multiSample.getType() == 2) {
			AppSession.getInstance().sampleNote = editingNote;
			startActivityForResult(new Intent(this, SampleNoteEditActivity.class), 3);
		} else {
			openSampleChooser(1);
		}
	}

	public void onClearNote(View view) {
		Integer position = (Integer) clearButtonPositions.get(view);
		if (position == null || position >= currentNotes().size()) {
			return;
		}
		editingNote = (SampleNote) currentNotes().get(position);
		// a plain dialog: its listeners leave the closing to the buttons
		new AlertDialog.Builder(this, popupTheme).setTitle(multiSample.getName())
				.setMessage(getResources().getString(R.string.delete) + " " + (editingNote.getSample() != null ? editingNote.getSample().getName() : "") + "?")
				.setPositiveButton(getResources().getString(R.string.ok), new DeleteSampleNoteDialogListener(this, showAccented, position))
				.setNegativeButton(getResources().getString(R.string.cancel), new EmptyDialogListener(this)).show();
	}

	public void onAddSamples(View view) {
		openSampleChooser(2);
	}

	private void openSampleChooser(int requestCode) {
		Intent intent = new Intent(this, SampleChooserActivity.class);
		intent.putExtra("SelectionMode", 1);
		// melodic instruments take melodic samples (type 1), drums and percussion percussive ones
		// (type 0); the sampler takes any type
		intent.putExtra("typeFilter", multiSample.getType() == 2 ? 1 : multiSample.getType() == 3 ? -1 : 0);
		startActivityForResult(intent, requestCode);
	}

	public void onImport(View view) {
		Intent intent = new Intent(this, FileChooserActivity.class);
		List formats = new ArrayList();
		Collections.addAll(formats, IMPORT_FORMATS);
		// SFZ files describe key zones, which only melodic instruments have.
		if (multiSample.getType() == 2) {
			formats.add("sfz");
		}
		intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().toString());
		intent.putExtra("SELECTION_MODE", 2);
		intent.putExtra("CAN_SELECT_DIR", true);
		intent.putExtra("FORMAT_FILTER", (String[]) formats.toArray(new String[formats.size()]));
		startActivityForResult(intent, 4);
	}

	public void onShare(View view) {
		// Samples whose licence forbids sharing keep the whole instrument private.
		if (!SampleUtils.isMultiSampleExportable(multiSample, appStatus)) {
			showMessageDialog(multiSample.getName(), "The instrument holds samples whose licence does not allow sharing.");
			return;
		}
		new SampleUploadThread(this, multiSample).start();
	}

	public void onDelete(View view) {
		new ConfirmDialogBuilder(this, popupTheme).setTitle(getResources().getString(R.string.delete_instrument))
				.setMessage(getResources().getString(R.string.delete_instrument_confirm1) + " " + multiSample.getName() + " " + getResources().getString(R.string.delete_instrument_confirm2))
				.setPositiveButton(getResources().getString(R.string.ok), new DeleteSampleDialogListener(this, multiSample))
				.setNegativeButton(getResources().getString(R.string.cancel), new MultiSampleEditDismissListener(this)).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The note editor's result is handled before the result code check, so a cancel reloads
		// the notes too.
		if (requestCode == 3) {
			// The note editor saves the notes itself; they are read again, also after a cancel
			// that left changed values on the note object.
			loadNotes();
			return;
		}
		// Request code 3 is handled above. The other codes need RESULT_OK and data.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1 || requestCode == 2) {
			String uniqueId = data.getStringExtra("sampleUniqueId");
			Sample sample = uniqueId == null ? null : appStatus.queryFirst(Sample.class, uniqueId);
			if (sample == null) {
				return;
			}
			// Code 1 fills the key being edited. Code 2 adds samples to the instrument.
			if (requestCode == 1) {
				assignSample(editingNote, sample);
				refreshSampleList();
			} else {
				offerSamples(sample);
			}
		} else if (requestCode == 4) {
			String path = data.getStringExtra("RESULT_PATH");
			if (path != null) {
				showImportDialog(new File(path));
			}
		}
	}

	private void assignSample(SampleNote note, Sample sample) {
		UnitOfWork uow = new UnitOfWork(appStatus);
		// Only a stored note has a link row that can be replaced.
		if (note.getId() != null && note.getSample() != null) {
			uow.removeLink(new RelationLink(note, note.getSample(), "R_sampleNote_sample"));
		}
		note.setSample(sample);
		if (note.getId() != null) {
			uow.addLink(new RelationLink(note, sample, "R_sampleNote_sample"));
		}
		// a new note also links itself to the instrument and the sample here
		note.save(uow);
		uow.save();
	}

	/**
	 * Offers the chosen sample together with the other samples cut from the same recording.
	 */
	private void offerSamples(Sample sample) {
		List samples = new ArrayList();
		sample.loadRecording(appStatus);
		if (sample.getRecording() != null) {
			sample.getRecording().readSamples(appStatus);
			for (Sample other : sample.getRecording().getSamples()) {
				if (other.getType() == sample.getType()) {
					samples.add(other);
				}
			}
		}
		if (samples.isEmpty()) {
			samples.add(sample);
		}
		new ConfirmDialogBuilder(this, popupTheme).setTitle(multiSample.getName())
				.setMessage("Add " + samples.size() + " sample(s) from " + sample.getName() + "?")
				.setPositiveButton(getResources().getString(R.string.ok), new AssignSampleDialogListener(this, sample, samples))
				.setNegativeButton(getResources().getString(R.string.cancel), new DismissDialogListener(this)).show();
	}

	/**
	 * Adds a key zone for each sample at the sample's own note key (C3 when it has none). The new
	 * zones meet halfway between their root keys.
	 */
	final void addMelodicSamples(List samples) {
		UnitOfWork uow = new UnitOfWork(appStatus);
		List added = new ArrayList();
		for (Sample sample : (List<Sample>) samples) {
			// A note key of 0 counts as none, and 60 is used instead.
			SampleNote note = newNote(sample.getNoteKey() != 0 ? sample.getNoteKey() : 60, showAccented);
			note.setSample(sample);
			added.add(note);
		}
		Collections.sort(added, SampleNote.noteKeyOrder);
		// Each boundary is the integer mean of two neighbouring roots. Roots 48, 60 and 72 give
		// zones 48–54, 55–66 and 67–72; the outer ends stay at the roots set by newNote.
		for (int i = 1; i < added.size(); i++) {
			SampleNote lower = (SampleNote) added.get(i - 1);
			SampleNote upper = (SampleNote) added.get(i);
			lower.setKeyTo((lower.getNoteKey() + upper.getNoteKey()) / 2);
			upper.setKeyFrom(lower.getKeyTo() + 1);
		}
		for (SampleNote note : (List<SampleNote>) added) {
			note.save(uow);
		}
		uow.save();
	}

	final void addDrumSamples(List samples) {
		fillFreeKeys(samples);
	}

	final void addPercussiveSamples(List samples) {
		fillFreeKeys(samples);
	}

	/**
	 * Gives the samples, in order, to the shown keys that have none yet.
	 */
	private void fillFreeKeys(List samples) {
		// Samples beyond the number of free keys are not assigned.
		int next = 0;
		// Only the shown tab, normal or accented, is filled.
		for (SampleNote note : (List<SampleNote>) currentNotes()) {
			if (next < samples.size() && note.getSample() == null) {
				assignSample(note, (Sample) samples.get(next++));
			}
		}
	}

	/**
	 * Asks for the rate and the channel mode of a file, an SFZ file or a folder of files.
	 */
	private void showImportDialog(File file) {
		View dialogView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multisample_import_dialog, null);
		((TextView) dialogView.findViewById(R.id.filename)).setText(file.getName());
		RadioButton rate44kButton = (RadioButton) dialogView.findViewById(R.id.rate_44k);
		RadioButton stereoButton = (RadioButton) dialogView.findViewById(R.id.option_stereo);
		new ConfirmDialogBuilder(this, popupTheme).setTitle(getResources().getString(R.string.title_import_file)).setView(dialogView)
				.setPositiveButton(getResources().getString(R.string.ok), new SampleTypeDialogListener(this, rate44kButton, stereoButton, file))
				.setNegativeButton(getResources().getString(R.string.cancel), new DismissDialogListener(this)).show();
	}

	/**
	 * A folder asks whether its files replace the notes or are appended; an SFZ file becomes key
	 * zones; any other file is appended as one sample.
	 */
	final void importSampleFile(File file, int rate, int monoMode) {
		importRate = rate;
		importMonoMode = monoMode;
		if (file.isDirectory()) {
			List files = new ArrayList();
			File[] children = file.listFiles();
			// listFiles returns null for a folder it cannot read, and that counts as empty.
			for (int i = 0; children != null && i < children.length; i++) {
				// Locale.ENGLISH keeps the lower-casing of extensions independent of the device
				// language.
				String name = children[i].getName().toLowerCase(Locale.ENGLISH);
				for (String format : IMPORT_FORMATS) {
					if (name.endsWith("." + format)) {
						files.add(children[i]);
						break;
					}
				}
			}
			// Sorted by path, so a folder fills the keys in file-name order.
			Collections.sort(files);
			new AlertDialog.Builder(this, popupTheme).setTitle(file.getName())
					.setMessage(files.size() + " files: replace the notes of " + multiSample.getName() + " or append them?")
					.setPositiveButton("Replace", new ImportReplaceDialogListener(this, files))
					.setNeutralButton("Append", new ImportAppendDialogListener(this, files))
					.setNegativeButton(getResources().getString(R.string.cancel), new EmptyDialogListener(this)).show();
			return;
		}
		// The import thread sends message 1 to the handler when it is done.
		importDialog = ProgressDialog.show(this, getString(R.string.app_name),
				getResources().getString(R.string.importing_please_wait), true);
		if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".sfz")) {
			new Thread(new SampleFileImportTask(this, file, rate, monoMode)).start();
		} else {
			final List files = Collections.singletonList(file);
			new Thread() {
				@Override
				public void run() {
					runImport(files, false);
					// Posted from the worker thread. The handler does its work on the UI thread.
					handler.sendEmptyMessage(1);
				}
			}.start();
		}
	}

	/**
	 * Runs off the UI thread: imports each file as a sample, named after the instrument and keyed
	 * by a note name at the end of the file name (e.g. "piano_C#3"), then adds them by type.
	 */
	final void runImport(List files, boolean replace) {
		if (replace) {
			UnitOfWork uow = new UnitOfWork(appStatus);
			for (SampleNote note : multiSample.getSampleNotes()) {
				uow.markDeleted(note);
				uow.removeLink(new RelationLink(multiSample, note, "R_multiSample_sampleNote"));
				if (note.getSample() != null) {
					uow.removeLink(new RelationLink(note, note.getSample(), "R_sampleNote_sample"));
				}
				// the key rows keep the object, which counts as a new note again
				note.setSample(null);
				note.setId(null);
			}
			uow.save();
			// Cleared only after the deletes are saved.
			multiSample.getSampleNotes().clear();
		}
		List samples = new ArrayList();
		for (File file : (List<File>) files) {
			String keyName = ProjectExporter.baseNameWithoutExtension(file.getPath());
			// The last three characters are kept when they hold a "#", otherwise the last two.
			// "piano_C#3" gives "C#3" and "piano_C3" gives "C3". A name shorter than three
			// characters is used whole.
			if (keyName.length() >= 3) {
				keyName = keyName.substring(keyName.length() - 3);
				if (!keyName.contains("#")) {
					keyName = keyName.substring(1);
				}
			}
			Sample sample = SampleUtils.importSample(appStatus, SampleUtils.noteNameToSemitones(keyName), multiSample.getName(), file, importRate, importMonoMode);
			// Files that fail to import are skipped.
			if (sample != null) {
				samples.add(sample);
			}
		}
		// Types 4 and other non-melodic types both fill the free keys of the shown tab.
		if (multiSample.getType() == 2) {
			addMelodicSamples(samples);
		} else if (multiSample.getType() == 4) {
			addPercussiveSamples(samples);
		} else {
			addDrumSamples(samples);
		}
	}

	/**
	 * Adds an SFZ region as a key zone of the instrument.
	 */
	final void assignKeyZone(Sample sample, KeyZone zone) {
		SampleNote note = newNote(zone.getRootKey(), false);
		note.setSample(sample);
		note.setKeyFrom(zone.getLowKey());
		note.setKeyTo(zone.getHighKey());
		UnitOfWork uow = new UnitOfWork(appStatus);
		note.save(uow);
		uow.save();
	}

	/**
	 * Deletes the instrument and its notes and unlinks it from slots and patterns.
	 */
	final void deleteSample(MultiSample sample) {
		UnitOfWork uow = new UnitOfWork(appStatus);
		uow.markDeleted(sample);
		for (SampleNote note : sample.getSampleNotes()) {
			uow.markDeleted(note);
			uow.removeLink(new RelationLink(sample, note, "R_multiSample_sampleNote"));
			if (note.getSample() != null) {
				uow.removeLink(new RelationLink(note, note.getSample(), "R_sampleNote_sample"));
			}
		}
		for (SampleInSlot slot : (List<SampleInSlot>) appStatus.queryRelated(sample, "R_sampleInSlot_multiSample", SampleInSlot.class)) {
			uow.removeLink(new RelationLink(slot, sample, "R_sampleInSlot_multiSample"));
		}
		for (Pattern pattern : (List<Pattern>) appStatus.queryRelated(sample, "R_multiSample_pattern", Pattern.class)) {
			uow.removeLink(new RelationLink(sample, pattern, "R_multiSample_pattern"));
		}
		uow.save();
		// Evicted after the save, so the cache no longer holds the deleted instrument.
		SampleCache.INSTANCE.evictMultiSample(sample);
		// Cleared so no later screen finds the deleted instrument in the session.
		AppSession.getInstance().multiSample = null;
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores progress set while the adapter binds a row, so that cannot change a note.
		if (!fromUser) {
			return;
		}
		Integer position;
		if ((position = (Integer) volumeSeekPositions.get(seekBar)) != null) {
			// Remembered so onStopTrackingTouch saves the note once, when the touch is released.
			changedNote = (SampleNote) currentNotes().get(position);
			changedNote.setVolume(SampleUtils.percentToFloat(progress));
			((TextView) volumeLabels.get(position)).setText(SampleUtils.formatVolumeText(this, changedNote.getVolume()));
		} else if ((position = (Integer) balanceSeekPositions.get(seekBar)) != null) {
			changedNote = (SampleNote) currentNotes().get(position);
			changedNote.setBalance(SampleUtils.knobToBalance(progress));
			((TextView) balanceLabels.get(position)).setText(SampleUtils.formatBalanceText(this, changedNote.getBalance()));
		} else if ((position = (Integer) detuneSeekPositions.get(seekBar)) != null) {
			changedNote = (SampleNote) currentNotes().get(position);
			// The bar is offset by 100: progress 100 is 0 cents and progress 150 is +50.
			changedNote.setPitchDetuneCent(progress - 100);
			((TextView) detuneLabels.get(position)).setText(getResources().getString(R.string.pitchdetune_label) + ": " + (progress - 100));
		} else if ((position = (Integer) semitoneSeekPositions.get(seekBar)) != null) {
			changedNote = (SampleNote) currentNotes().get(position);
			// The bar is offset by 24: progress 24 is no shift and progress 36 is +12 semitones.
			changedNote.setPitchSemiTones(progress - 24);
			((TextView) semitoneLabels.get(position)).setText(getResources().getString(R.string.pitchsemis_label) + ": " + (progress - 24));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only stored notes are saved; a key row without a sample is saved once it gets one.
		if (changedNote != null && changedNote.getId() != null) {
			UnitOfWork uow = new UnitOfWork(appStatus);
			uow.markChanged(changedNote);
			uow.save();
		}
		// Reset so a later release without a change saves nothing.
		changedNote = null;
	}
}
