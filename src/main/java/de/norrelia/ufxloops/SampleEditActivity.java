/*
 * Edits one audio sample on two tabs. The PCM tab shows the waveform in a SamplePanel, where the
 * user records, imports, trims by BPM and bars, and plays the sample with an optional click track.
 * The SAMPLE tab holds the name, tags, type, note key, categories and upload state. onCreate finds
 * the widgets and loads the click sample, and onStart loads or rebuilds the sample's PCM and fills
 * the widgets. Slider, checkbox and playback callbacks then keep the sample, the panel and the
 * shared playback engine in step. Most actions are blocked while `recorder` is non-null, and
 * saving, importing and loading run on helper threads that are given this activity.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.model.VersionInfo;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.ListenerHandler;
import de.norrelia.ufxloops.core.PlayerListener;
import de.norrelia.ufxloops.core.Recorder;
import de.norrelia.ufxloops.core.ResponseMapper;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Handles clicks, checkbox toggles, tab switches and slider changes itself, and also takes the
 * playback and recorder progress callbacks (onTick, onPlay, onEnd, onIndex, onFinish) through the
 * listener interfaces it implements.
 */
public class SampleEditActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TabHost.OnTabChangeListener,
SliderListener, PlaybackCallback, PlayerListener{
	private Button selectButton, deleteButton;

	Button editRecordingButton;

    private TextView pcmNameText, pcmRateText, pcmStereoText, bpmText, barsText;
    TextView quantizeBpmValue, quantizeBarsValue;
    InfiniteSlider barsSlider, bpmSlider;
    private CheckBox loopedCheckBox;

    private CheckBox clickCheckBox;


    Spinner sampleTypeSpinner;
    /**
     * Static, so one handler is shared by every instance of this activity. onStart creates it when
     * it is null, onStop and onDestroy clear its target and drop it, and playSample and
     * startRecording attach it to the engine as the listener.
     */
    private static PlaybackHandler playbackSink;

    /**
     * Non-null from a successful startRecording until onFinish. While it is set, onClick only
     * accepts play or record as a stop request, the SAMPLE tab is refused, and back is ignored.
     */
    private Recorder recorder;

    /**
     * Read from the EDIT_MODE intent extra, with 0 as the default. With value 1 the session sample
     * is used as handed over rather than re-read from the store, delete and import are hidden, and
     * save stays visible on both tabs.
     */
    int editMode;
    /**
     * The click track sample. clickRate holds the rate its PCM was last loaded at, so the click is
     * reloaded only when the playback rate changes.
     */
    private Sample clickSample;
	private int clickRate;

    /**
     * Base path of the current live recording, without extension. startRecording builds it, and
     * checkPendingDeletes tests it with ".ogg" appended.
     */
    String recordingPath;

    SamplePanel samplePanel;
    Sample sample;
    TabHost tabHost;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;

    /**
     * Set by checkUploadStatus to the server's version number plus 10. onTabChanged maps 11 to 14
     * to the four review status texts.
     */
    int uploadStatusCode;

    /**
     * pendingImport describes the file being imported, either a picked file or the recording's raw
     * file. pendingChunk lets onImport offer the next part of a long file while its endTime is
     * still short of the duration.
     */
    AudioFileInfo pendingImport, pendingChunk;
    private ProgressDialog conversionDialog;

	/**
	 * Set the first time confirmSaveCopy asks its multiple-samples question, so that the question
	 * is asked at most once per activity.
	 */
	boolean saveConfirmed;
    /**
     * Longest import span in seconds. It is read from preferences with 30 as the default and shown
     * in the out-of-range warning of the import dialog.
     */
    int maxImportSeconds;

    private LinearLayout sampleTypeLayout;

    EditText nameEdit;
    private EditText tagsEdit;

    private EditText barsEdit;
    private EditText bpmEdit;
    Spinner noteSpinner;

    private Button saveButton, importButton, quantizeBpmButton, quantizeBarsButton;
    private TextView categoriesText, uploadStatusText;

    private ImageButton zoomInButton, zoomOutButton, previousButton, nextButton;

    ImageButton playButton, recordButton, shareButton;

    /**
     * Set by requestReload. The next onStart consumes it: it skips the re-import from the
     * recording, clears the panel and resets the flag.
     */
    private boolean reloadPending = false;

    /**
     * The engine is obtained from AppSession at the current slider BPM. It stays null until the
     * first play, record-with-click or import.
     */
    private SlotQueue player;

    /**
     * A 1-based index into helpPages. The previous and next handlers wrap it around at both ends.
     */
    private int helpPage = 1;
    private String[] helpPages;
    private TextView helpText;
    private TextView helpPager;
    private View helpLayout;
    
    Handler handler = new SampleEditHandler(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs first because requestWindowFeature must be called before
        // setContentView, and the custom title layout is set right after the content view.
        super.onCreate(savedInstanceState);

        editMode = getIntent().getIntExtra("EDIT_MODE", 0);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_sample_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // With any edit mode other than 1, the session sample is replaced by the copy read back
        // from the store by its unique id. A failed lookup leaves null, and onStart then starts a
        // blank sample.
        sample = AppSession.getInstance().sample;
        if (sample != null && editMode != 1) {
            sample = (Sample)appStatus.queryFirst(Sample.class, sample.getUniqueId());
        } 

        nameEdit = (EditText) findViewById(R.id.samplename_edit);
        tagsEdit = (EditText) findViewById(R.id.sampletags_edit);
        barsEdit = (EditText) findViewById(R.id.samplebars_edit);
        bpmEdit = (EditText) findViewById(R.id.samplebpm_edit);
        noteSpinner = (Spinner) findViewById(R.id.samplenote_spinner);

        categoriesText = (TextView) findViewById(R.id.categories);

        uploadStatusText = (TextView) findViewById(R.id.uploadstatus);

        pcmNameText = (TextView) findViewById(R.id.samplepcmname_text);
        pcmRateText = (TextView) findViewById(R.id.samplepcmrate_text);

        bpmText = (TextView) findViewById(R.id.bpm_text);
        barsText = (TextView) findViewById(R.id.bars_text);
        quantizeBpmValue = (TextView) findViewById(R.id.quantizebpm_value);
        quantizeBarsValue = (TextView) findViewById(R.id.quantizebars_value);

        pcmStereoText = (TextView) findViewById(R.id.samplepcmstereo_text);

        barsSlider = (InfiniteSlider) findViewById(R.id.samplebarsslider);
        bpmSlider = (InfiniteSlider) findViewById(R.id.samplebpmslider);

        loopedCheckBox = (CheckBox) findViewById(R.id.samplepcmlooped_checkbox);
        loopedCheckBox.setOnCheckedChangeListener(this);

        sampleTypeSpinner = (Spinner) findViewById(R.id.sampleType_spinner);

        clickCheckBox = (CheckBox) findViewById(R.id.samplepcmclick_checkbox);
        clickCheckBox.setOnCheckedChangeListener(this);

        sampleTypeLayout = (LinearLayout) findViewById(R.id.sampletype_layout);

        playButton = (ImageButton) findViewById(R.id.button_play_pcm);
        playButton.setOnClickListener(this);

        recordButton = (ImageButton) findViewById(R.id.button_record_pcm);
        recordButton.setOnClickListener(this);

        zoomInButton = (ImageButton) findViewById(R.id.buttonZoomIn);
        zoomOutButton = (ImageButton) findViewById(R.id.buttonZoomOut);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);

        previousButton = (ImageButton) findViewById(R.id.buttonPrevious);
        nextButton = (ImageButton) findViewById(R.id.buttonNext);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        importButton = (Button) findViewById(R.id.button_importfile);

        deleteButton = (Button) findViewById(R.id.button_delete);

        selectButton = (Button) findViewById(R.id.button_select);
        selectButton.setOnClickListener(this);
        
        editRecordingButton = (Button) findViewById(R.id.button_edit_recording);
        editRecordingButton.setOnClickListener(this);

        shareButton = (ImageButton) findViewById(R.id.buttonShare);

        // Sharing is switched off whenever the session allows the trial. copyAndSaveSample and
        // saveSample repeat the same test after a save.
        if (AppSession.getInstance().isTrialAllowed()) {
        	shareButton.setEnabled(false);
        }

        saveButton = (Button) findViewById(R.id.button_save);

        quantizeBpmButton = (Button) findViewById(R.id.button_quantize_bpm);
		quantizeBpmButton.setOnClickListener(this);

        quantizeBarsButton = (Button) findViewById(R.id.button_quantize_bars);
		quantizeBarsButton.setOnClickListener(this);

        // Tab 0 is PCM and tab 1 is SAMPLE. onStart, onBackPressed and onTabChanged compare
        // getCurrentTab() against these indexes.
        tabHost=(TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Each tab indicator is a custom inflated view that carries the tab title. It is built by
        // the static helper below.
        TabHost.TabSpec spec=tabHost.newTabSpec("PCM");
        spec.setIndicator(isPackageInstalled(tabHost.getContext(),
                getResources().getString(R.string.pcmdatatabheader)));
        spec.setContent(R.id.samplepcm_tab);
        tabHost.addTab(spec);

        spec=tabHost.newTabSpec("SAMPLE");
        spec.setIndicator(isPackageInstalled(tabHost.getContext(),
                getResources().getString(R.string.sampledatatabheader)));

        spec.setContent(R.id.sampledata_tab);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(this);

        AppSession.getInstance();
        SharedPreferences uFXloopsPrefs = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
        // The preference may be absent, in which case imports are limited to 30 seconds.
        maxImportSeconds = uFXloopsPrefs.getInt("MAX_IMPORT_LENGTH_SECONDS", 30);

        // Compact mode hides the sample type row. The spinner still exists, so its selection is
        // still read when saving and when switching tabs.
        if (AppSession.getInstance().isCompact && sampleTypeLayout != null) {
                sampleTypeLayout.setVisibility(View.GONE);
        }

        // The click sample is looked up by a fixed unique id. If it is not found, the activity
        // finishes right away and all remaining setup is skipped.
        clickSample = (Sample)appStatus.queryFirst(Sample.class, "c4b5497a-b86b-4c3b-822c-e9554bc8eb78");

        if (clickSample != null) {
        	clickSample.loadPcmData();
          	// Records the rate the click PCM is taken to be loaded at. playSample and
          	// startRecording compare the playback rate against this value before they reload.
          	clickRate = 22050;
          	clickSample.enableLooping();

        	// For a sample already marked as uploaded (status 1), a background thread is started
        	// with this activity, but only when a user email and token are present.
        	if (sample != null && sample.getUploadStatus() == 1 &&
        			AppSession.getInstance().userEmail != null && AppSession.getInstance().userToken != null) {
        		new SampleSaveThread(this).start();
        	}

    		helpLayout = findViewById(R.id.helpLayout);

    		// Five help pages, shown as "page n of 5" by showHelpPage.
    		helpPages = new String[5];
    		helpPages[0] = getResources().getString(R.string.sampleedit_help_1);
    		helpPages[1] = getResources().getString(R.string.sampleedit_help_2);
    		helpPages[2] = getResources().getString(R.string.sampleedit_help_3);
    		helpPages[3] = getResources().getString(R.string.sampleedit_help_4);
    		helpPages[4] = getResources().getString(R.string.sampleedit_help_5);

    		helpText = (TextView)findViewById(R.id.helpText);
    		helpPager = (TextView)findViewById(R.id.helpPager);

    		 String[] sampletypes = getResources().getStringArray(R.array.sampletype_options);
    		// The spinner position is used directly as the sample type number. Positions 0, 1 and
    		// 2 are tested throughout the class.
    		ArrayAdapter adapter = new ThemedSpinnerAdapter(this, this, sampletypes);
    	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    sampleTypeSpinner.setAdapter(adapter);

    	    // The BPM slider works in whole BPM steps between 60 and 240.
    	    bpmSlider.setQuantize(1);
    		bpmSlider.setMaxValue(240f);
    		bpmSlider.setMinValue(60f);
    		
    		quantizeBpmValue.setText(getResources().getString(R.string.q1th));

    		// A fractional default bar count switches the bars slider to sixteenth steps. For 2.5
    		// bars, (int)2.5 - 2.5 = -0.5, which is not zero, so the slider uses 16ths; 4.0 bars
    		// gives 0 and whole bars. A null sample also falls through to whole bars.
    		if (sample != null && (int)sample.getDefaultBars() - sample.getDefaultBars() != 0f) {
        		barsSlider.setQuantize(16);
        		quantizeBarsValue.setText(getResources().getString(R.string.q16th));
    		} else {
        		barsSlider.setQuantize(1);
        		quantizeBarsValue.setText(getResources().getString(R.string.q1th));
    		}

    		// Bars range from one sixteenth (0.0625) up to 32.
    		barsSlider.setMaxValue(32f);
    		barsSlider.setMinValue(0.0625f);
        } else{
        	finish();
        }
    }

    @Override
    public void onStart () {
        super.onStart();

        if (sample != null) {
        	// A stored sample whose category list is still empty fetches its links from the store.
        	// The same check appears in onEditCategory, so returning from the chooser keeps the
        	// edited list.
        	if (sample.getId() != null && sample.getCategories().size() == 0) {
        		sample.loadCategories(appStatus);
        	}

            // Builds a comma-separated list of category names, for example "Drums, Bass".
            // Categories that no longer resolve in the store are skipped and leave no stray
            // separator.
            StringBuffer categoriesList = new StringBuffer();

            boolean first = true;
            for (Category curCategory : (List<Category>) sample.getCategories()) {
                Category foundCategory = (Category)appStatus.queryFirst(Category.class, curCategory.getUniqueId());
                if (foundCategory != null) {
                    if (first) {
                        first = false;
                        categoriesList.append(foundCategory.getName());
                    } else {
                        categoriesList.append(", ");
                        categoriesList.append(foundCategory.getName());
                    }
                }
            }

            categoriesText.setText(categoriesList.toString());

            // Delete is offered except for origin 3 samples and in edit mode 1.
            if (sample.getOrigin() != 3 && editMode != 1) {
            	deleteButton.setVisibility(View.VISIBLE);
            } else {
            	deleteButton.setVisibility(View.GONE);
            }

            if (editMode == 1) {
            	importButton.setVisibility(View.GONE);
            }

        } else{
            categoriesText.setText("");
        }

        // show hide save button
        if (tabHost.getCurrentTab() == 1 || editMode == 1) {
        	saveButton.setVisibility(View.VISIBLE);
        } else{
        	saveButton.setVisibility(View.GONE);
        }

        // clearPanel empties the panel before binding, and panelReload tells setSample that the
        // PCM has just been loaded. Both flags are passed on to samplePanel.setSample below.
        boolean clearPanel = false;
        boolean panelReload = false;

        if(sample == null) {
        	// A blank sample lets the rest of onStart and the handlers run without null checks on
        	// `sample`.
        	sample = new Sample();
        	clearPanel = true;
        } else{
            if (sample.getId() != null && sample.getRecording() == null) {
                sample.loadRecording(appStatus);
            }

            // Rebuilding from the recording is skipped when there is no recording, when a reload
            // was just requested, or when the original PCM is already in memory.
            if (sample.getRecording() == null || reloadPending || sample.getCachedOriginalPCMData() != null) {
            	// no recording to load from, or the data is already in memory
        	} else {
        		Recording recording = sample.getRecording();
        		// The recording's raw file is expected at the recordings directory plus its unique
        		// id plus ".raw". It is used only when it is readable and the stored end marker
        		// lies after the start marker.
        		File file = new File(Recording.recordingsDirectory + recording.getUniqueId() + ".raw");
                if (file.exists() && file.canRead() &&
                	(sample.getRealEndMarkerPos() > sample.getRealStartMarkerPos())) {

                    // The marker range in seconds is re-imported from the raw file at the sample's
                    // rate and mono mode, without forcing an encode.
                    pendingImport = SampleLoader.createFileInfo(Recording.recordingsDirectory + recording.getUniqueId() + ".raw",
                    		recording.getType(), recording.getLength(), recording.getNumChannels(), recording.getRate());

	            	importSample(pendingImport, sample.getStartPosSec(), sample.getEndPosSec(), sample.getForceMonoMode(),
	            			false, sample.getRate());

	            	// Returns early, so the panel binding, texts and slider listeners below are
	            	// not set up in this pass. importSample has already shown a progress dialog
	            	// and started the re-import thread.
	            	return;
                } else {
                	// With no usable raw file, the sample falls back to its own stored PCM, and
                	// the panel is told that the data is new.
                	sample.loadPcmData();
                	panelReload = true;
                }
        	}

            // Loads the stored PCM for a file-only sample without a recording, or for a saved
            // sample being reloaded after an import whose status is not 0. The second case needs
            // pendingImport to be set whenever reloadPending is set for a saved sample.
            if ( (sample.getRecording() == null && sample.getFilename() != null) ||
            	 (sample.getId() != null && reloadPending && pendingImport.status != 0) ) {
            	sample.loadPcmData();
            	panelReload = true;
            }
        }

        // Consumes the reload request. The flag is reset here so that the next onStart takes the
        // normal path again.
        if (reloadPending) {
        	clearPanel = true;
        	reloadPending = false;
        }

        // Without a recording there is nothing to edit or share. With a recording, share also
        // needs a logged-in user and sharing enabled, and the full rules are applied by
        // updateButtonVisibility.
        if (sample.getRecording() == null) {
            editRecordingButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else{
        	if (AppSession.getInstance().userEmail == null || !AppSession.getInstance().isShareEnabled) {
                shareButton.setVisibility(View.GONE);
        	} else{
        		updateButtonVisibility(sample);
        	}
        }

            samplePanel = (SamplePanel) findViewById(R.id.samplePanel);

            if (clearPanel) {
            	samplePanel.clearSample();
            }

            // The sample and the panel reference each other. onDestroy and the save-then-back path
            // unset the sample's side again.
            sample.setSamplePanel(samplePanel);
            samplePanel.setSample(sample, clearPanel, panelReload);

        pcmNameText.setText(SampleUtils.nullToEmpty(sample.getName()));
        pcmRateText.setText(sample.getRate() + " Hz");
        pcmStereoText.setText(sample.getNumChannels() == 2 ? getResources().getString(R.string.stereo) : getResources().getString(R.string.mono));

        // A default of 0 bars is shown as 1 bar.
        barsSlider.setCurrentValue(sample.getDefaultBars() != 0 ? sample.getDefaultBars() : 1f);
    	selectButton.setText(getResources().getString(R.string.button_select));

    	// On the SAMPLE tab a BPM already held by the panel wins. Otherwise the sample's BPM is
    	// used, or 120 if it is 0, and that value is pushed to the panel.
    	if (samplePanel.getBpm() != 0 && tabHost.getCurrentTab() == 1) {
    		bpmSlider.setCurrentValue((float)samplePanel.getBpm());
    	} else{
	    	bpmSlider.setCurrentValue(sample.getBpm() != 0 ? (float)sample.getBpm() : 120f);
	    	samplePanel.setBpm(bpmSlider.getCurrentValue());
    	}

        nameEdit.setText(SampleUtils.nullToEmpty(sample.getName()));
        tagsEdit.setText(SampleUtils.nullToEmpty(sample.getDescription()));

        // The BPM field is filled only for type 2 samples with a positive BPM, matching
        // saveSample, which stores BPM only for type 2.
        if (sample.getBpm() > 0 && sample.getType() == 2) {
        	bpmEdit.setText("" + sample.getBpm());
        } else{
        	bpmEdit.setText("");
        }

    	barsEdit.setText(""+sample.getBars());

        sampleTypeSpinner.setSelection(sample.getType());

        // onStop drops the shared handler, so it is rebuilt here each time the activity becomes
        // visible again.
        if (playbackSink == null) {
        	playbackSink = new PlaybackHandler(this);
        }

        // Slider listeners are attached after the initial values above have been set.
        barsSlider.setOnInfiniteSliderChangeListener(this);
        bpmSlider.setOnInfiniteSliderChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (samplePanel != null) {
            // The panel and both sliders are stopped while paused and restarted in onResume. The
            // null check covers a pause before onStart has bound the panel.
            samplePanel.stop();

            barsSlider.stop();
            bpmSlider.stop();        
        }
        
        // The spinner choice is written back to the sample so that a pause does not lose an
        // unsaved type change.
        sample.setType(sampleTypeSpinner.getSelectedItemPosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (samplePanel != null) {
            samplePanel.start();

            barsSlider.start();
            bpmSlider.start();        
        }
    }

    @Override
    public void onStop() {
      super.onStop();

      // Leaving the screen halts any playback and restores the play icon, so the stop icon is
      // never left showing.
      if (player != null) {
          player.reset();
          playButton.setImageResource(R.drawable.button_play_sndb);
      }

      // Releases the static handler that was built with this activity. onStart builds a new one
      // when the activity returns.
      if (playbackSink != null) {
      	playbackSink.clearTarget();
      	playbackSink = null;
      }
    }

    @Override
    public void onDestroy() {
    	// The shared handler is dropped before super.onDestroy, so no playback event is sent to it
    	// after that point.
    	if (playbackSink != null) {
        	playbackSink.clearTarget();
        	playbackSink = null;
    	}

    	super.onDestroy();

    	// The sample is unbound from the panel and its PCM cache freed, because the sample object
    	// can outlive this activity through AppSession.
    	if (sample != null) {
    		sample.setSamplePanel(null);
    		sample.clearPcmCache();
    	}

    	// An unfinished recording is discarded rather than stopped, so no conversion is started
    	// for a screen that is going away.
    	if (recorder != null) {
    		recorder.discard();
    		recorder = null;
    	}

    	// Removes the raw file of a recording that was never saved, and frees the PCM again.
    	if (sample != null) {
	    	cleanupRecording();
    	}
    }
 
    @Override
    public void onTabChanged(String tabId) {

    	// While recording, a switch to the SAMPLE tab is undone by forcing the PCM tab back.
    	if (recorder != null && "SAMPLE" == tabId) {
        	tabHost.setCurrentTab(0);
        } else if("SAMPLE" == tabId) {
        	// On this tab the BPM and bars fields only display the slider values; they are set
        	// from the sliders below.
        	bpmEdit.setEnabled(false);
        	barsEdit.setEnabled(false);

        	// show save button
        	saveButton.setVisibility(View.VISIBLE);
        	importButton.setVisibility(View.GONE);

        	nameEdit.setError(null);
        	tagsEdit.setError(null);

        	barsEdit.setText(""+barsSlider.getCurrentValue());
        	if (!bpmEdit.getText().equals("")) {
        		bpmEdit.setText(""+bpmSlider.getCurrentValue());
        	}

        	// Only type 2 samples carry a BPM, so the field is cleared for any other type.
        	if (sampleTypeSpinner.getSelectedItemPosition() != 2) {
        		bpmEdit.setText("");
        	}

            sample.setType(sampleTypeSpinner.getSelectedItemPosition());

            // Note keys use different lists for each type, and each list has an offset. For type
            // 0, key 40 selects entry 5 of noteKeysRange (40 - 35), and a key outside the list
            // selects its last entry. For type 1, key 60 selects entry 48 of noteKeysFull, and a
            // negative index becomes 0. The PCM tab and onSave add the same offsets back.
            if (sample.getType() == 1 || sample.getType() == 0) {
            	noteSpinner.setEnabled(true);

            	if (sample.getType() == 0) {
            		noteSpinner.setAdapter( new NoteKeyAdapter(this, this, SampleNoteEditActivity.noteKeysRange) );
                   	int selection = sample.getNoteKey() - 35;
                   	if (selection < 0 || selection >= SampleNoteEditActivity.noteKeysRange.size()) selection = SampleNoteEditActivity.noteKeysRange.size() -1;

                    noteSpinner.setSelection(selection);
            	} else{
                   	noteSpinner.setAdapter( new NoteKeyAdapter(this, this, SampleNoteEditActivity.noteKeysFull) );
                   	int selection = sample.getNoteKey() - 12;
                   	if (selection < 0) selection = 0;

                    noteSpinner.setSelection(selection);
            	}
            } else{
            	noteSpinner.setEnabled(false);
            }

            // Status 1 shows the upload OK text, which is replaced by the review state for codes
            // 11 to 14 when checkUploadStatus has set one. Status 2 shows the error with the
            // stored reason, and any other status hides the line.
            if (sample.getUploadStatus() == 1) {

            	uploadStatusText.setText(getResources().getText(R.string.uploadstatusok));
            	uploadStatusText.setVisibility(View.VISIBLE);

            	if (uploadStatusCode == 11) {
                	uploadStatusText.setText(getResources().getText(R.string.uploadstatusnotapproved));
                	uploadStatusText.setVisibility(View.VISIBLE);
            	} else if (uploadStatusCode == 12) {
                	uploadStatusText.setText(getResources().getText(R.string.uploadstatusapproved));
                	uploadStatusText.setVisibility(View.VISIBLE);
            	} else if (uploadStatusCode == 13) {
                	uploadStatusText.setText(getResources().getText(R.string.uploadstatusrejected));
                	uploadStatusText.setVisibility(View.VISIBLE);
            	} else if (uploadStatusCode == 14) {
                	uploadStatusText.setText(getResources().getText(R.string.uploadstatusflagged));
                	uploadStatusText.setVisibility(View.VISIBLE);
            	}
            } else if (sample.getUploadStatus() == 2) {
            	uploadStatusText.setText(getResources().getText(R.string.uploadstatuserror) + ": " + sample.getUploadStatusText());
            	uploadStatusText.setVisibility(View.VISIBLE);
            } else{
            	uploadStatusText.setVisibility(View.GONE);
            }

        	updateButtonVisibility(sample);
        } else if("PCM" == tabId) {
        	// Going back to the PCM tab hides save, shows import and closes the soft keyboard.
        	saveButton.setVisibility(View.GONE);
        	importButton.setVisibility(View.VISIBLE);

        	inputMethodManager.hideSoftInputFromWindow(bpmSlider.getWindowToken(), 0);

        	String name = nameEdit.getText().toString();
        	String description = tagsEdit.getText().toString();
        	int notekey = noteSpinner.getSelectedItemPosition();
        	float bars = 0;

        	String barsString = barsEdit.getText().toString();

        	// An empty or unparseable bars entry leaves bars at 0, and the sample's default bars
        	// are then left unchanged.
        	if (!"".equals(barsString)) {
        		try{
        			bars = Float.parseFloat(barsString);
        		} catch(Exception e){}
        	}

        	sample.setName(name);
           	sample.setDescription(description);

           	// The spinner position is turned back into a note key with the same offset that was
           	// used to select it: 35 for type 0, 12 for anything else.
           	if (sample.getType() == 0) {
           		sample.setNoteKey(notekey + 35);
           	} else{
                  sample.setNoteKey(notekey + 12);
           	}

           	if (bars != 0) {
           		sample.setDefaultBars(bars);
           	}

           	if (!nameEdit.getText().equals("")) {
           		pcmNameText.setText(nameEdit.getText());
           	}
          }
    }

    /**
     * Sets the visibility of the edit-recording and share buttons from the sample's recording,
     * origin, upload state and reference sample. Both buttons are hidden until the sample has a
     * recording and a unique id.
     */
    final void updateButtonVisibility(Sample sample) {
    	if (sample.getRecording() == null || sample.getUniqueId() == null) {
            editRecordingButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
    	} else{
    		 editRecordingButton.setVisibility(View.VISIBLE);

			 if (sample.getRecording().isCopyrightProtected() ||
				 (sample.getRecording().isSamplesProtected() && sample.getRefId() != null && !sample.getUniqueId().equals(sample.getRefId())) ||
				  sample.getOrigin() == 3 || sample.getOrigin() == 4 ||
				  sample.getUploadStatus() == 1 || "failed/exists".equals(sample.getUploadStatusText())) {
	            shareButton.setVisibility(View.GONE);
			 } else{
	    		// A derived sample is shareable only when its reference resolves to exactly one
	    		// stored sample with origin 1 and sharing is enabled. Where no branch applies, the
	    		// share button keeps its previous visibility.
	    		if (sample.getRefId() != null) {
	    			// Single quotes in the id are doubled inside the query text, so a'b becomes
	    			// a''b.
	    			List<Sample> list = appStatus.query(Sample.class, "uniqueId='" + sample.getRefId().replace("'", "''") + "'");
	    			if (list.size() == 1) {
	    				if (list.get(0).getOrigin() != 1) {
	    					 shareButton.setVisibility(View.GONE);
	    				} else if (AppSession.getInstance().isShareEnabled) {
	    					 shareButton.setVisibility(View.VISIBLE);
	    				}
	        		} else{
	        			  shareButton.setVisibility(View.GONE);
	        		}
	    		} else if(sample.getId() != null && AppSession.getInstance().isShareEnabled){
	    			 shareButton.setVisibility(View.VISIBLE);
	    		}
			 }
         }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 1 is the file picker started by openFilePicker.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String newFilePath = data.getStringExtra("RESULT_PATH");

                // Remembers the chosen file's folder for the next picker. "/sdcard/Music/a.wav"
                // stores "/sdcard/Music", while a file directly under "/" stores nothing because
                // the slash is at index 0.
                if (newFilePath.lastIndexOf("/") > 0) {
                    String mediadir = newFilePath.substring(0, newFilePath.lastIndexOf("/"));
                    getPreferences(Activity.MODE_PRIVATE).edit().putString(
                    		"MEDIA_DIR", mediadir).commit();
                }

                // Picking the same file that is already pending starts a different runnable than a
                // new file, which gets a progress dialog and a load runnable.
                if (pendingImport != null && pendingImport.fileName.equals(newFilePath)) {
                	new Thread(new SendStatusRunnable(this)).start();
                } else {
                    progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
                    		getResources().getString(R.string.checking_please_wait), true);

                	new Thread(new SampleLoadRunnable(this, newFilePath)).start();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    	// With no recording active, each button does its own action. During a recording only play
    	// or record are handled, and both stop the recording.
    	if (recorder == null) {
	    	if (v == zoomInButton) {
	    			samplePanel.zoomIn();
	    	} else if (v == zoomOutButton) {
	    			samplePanel.zoomOut();
	    	} else if(v == playButton) {
	        	// Play does nothing until PCM is loaded.
	        	if (sample.getCachedPCMData() != null) {
	        		playSample(v);
	        	}
	    	} else if(v == previousButton) {
	        	// The previous, next and select buttons move or size the loop in the panel using
	        	// the current slider BPM and bars.
	        	samplePanel.shiftLoopBackward(bpmSlider.getCurrentValue(), barsSlider.getCurrentValue());
	    	} else if(v == nextButton) {
	        	samplePanel.shiftLoopForward(bpmSlider.getCurrentValue(), barsSlider.getCurrentValue());
	    	} else if (v == selectButton) {
				samplePanel.setLoopEnd(bpmSlider.getCurrentValue(), barsSlider.getCurrentValue());
	    	} else if (v == quantizeBpmButton) {
        		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    final View quantizeView = factory.inflate(R.layout.quantize_bpm_dialog, null);

        	    RadioButton option1 = (RadioButton)quantizeView.findViewById(R.id.option1);
        	    RadioButton option2 = (RadioButton)quantizeView.findViewById(R.id.option2);

        	    // Preselects the current BPM step: step 1 checks the first option and step 10 the
        	    // second. The OK listener receives the second option to read the choice back.
        	    switch( bpmSlider.getQuantize() ) {

        	    case 1:
        	    	option1.setChecked(true);
        	    	break;
        	    case 10:
        	    	option2.setChecked(true);
        	    	break;
        	    }

        	    new AlertDialog.Builder(this, popupTheme)
        	        	.setTitle(getResources().getString(R.string.title_quantize))
        	        	.setView(quantizeView)
        	        	.setPositiveButton(getResources().getString(R.string.ok), new QuantizeOnClickListener(this, option2))
        	        	.setNegativeButton(getResources().getString(R.string.cancel), null)
        	        	.show();
	    	} else if (v == quantizeBarsButton) {
        		// Only option7 and option8 stay visible, which map to bar steps of 4 and 1. The
        		// other grid values still check their hidden buttons, so a current step such as 16
        		// leaves no visible option checked.
        		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    final View quantizeView = factory.inflate(R.layout.quantize_dialog, null);

        	    RadioButton option1 = (RadioButton)quantizeView.findViewById(R.id.option1);
        	    option1.setVisibility(View.GONE);

        	    RadioButton option2 = (RadioButton)quantizeView.findViewById(R.id.option2);
        	    option2.setVisibility(View.GONE);
        	    RadioButton option3 = (RadioButton)quantizeView.findViewById(R.id.option3);
        	    option3.setVisibility(View.GONE);
        	    RadioButton option4 = (RadioButton)quantizeView.findViewById(R.id.option4);
        	    option4.setVisibility(View.GONE);

        	    RadioButton option5 = (RadioButton)quantizeView.findViewById(R.id.option5);
        	    option5.setVisibility(View.GONE);
        	    RadioButton option6 = (RadioButton)quantizeView.findViewById(R.id.option6);
        	    option6.setVisibility(View.GONE);
        	    RadioButton option7 = (RadioButton)quantizeView.findViewById(R.id.option7);
        	    RadioButton option8 = (RadioButton)quantizeView.findViewById(R.id.option8);

        	    switch( barsSlider.getQuantize() ) {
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
        	    }

        	    new AlertDialog.Builder(this, popupTheme)
        	        	.setTitle(getResources().getString(R.string.title_quantize))
        	        	.setView(quantizeView)
        	        	.setPositiveButton(getResources().getString(R.string.ok), 
        	        		new QuantizeGridClickListener(this, option1, option2, option3, option4, option5, option6, option7, option8))
        	        	.setNegativeButton(getResources().getString(R.string.cancel), null)
        	        	.show();
	    	} else if (v == editRecordingButton) {
	    		// The recording editor reads the recording and sample from the session, so both
	    		// are set before it starts.
	    		AppSession.getInstance().recording = sample.getRecording();
	    		AppSession.getInstance().sample = sample;
	            startActivity(new Intent(this, RecordingEditActivity.class));
	    	} else if (v == recordButton) {
	        	// With no PCM yet, record starts straight away after the permission check. The
	        	// play button then shows the stop icon because it serves as a stop control while
	        	// recording.
	        	if (sample.getCachedPCMData() == null) {
		        	if (!recordButton.isSelected()) {
		        		if (checkImportPermission()) {
		        			if (startRecording()) {
			                    recordButton.setSelected(true);
			                    playButton.setImageResource(R.drawable.button_stop_sndb);
			        		}
		        		}
		        	}
	        	} else{
		        	// With PCM already loaded, recording over it first needs a confirmation. The
		        	// yes and no listeners carry on from there.
		        	if (!recordButton.isSelected()) {
		        		if (checkImportPermission()) {

			                String importQuestion = getResources().getString(R.string.import_sample_confirm);

			                AlertDialog.Builder builder = new AlertDialog.Builder(this, popupTheme);
			                AppSession.getInstance();
			                builder
			                	.setTitle("uFXloops")
			                	.setMessage(importQuestion)
			                	.setNegativeButton(getResources().getString(R.string.no), new CancelClickListener(this))
			                	.setPositiveButton(getResources().getString(R.string.yes), new ContinueClickListener(this))
			                	.show();
		        		}
		        	}
	        	}
	    	}
        } else if ( (v == playButton || v == recordButton) && recordButton.isSelected()) {
        	// Stopping a recording restores both buttons and stops a running click track.
        	// recorder.stop() ends the capture, and the field stays set until onFinish clears it.
        	recordButton.setSelected(false);
            playButton.setImageResource(R.drawable.button_play_sndb);

            if (player != null && !player.isTransportStopped()) {
            	player.reset();
            }

            if (recorder != null) recorder.stop();
    	}
    }

    /**
     * Inflates a tab indicator that shows the text passed in. The text is larger on wide screens
     * and uses the app's custom typeface.
     */
    private static View isPackageInstalled(Context c, String targetPackage){
        View tabsBgView = LayoutInflater.from(c).inflate(R.layout.main_tabs_bg, null);
        TextView tabsText = (TextView)tabsBgView.findViewById(R.id.tabsText);

        tabsText.setText(targetPackage);

        if (AppSession.isWideScreen()) {
        	tabsText.setTextSize(16f);
        }

        ViewStyler.applyTypeface(tabsBgView, customTypeface);

        return tabsBgView;
	}

    /**
     * Works as a play/stop toggle. The engine is taken from the session at the slider BPM, and if
     * this sample is already queued or about to start, playback stops and the panel playhead
     * returns to 0.
     */
    public void playSample(View v){
        double bpm = bpmSlider.getCurrentValue();
        player = AppSession.getInstance().obtainEngine(bpm);

		if (player.isActivelyQueued(sample) || player.isWaitingToStart(sample)) {
			player.reset();
            playButton.setImageResource(R.drawable.button_play_sndb);
            samplePanel.setBeatOffset(0, barsSlider.getCurrentValue(), false);
		} else{
			// Otherwise the engine is reset first, so no earlier slot keeps playing. The panel
			// offset starts at 0 with the loop flag, and the shared handler receives the playback
			// events.
			player.reset();
			samplePanel.setBeatOffset(0, barsSlider.getCurrentValue(), loopedCheckBox.isChecked());

			player.setListener(playbackSink);

            playButton.setImageResource(R.drawable.button_stop_sndb);

            if (loopedCheckBox.isChecked())
            	sample.enableLooping();
            else
            	sample.disableLooping();

            player.queueSlot(sample);

            // The click is resampled to match the sample before it is queued. With clickRate 22050
            // and a 44100 Hz sample, the click is reloaded at 44100 and clickRate is updated.
            if (clickRate != sample.getRate()) {
            	clickSample.clearPcmCache();
            	clickSample.loadPcmWithRate(sample.getRate());
            	clickRate = sample.getRate();
            }

            if (clickCheckBox.isChecked()) {
            	player.queueSlot(clickSample);
            }

            // Playback runs at the sample's own rate, and the click slot is queued only when its
            // checkbox is ticked.
            player.startPlayback(sample.getRate(), false);
		}
    }

	public void onShare(View v) {
        // Categories count when at least one is set. The description needs at least 3 characters.
        boolean genrePresent = sample.getCategories() == null || sample.getCategories().size() == 0 ? false : true;
        boolean descPresent = sample.getDescription() == null || sample.getDescription().length() < 3 ? false : true;

        // The licence check needs both the recording's author and its organization to have 3 or
        // more characters; the second test keeps a false from the first.
        boolean licencePresent = sample.getRecording().getAuthor() == null || sample.getRecording().getAuthor().length() < 3
        		? false : true;
		licencePresent = sample.getRecording().getOrganization() == null || sample.getRecording().getOrganization().length() < 3
				? false : licencePresent;

        // Only the licence test decides the path. With it met, the share confirmation opens even
        // when categories or description are missing. Without it, a message lists every missing
        // item, each followed by "\n\r".
        if (licencePresent) {
			new ConfirmDialogBuilder(this, popupTheme)
				.setTitle(getResources().getString(R.string.share_with_community_title))
				.setMessage(getResources().getString(R.string.share_with_community_text))
				.setPositiveButton(getResources().getString(R.string.ok),  new UploadConfirmListener(this))
				.setNegativeButton(getResources().getString(R.string.cancel), new SampleShareCancelListener(this))
				.show();
        } else{
	    	StringBuilder message = new StringBuilder(1000);
	        message.append(getResources().getString(R.string.dataquality));

	        if (genrePresent == false) {
	        	message.append(getResources().getString(R.string.maintaincategories));
	        	message.append("\n\r");
	        }

	        if (descPresent == false) {
	        	message.append(getResources().getString(R.string.maintaindescription));
	        	message.append("\n\r");
	        }

	        if (licencePresent == false) {
	        	message.append(getResources().getString(R.string.maintainrecording));
	        	message.append("\n\r");
	        }

	        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this, dialogTheme);
	        AppSession.getInstance();
	        builder
	        	.setTitle("uFXloops")
	        	.setMessage(message.toString())
	        	.setPositiveButton(getResources().getString(R.string.ok), new SampleEditDismissListener(this))
	        	.show();
        	}
	}

	/**
	 * Validates and saves the edited sample. A name is required, and a sample with no PCM loaded
	 * is refused with a message.
	 */
	public void onSave(View v) {
		boolean saveDenied = false;
        String name = nameEdit.getText().toString();

        if ( "".equals(name)) {
        	nameEdit.setError(getResources().getString(R.string.name_is_null));
        	saveDenied = true;
        }

        String description = tagsEdit.getText().toString();
        if ("".equals(description)) { }

        if (!saveDenied) {
        	int notekey = noteSpinner.getSelectedItemPosition();

        	if (sample.getCachedPCMData() == null) {
        		new AlertDialog.Builder(this, dialogTheme)
                	.setTitle(getResources().getString(R.string.app_name))
                	.setMessage(getResources().getString(R.string.provide_pcm_data))
                	.setPositiveButton(getResources().getString(R.string.ok), null).show();
        	} else {
        		// Short samples at lower rates are weighted more heavily against the size limit:
        		// the factor is 1 at 44100 Hz or more, 2 from 22050 below 44100, and 4 below
        		// 22050. For example, 1,500,000 values at 22050 Hz count as 3,000,000, which is
        		// over 2,822,400, so the sample is too big.
        		int channels = 1;

        		if (sample.getRate() < 44100) {
            		channels = 2;
        		}

        		if (sample.getRate() < 22050) {
            		channels = 4;
        		}

        		if (channels * sample.getCachedPCMData().length > 2822400) {
            		new AlertDialog.Builder(this, dialogTheme)
	                	.setTitle(getResources().getString(R.string.app_name))
	                	.setMessage(getResources().getString(R.string.sampleTooBig))
	                	.setPositiveButton(getResources().getString(R.string.ok), null).show();
        		} else {
                	sample.setName(name);
                   	sample.setDescription(description);

                   	// The note key is converted back with the per-type offset that onTabChanged
                   	// used to select it.
                   	if (sample.getType() == 0) {
                   		sample.setNoteKey(notekey + 35);
                   	}else{
                          sample.setNoteKey(notekey + 12);
                   	}

                   	// The trim markers are copied from the panel only when there is a recording to
                   	// trim.
                   	if (sample.getRecording() != null) {
                     	sample.setRealStartMarkerPos(samplePanel.getRealStartMarkerPos());
                       	sample.setRealEndMarkerPos(samplePanel.getRealEndMarkerPos());
                 	}

		        	// A stored sample of origin 1 or 2 may be saved over the original or as a
		        	// copy. Any other origin may only be saved as a copy, with separate wording
		        	// for origin 3.
		        	if (sample.getId() != null) {
		        		String message;

	        			if (sample.getOrigin() != 1 && sample.getOrigin() != 2) {
	        				if (sample.getOrigin() == 3) {
	        					message = getResources().getString(R.string.save_copy_only_message);
	        				} else {
	        					message = getResources().getString(R.string.save_ufx_copy_only_message);
	        				}

			                new AlertDialog.Builder(this, popupTheme)
				            	.setTitle(sample.getName())
				            	.setMessage(message)
				            	.setNegativeButton(getResources().getString(R.string.cancel), null)
				            	.setPositiveButton(getResources().getString(R.string.save_copy), new SampleEditAlternateListener(this))
				            	.show();
	        			} else {
	        				message = nameEdit.getText().toString() + " " +
	        					getResources().getString(R.string.save_copy_message);

			                new AlertDialog.Builder(this, popupTheme)
				            	.setTitle(sample.getName())
				            	.setMessage(message)
				            	.setNegativeButton(getResources().getString(R.string.cancel), null)
				            	.setPositiveButton(getResources().getString(R.string.save_original), new DeleteSampleClickListener(this, sample))
				            	.setNeutralButton(getResources().getString(R.string.save_copy), new SampleEditAlternateListener(this))
				            	.show();
	        			}
		        	} else if(sample.getId() != null && (sample.getOrigin() == 3 || sample.getOrigin() == 4)) {
		        		sample.setSamplePanel(null);
		        		super.onBackPressed();
		        	} else {
		        		// A sample that has never been stored is saved in place.
		        		saveSample(sample);
		        	}
        		}
        	}
        }
	}

	public void onImport(View v) {

		boolean importDenied = false;

		// Importing needs a network connection unless the user is premium, and low-power mode also
		// blocks it for non-premium users. Each refusal shows its own message.
		if (!AppSession.isNetworkConnected(this) && !UserStatusHelper.isPremium(appStatus)) {
			importDenied = true;
    		showNetworkNeededImport();
		} else if (AppSession.getInstance().isLowPower) {
			if (!UserStatusHelper.isPremium(appStatus)) {
				importDenied = true;
				showAdblockWarning();
			}
		}

		if (!importDenied) {
			// The spinner type is stored first, because the import listeners and the later save
			// read it from the sample.
			sample.setType(sampleTypeSpinner.getSelectedItemPosition());

			if (recorder == null) {

            	double bpm = bpmSlider.getCurrentValue();
	        	player = AppSession.getInstance().obtainEngine(bpm);

	    		// Any playback of this sample is stopped before importing, and the panel playhead
	    		// is reset.
	    		if (player.isActivelyQueued(sample) || player.isWaitingToStart(sample)) {
	    			player.reset();
	    			samplePanel.setBeatOffset(0, barsSlider.getCurrentValue(), false);
	                playButton.setImageResource(R.drawable.button_play_sndb);
	    		}

	    		if (sample.getCachedOriginalPCMData() != null) {
	                // When a chunk with status 0 or 3 ends after 0 but before the file's duration,
	                // the dialog offers the next chunk and adds a "no" button. Otherwise it asks
	                // to replace the sample.
	                String importQuestion = pendingChunk != null &&
	                	(pendingChunk.status == 0 || pendingChunk.status == 3) &&
	                	pendingChunk.endTime < pendingChunk.duration && pendingChunk.endTime != 0 ?
	                			getResources().getString(R.string.import_next_chunk) :
	                			getResources().getString(R.string.import_sample_confirm);

	                AlertDialog.Builder builder = new AlertDialog.Builder(this, popupTheme)
	                	.setTitle(getResources().getString(R.string.app_name))
	                	.setMessage(importQuestion)
	                	.setNegativeButton(getResources().getString(R.string.cancel), null)
	                	.setPositiveButton(getResources().getString(R.string.ok), new AdvanceEndpointListener(this));

	                if (pendingChunk != null &&
	                	(pendingChunk.status == 0 || pendingChunk.status == 3) &&
	                	pendingChunk.endTime < pendingChunk.duration && pendingChunk.endTime != 0) {
	                	builder.setNeutralButton(getResources().getString(R.string.no), new ResetEditListener(this));
	                }

	                // create and show the alert dialog
	                builder.show();
	    		} else if (v == importButton) {
	    			openFilePicker();
	    		}
	    	}
		}
	}

	public final void openFilePicker() {
		Intent intent = new Intent(this, FileChooserActivity.class);

		// Starts in the last folder saved by onActivityResult, falling back to external storage
		// when none is saved or the saved directory is unreadable.
		String startPath = getPreferences(Activity.MODE_PRIVATE).getString("MEDIA_DIR", "");

		if ("".equals(startPath)) {
			startPath = Environment.getExternalStorageDirectory().toString();
		} else{
			File f = new File(startPath);

			if (!f.canRead() && f.isDirectory()) {
				startPath = Environment.getExternalStorageDirectory().toString();
			}
		}

		intent.putExtra("START_PATH", startPath);
		// Limits the picker to the listed audio extensions. Request code 1 routes the result back
		// to onActivityResult.
		intent.putExtra("SELECTION_MODE", 2);
		intent.putExtra("FORMAT_FILTER",
				new String[] { "mp3", "mp4", "mpa", "ogg", "wav", "wave", "aif", "aiff", "flac" });

	    startActivityForResult(intent, 1);
	}


	@Override
    public void onBackPressed() {
        // Back first leaves the SAMPLE tab and is ignored while recording. A new, unsaved sample
        // with PCM then asks whether to save or discard before leaving.
        if (tabHost.getCurrentTab() == 1) {
            tabHost.setCurrentTab(0);
        } else if (recorder != null) {
        } else{
        	if(sample.getId() == null  && sample.getCachedPCMData() != null) {

        		new ConfirmDialogBuilder(this, popupTheme)
                	.setTitle(getResources().getString(R.string.app_name))
                	.setMessage(getResources().getString(R.string.save_or_quit))
                	.setNegativeButton(getResources().getString(R.string.discard), new ApplyEditListener(this))
                	.setPositiveButton(getResources().getString(R.string.save), new SwitchTabListener(this))
                	.show();
        	} else{
        		super.onBackPressed();
        	}
        }
    }

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Toggles change a running engine straight away: the loop box queues or dequeues the
        // sample, and the click box does the same for the click sample. With the transport stopped
        // they only take effect at the next play.
        if (buttonView == loopedCheckBox) {
            	if (player != null && !player.isTransportStopped()) {
		    		if (isChecked) {
		    			sample.enableLooping();
		    			player.queueSlot(sample);
		    		} else{
		    			sample.disableLooping();
		    			player.dequeueSlot(sample);
		    		}
            	}
        }

        if (buttonView == clickCheckBox) {
            	if (player != null && !player.isTransportStopped()) {
		    		if (isChecked) {
		    			player.queueSlot(clickSample);
		    		} else{
		    			player.dequeueSlot(clickSample);
		    		}
            	}
        }
    }

    /**
     * Resets the engine and returns the play icon and the panel playhead to their idle state.
     */
    @Override
    public final void onTick() {
    	if (player != null) { 
    		player.reset();
    	}
        playButton.setImageResource(R.drawable.button_play_sndb);
        samplePanel.setBeatOffset(0, barsSlider.getCurrentValue(), loopedCheckBox.isChecked());
 	}

	public void onDelete(View v) {
		// An unsaved sample is discarded locally: its temporary recording is removed, and onStart
		// is re-run with a null sample, which makes it build a blank sample and clear the panel.
		if (sample.getId() == null) {
        	if (sample.getCachedPCMData() != null) {
        		cleanupRecording();

        		sample = null;
        		onStart();
        	}
		} else{
		    String question = nameEdit.getText().toString() + " " + getResources().getString(R.string.delete_sample_confirm);

                new AlertDialog.Builder(this, popupTheme)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(question)
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .setPositiveButton(getResources().getString(R.string.ok), new DeleteSampleListener(this))
                    .show();
       }
	}

    /**
     * Starts a live recording to a timestamped file in the recordings directory. It returns true
     * only when the recorder started; otherwise the recorder is discarded and left null, so the
     * buttons stay in normal mode.
     */
    final boolean startRecording() {
        boolean started = false;

        recordingPath = Recording.recordingsDirectory + "recorder_" + ProjectExporter.timestampFormat.format(new Date());
        ListenerHandler recorderEvents = new ListenerHandler(this);
        recorder = new Recorder(recordingPath, Recorder.MODE_RECORD, recorderEvents);

        // The panel is cleared before capture begins, so no old waveform stays visible during the
        // recording.
        samplePanel.clearSample();

        if (recorder.start()) {
            // play the click track while recording
            if (clickCheckBox.isChecked()) {
                // The click track plays at 44100 Hz while recording. It is reloaded at that rate
                // first if it was last loaded at another.
                double bpm = bpmSlider.getCurrentValue();
                player = AppSession.getInstance().obtainEngine(bpm);
                player.reset();
                player.setListener(playbackSink);

                if (clickRate != 44100) {
                    clickSample.clearPcmCache();
                    clickSample.loadPcmWithRate(44100);
                    clickRate = 44100;
                }

                player.queueSlot(clickSample);
                player.startPlayback(44100, false);
            }

            started = true;
        } else {
            recorder.discard();
            recorder = null;
        }

        return started;
    }

    /**
     * Imports a new file on a background thread with the chosen rate, mono mode and range in
     * seconds, and shows a progress dialog meanwhile.
     */
    final void importAudioFile(AudioFileInfo fileInfo,
    	double startPos, double endPos, int forceMonoMode, int newRate) {
    	inputMethodManager.hideSoftInputFromWindow(bpmSlider.getWindowToken(), 0);

        progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
        		getResources().getString(R.string.importing_please_wait), true);

        new NewSampleImportThread(this, fileInfo, newRate, forceMonoMode, startPos, endPos).start();
    }

    final void importSampleForceEncode(AudioFileInfo fileInfo,
    	double startPos, double endPos, int forceMonoMode, int newRate) {
    	importSample(fileInfo, startPos, endPos, forceMonoMode, true, newRate);
    }

    /**
     * Re-imports audio from a file description on a background thread. The parameter shadows the
     * pendingImport field, so the caller decides which file is used.
     */
    final void importSample(AudioFileInfo pendingImport,
    	double startPos, double endPos, int forceMonoMode, boolean forceEncode, int newRate) {
    	inputMethodManager.hideSoftInputFromWindow(bpmSlider.getWindowToken(), 0);

        progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
        		getResources().getString(R.string.importing_please_wait), true);

        SampleReimportThread sut = new SampleReimportThread(this, forceEncode, forceMonoMode,
    		pendingImport, newRate, startPos, endPos);

        sut.start();
    }

    final void confirmSaveCopy(Sample pendingSample) {
        // A melodic sample cut to less than a quarter of its recording is offered, once, to be
        // saved as many samples.
        if (!saveConfirmed && pendingSample.getType() == 1
                && pendingSample.getCachedPCMData().length * 4 < pendingSample.getCachedOriginalPCMData().length) {
            saveConfirmed = true;
            new AlertDialog.Builder(this, popupTheme)
                .setTitle(pendingSample.getName())
                .setMessage(nameEdit.getText().toString() + " " +
                        getResources().getString(R.string.save_multiple_samples_message))
                .setNegativeButton(getResources().getString(R.string.no), new SampleEditReloadListener(this))
                .setPositiveButton(getResources().getString(R.string.yes), new SampleEditDismissAndRefreshListener(this))
                .show();
        } else {
            copyAndSaveSample(pendingSample, false);
        }
    }

    /**
     * Renders the copies on a background thread behind a progress dialog.
     */
    final void saveCopyInBackground(Sample pendingSample) {
        progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
        		getResources().getString(R.string.saving_please_wait), true);

        new BulkNoteRenderThread(this, pendingSample).start();
    }

    /**
     * Stores a copy of the sample together with its recording and category links in one unit of
     * work. Afterwards the editor switches to the copy's identity, with upload status 0 and origin
     * 1, so later saves update the copy.
     */
    final void copyAndSaveSample(Sample pendingSample, boolean skipSaveCopy) {
        Sample newSample = pendingSample.copy();
        newSample.setRecording(pendingSample.getRecording());

        // BPM is cleared on the copy only. The editor's sample keeps its value for the sliders.
        if (newSample.getType() != 2) {
        	newSample.setBpm(0);
        }

        UnitOfWork unitOfWork = new UnitOfWork(appStatus);

        if (pendingSample.getRecording() != null) {
            unitOfWork.addLink(new RelationLink(newSample,
                    pendingSample.getRecording(), "R_sample_recording"));

            pendingSample.getRecording().write(unitOfWork);
        }

        newSample.setCategories(pendingSample.getCategories());
        if (pendingSample.getCategories().size() > 0) {
            for (Category curCategory : (List<Category>) pendingSample.getCategories()) {
                unitOfWork.addLink(new RelationLink(newSample,
                        curCategory, "R_sample_category"));
            }
        }

        newSample.persist(unitOfWork);
        unitOfWork.save();

        pendingSample.setId(newSample.getId());
        pendingSample.setUniqueId(newSample.getUniqueId());
        // The copy is written by persistSample, so the edited sample no longer points at its old
        // file name.
        pendingSample.setFilename(null);
        pendingSample.setRefId(newSample.getRefId());
        pendingSample.setRefHash(newSample.getRefHash());
        pendingSample.setUploadStatus(0);
        pendingSample.setOrigin(1);
        uploadStatusText.setVisibility(View.GONE);

        // Writes the PCM (on a background thread unless skipSaveCopy is set) and registers the
        // copy with the session.
        persistSample(newSample, skipSaveCopy);
        AppSession.getInstance().addSample(newSample);

        if (AppSession.getInstance().isTrialAllowed()) {
        	shareButton.setEnabled(false);
         } else{
        	shareButton.setEnabled(true);
         }

        editRecordingButton.setEnabled(true);
        updateButtonVisibility(pendingSample);
    }

    final void saveSample(Sample sampleToSave) {
    	// BPM is stored only for type 2 samples. The old value is restored at the end so the
    	// editor keeps showing it.
    	double oldBpm = sampleToSave.getBpm();

        if (sampleToSave.getType() != 2) {
        	sampleToSave.setBpm(0);
        }

        UnitOfWork unitOfWork = new UnitOfWork(appStatus);

        sampleToSave.persist(unitOfWork);

        boolean inserted = false;

        if (sampleToSave.getRecording() != null) {
            sampleToSave.getRecording().write(unitOfWork);

            // The recording link is added only for a sample that still has no id at this point,
            // which also marks it as newly inserted for the session update below.
            if (sampleToSave.getId() == null) {
                unitOfWork.addLink(new RelationLink(sampleToSave,
                        sampleToSave.getRecording(), "R_sample_recording"));

                inserted = true;
            }
        }

        if (sampleToSave.getCategories().size() > 0) {
        	// The edited category list is kept aside. For a stored sample, loadCategories replaces
        	// the list with the stored links, which are then removed, the edited list is linked
        	// instead and put back on the sample.
        	List<Category> tempList = new ArrayList<Category>(sampleToSave.getCategories());

        	if (sampleToSave.getId() != null) {
        		sampleToSave.loadCategories(appStatus);
	              for (Category curCategory : (List<Category>) sampleToSave.getCategories()) {
	                  unitOfWork.removeLink(new RelationLink(sampleToSave,
	                          curCategory, "R_sample_category"));
	              }
        	}

          for (Category curCategory : tempList) {
              unitOfWork.addLink(new RelationLink(sampleToSave,
                      curCategory, "R_sample_category"));
          }

          sampleToSave.setCategories(tempList);
        }

        unitOfWork.save();

        persistSample(sampleToSave, false);

        // The session gets a copy carrying the same ids, so later edits in this screen do not
        // change the object held by the session lists.
        Sample sampleCopy = sampleToSave.copy();
        sampleCopy.setId(sampleToSave.getId());
        sampleCopy.setUniqueId(sampleToSave.getUniqueId());

        // Inserted samples go through addSample. Existing ones are appended to the loaded list
        // directly.
        if (inserted) {
        	AppSession.getInstance().addSample(sampleCopy);
        } else{
        	AppSession.getInstance().loadedSamplesList.add(sampleCopy);
        }

        sampleToSave.setBpm(oldBpm);

        if (AppSession.getInstance().isTrialAllowed()) {
        	shareButton.setEnabled(false);
         } else{
        	shareButton.setEnabled(true);
         }

        editRecordingButton.setEnabled(true);
        updateButtonVisibility(sampleToSave);
    }
    
    /**
     * Writes the sample's PCM, either on a background thread behind a progress dialog or, when
     * skipSaveCopy is set, directly on the calling thread.
     */
    final void persistSample(Sample newSample, boolean skipSaveCopy) {
        short[] pcmData = newSample.getCachedPCMData();

        if (!skipSaveCopy) {
            progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
            		getResources().getString(R.string.saving_please_wait), true);

            new SampleDataWriteThread(this, newSample, pcmData).start();
        } else{
        	SampleFiles.savePcm(newSample, pcmData, false);
        }
    }

    /**
     * Deletes the sample in a single unit of work and then removes its file, recording the
     * deletion in the session.
     */
    final void deleteSample(Sample sampleToDelete) {
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);

        sampleToDelete.loadRecording(appStatus);

        if (sampleToDelete.getRecording() != null) {
            sampleToDelete.getRecording().readSamples(appStatus);

            // the recording is removed together with its last sample
            if (sampleToDelete.getRecording().getSamples().size() == 1) {
                Recording recording = sampleToDelete.getRecording();
                recording.read(unitOfWork);

                // The raw file is deleted only when the recording has a source file name.
                if (sampleToDelete.getRecording().getSourceFileName() != null) {
                    ProjectExporter.deleteRecordingRaw(sampleToDelete.getRecording());
                }
            }
        }

        sampleToDelete.persistWithRelations(unitOfWork, appStatus);
        unitOfWork.save();

        SampleFiles.deleteFile(sampleToDelete);
        AppSession.getInstance().addDeletedSample(sampleToDelete);
    }

    public final void showImportDialog() {
        // Import is accepted only for status 0 or 3 at a rate of at least 11025 Hz. Anything else
        // is explained in the error dialog below.
        if ( (pendingImport.status == 0 || pendingImport.status == 3)
        		&& pendingImport.sampleRate >= 11025 ) {
	    	AudioFileInfo pendingImport = this.pendingImport;

			inputMethodManager.hideSoftInputFromWindow(bpmSlider.getWindowToken(), 0);

			LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	    final View textEntryView = factory.inflate(R.layout.import_file_dialog, null);

    	    final TextView fileNameview = (TextView) textEntryView.findViewById(R.id.filename);
    	    fileNameview.setText(ProjectExporter.baseNameWithoutExtension(pendingImport.fileName));

    	    TextView fileChannelview = (TextView) textEntryView.findViewById(R.id.channels);
    	    Spinner rateSpinner = (Spinner) textEntryView.findViewById(R.id.newRate);

    	    List<String> rateOptions = new ArrayList<String>();
    	    if (pendingImport.channels == 2) {
    	    	fileChannelview.setText(getResources().getString(R.string.stereo));
    	    } else{
    	    	fileChannelview.setText(getResources().getString(R.string.mono));
    	    }

    	    // Rates above the source rate are not offered. A 32000 Hz file lists 22050 and 11025,
    	    // and selection 0 picks the highest rate offered.
    	    if (pendingImport.sampleRate >= 44100) {
    	    	rateOptions.add("44100");
    	    }

    	    if (pendingImport.sampleRate >= 22050) {
    	    	rateOptions.add("22050");
    	    }

    	    if (pendingImport.sampleRate >= 11025) {
    	    	rateOptions.add("11025");
    	    }

    	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rateOptions);
    	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	    rateSpinner.setAdapter(spinnerArrayAdapter);

    	    rateSpinner.setSelection(0);

    	    TextView fileSizeview = (TextView) textEntryView.findViewById(R.id.lengthinsecs);
    	    fileSizeview.setText(getResources().getString(R.string.playing_length) + " " + pendingImport.duration);

    	    TextView fileRangeWarning = (TextView) textEntryView.findViewById(R.id.warningRange);
    	    // Status 0 hides the range warning. Status 3 shows it with the maximum import length
    	    // in seconds.
    	    if (pendingImport.status == 0) {
    	    	fileRangeWarning.setVisibility(View.GONE);
    	    } else{
        	    fileRangeWarning.setText(getResources().getString(R.string.enter_new_range_for_import1) +
        	    		" " + maxImportSeconds + " " + getResources().getString(R.string.enter_new_range_for_import2));
    	    }

    	    EditText endPos = (EditText)textEntryView.findViewById(R.id.endpos_edit);
    	    EditText startPos = (EditText)textEntryView.findViewById(R.id.startpos_edit);

    	    RadioButton option1 = (RadioButton)textEntryView.findViewById(R.id.option1);
    	    RadioButton option2 = (RadioButton)textEntryView.findViewById(R.id.option2);
    	    RadioButton option3 = (RadioButton)textEntryView.findViewById(R.id.option3);
    	    RadioButton option4 = (RadioButton)textEntryView.findViewById(R.id.option4);

    	    // Stereo files default to the fourth channel option. Mono files check the first option
    	    // and hide the channel choice.
    	    option4.setChecked(true);

    	    if (pendingImport.channels != 2) {
    	    	option1.setChecked(true);

    	    	LinearLayout radioLayout = ((LinearLayout) textEntryView.findViewById(R.id.radioLayout));
    	    	radioLayout.setVisibility(View.GONE);
    	    }

    	    new ConfirmDialogBuilder(this, popupTheme)
    	    	.setTitle(getResources().getString(R.string.title_import_file) + "                         ")
    	    	.setView(textEntryView)
    	    	.setPositiveButton(getResources().getString(R.string.ok),
    	    		new SampleEditConfirmListener(this, startPos, endPos, pendingImport,
    	    		option2, option3, option4, rateSpinner))
    	    	.setNegativeButton(getResources().getString(R.string.cancel), null)
    	    	.show();
        } else {

            	// Maps the status to a reason: 2 is a type mismatch, 1 is an unsupported type, 4
            	// is out of range and 6 is an unsupported rate. A rate below 11025 is reported
            	// with its value.
            	String reason = 2 == pendingImport.status ?
            		"FILETYPE_MISMATCH" : 1 == pendingImport.status ? "FILETYPE_NOT_SUPPORTED" :
            		4 == pendingImport.status ? "OUT_OF_RANGE" :
            		6 == pendingImport.status ? "RATE_NOT_SUPPORTED: "+pendingImport.sampleRate :
            		pendingImport.sampleRate < 11025 ?  "Sample Rate " + pendingImport.sampleRate + " is unsupported." : null;

                new AlertDialog.Builder(this, dialogTheme)
                	.setTitle(getResources().getString(R.string.file_not_imported))
                	.setMessage(getResources().getString(R.string.importmanager_provided_error) + " " + reason)
                	.setPositiveButton(getResources().getString(R.string.ok), null)
                	.show();
        }
	}

	@Override
	public final void onPlay(double currentTick, StepSequence currentSequence) {
	    // Moves the panel playhead to the engine's tick while playing, but not while recording.
	    if (recorder == null && player != null && !player.isTransportStopped()) {
	        samplePanel.setBeatOffset(currentTick,
	        		barsSlider.getCurrentValue(), loopedCheckBox.isChecked());
	        	}
		}
 
	@Override
	public final void onSliderValueChanged(InfiniteSlider listenerSlider, float value,
			String text) {
		// The bars slider sets the sample's default bars and the label text. The BPM slider
		// updates the label, the sample, the panel and, while playing, the engine tempo.
		if (listenerSlider == barsSlider) {
			sample.setDefaultBars(value);

        	if (!barsEdit.getText().equals("")) {
        		barsEdit.setText("" + value);
        	}

			barsText.setText(text);
		} else if(listenerSlider == bpmSlider) {
			bpmText.setText("" + value);
			sample.setBpm(value);

			if (samplePanel != null) {
	        	samplePanel.setBpm(value);
			}

			if (player != null && !player.isTransportStopped()) {
				player.setBpm(value);
			}
		}
	}

	/**
	 * onStart consumes the flag the next time it runs.
	 */
	public final void requestReload() {
		reloadPending = true;
	}

	@Override
	public final void onSliderReleased(InfiniteSlider listenerSlider) {
	}

	public void onEditCategory(View v) {
    	// The category chooser works on the session sample. Stored links are loaded first, so the
    	// chooser starts from the current categories.
    	AppSession.getInstance().sample = sample;

    	if (sample.getId() != null && sample.getCategories().size() == 0) {
    		sample.loadCategories(appStatus);
    	}

      	// The fields are copied into the sample first so that edits made on this tab survive the
      	// trip to the chooser. onStart rebuilds the category text on return.
      	String name = nameEdit.getText().toString();
    	String description = tagsEdit.getText().toString();
    	int notekey = noteSpinner.getSelectedItemPosition();

	    sample.setName(name);
	    sample.setDescription(description);

	    if (sample.getType() == 0) {
	         sample.setNoteKey(notekey + 35);
	    } else{
	        sample.setNoteKey(notekey + 12);
	    }

	    if (!nameEdit.getText().equals("")) {
	    	pcmNameText.setText(nameEdit.getText());
	    }

		Intent intent = new Intent(this, CategoryChooserActivity.class);
        startActivity(intent);
	}

	/**
	 * Capture has ended and conversion starts. Any older progress dialog is replaced by one
	 * starting at 0%.
	 */
	@Override
    public final void onEnd() {
		recordButton.setSelected(false);
        playButton.setImageResource(R.drawable.button_play_sndb);

        if (conversionDialog != null && conversionDialog.isShowing()) {
        	conversionDialog.dismiss();
        }

        conversionDialog = ProgressDialog.show(this, getString(R.string.recording_conversion_title),
        		getResources().getString(R.string.recording_conversion_progress) + "  0%", true);
	}

	@Override
	public final void onIndex(int index) {
        // The percentage is shown as sent, so 45 shows "... 45%".
        if (conversionDialog != null) {
        	conversionDialog.setMessage(getResources().getString(R.string.recording_conversion_progress) + " " + index + "%");
        }
	}

	@Override
	public final void onFinish() {
        if (conversionDialog != null && conversionDialog.isShowing()) {
        	conversionDialog.dismiss();
        }

        // Conversion is done: a load runnable picks up the converted file. Clearing recorder
        // returns onClick, tab switching and back to normal.
        progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
        		getResources().getString(R.string.checking_please_wait), true);

        Thread srt = new Thread(new SampleFileLoadRunnable(this));
        srt.start();
        recorder = null;
	}

	final void cleanupRecording() {
		// The raw file is deleted only when the sample, its recording and any saved ids are all
		// still new and the recording has a source file. The PCM cache is freed in every case, so
		// `sample` must not be null here.
		if (sample.getId() == null && sample.getRecording() != null && sample.getRecording().getId() == null &&
			sample.getRecording().getSourceFileName() != null) {
 			ProjectExporter.deleteRecordingRaw(sample.getRecording());
		}

		sample.clearPcmCache();
    }

	// the temporary recording has been imported; a later import has no .ogg to remove
	final void checkPendingDeletes() {
		if (!new File(recordingPath + ".ogg").exists()) {
			recordingPath = null;
		}
	}

	// takes the panel's trim markers into the sample before its PCM data is written
	final void cacheSample() {
		sample.setRealStartMarkerPos(samplePanel.getRealStartMarkerPos());
		sample.setRealEndMarkerPos(samplePanel.getRealEndMarkerPos());
	}

	final void checkUploadStatus(Sample uploadedSample) {
		ApiClient apiClient = ApiClient.getInstance();
		String uniqueId = uploadedSample.getUniqueId();

		// Asks the server for the review state of this sample's upload, sending the type "sample"
		// and its unique id.
		List params = new ArrayList();
		params.add(new BasicNameValuePair("t", "sample"));
		params.add(new BasicNameValuePair("uniqueId", "" + uniqueId));

		VersionInfo response = (VersionInfo) ResponseMapper.mapResponse(
				apiClient.postRequest("api/checkupload", params, true), VersionInfo.class);

		// Index 0 with a non-zero version sets the status code to version plus 10; version 2 gives
		// 12, which shows the approved text. Index 99 clears the local upload state in the store
		// and reads the sample back.
		if (response != null && response.getIndex() == 0) {
			if (response.getVersion() != 0) {
				uploadStatusCode = response.getVersion() + 10;
			}
		} else if (response != null && response.getIndex() == 99) {
			// reset the local upload state
			uploadedSample.setUploadStatus(0);
			uploadedSample.setUploadStatusText("");

			UnitOfWork unitOfWork = new UnitOfWork(appStatus);
			unitOfWork.markChanged(uploadedSample);
			unitOfWork.save();

			appStatus.queryFirst(Sample.class, uploadedSample.getUniqueId());
		}
	}
	
	public void onOpenHelp(View v) {
		helpLayout.setVisibility(View.VISIBLE);
		// The help overlay reopens on the page that was last shown.
		showHelpPage();
	}
	
	public void onCloseHelp(View v) {
		helpLayout.setVisibility(View.GONE);

		if (samplePanel != null) {
        	// The panel is redrawn after the help overlay closes.
        	samplePanel.requestRedraw();
		}
	}

	public void onHelpPrevPage(View v) {
		helpPage --;
		
		// Going back from page 1 wraps to the last page, 5.
		if (helpPage <= 0) {
			helpPage = helpPages.length;
		}
		
		showHelpPage();
	}

	public void onHelpNextPage(View v) {
		helpPage ++;
		
		// Going forward from the last page wraps to page 1.
		if (helpPage > helpPages.length) {
			helpPage = 1;
		}
		
		showHelpPage();
	}

	private void showHelpPage() {
		helpText.setText(helpPages[helpPage-1]);
		// For example, "Page 3 of 5", using the localized words for page and of.
		helpPager.setText(getResources().getString(R.string.page) + " " + helpPage + " " + getResources().getString(R.string.of) + " " + helpPages.length);
	}

	/**
	 * Returns true when recording or importing is allowed. It applies the same network and
	 * low-power rules as onImport but shows the live-recording message when the network is
	 * missing.
	 */
	private boolean checkImportPermission() {
		boolean importDenied = false;

		if (!AppSession.isNetworkConnected(this) 
    		&& !UserStatusHelper.isPremium(appStatus)) {
			importDenied = true;
			showNetworkNeededLiveRec();
		} else if (AppSession.getInstance().isLowPower) {
			if (!UserStatusHelper.isPremium(appStatus)) {
				importDenied = true;
				showAdblockWarning();
			}
		}

		return !importDenied;
	}
}
