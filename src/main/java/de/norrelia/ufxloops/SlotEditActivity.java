/*
 * Activity that edits one slot, taken from AppSession.getInstance().slot: it lists the slot's
 * SampleInSlot entries and lets the user reorder, mute, mix, automate, add, clone and remove them,
 * preview the slot through the shared SlotQueue engine, and record a voice sample into it. Editing
 * is handed off to child activities. Before each launch the selected entry, pattern, multisample
 * or automation curve is written into AppSession, and onActivityResult or onStart reads it back
 * from there, keyed by the request code. Changes are persisted through short-lived UnitOfWork
 * objects. Heavy cache reloads run on background threads that start right after a ProgressDialog
 * is stored in loadingDialog.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.AudioRecorder;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.PlayerListener;
import de.norrelia.ufxloops.core.ListenerHandler;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SlotEditActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, SliderListener, PlaybackCallback, PlayerListener
{
    /**
     * The views below are looked up once in onCreate, and every later handler reuses them.
     */
    private ListView sampleList;
    private TextView rackNameView;
    private TextView slotNameView;
    private TextView fxChannelView;
    private CheckBox loopedCheckBox;
    private CheckBox stackedCheckBox;
    /**
     * The slot being edited. It is read from the session in onCreate, and the activity finishes at
     * once when it is null, so every other method can assume it is set.
     */
    Slot slot;
    ImageButton playSlotButton;
    private InfiniteSlider barsSlider;
    /**
     * Start bar passed to queueWithFallback when the slot is played. It comes from the launching
     * intent and is set back to 0 whenever the engine is reset or found idle, so playback starts
     * from the top after any stop.
     */
    float currentPartStartBar;
    /**
     * Each of these maps goes from a row's button view to that row's index in samplesInSlot. The
     * click handlers below look the index up here. A button with no entry gives null, and the
     * handler then does nothing.
     */
    Map upButtonPositions = new HashMap();
    Map downButtonPositions = new HashMap();
    Map muteButtonPositions = new HashMap();
    Map editSampleButtonPositions = new HashMap();
    Map editLoopButtonPositions = new HashMap();
    Map editFxButtonPositions = new HashMap();
    private TextView slotBarsView;
    /**
     * Assigned from slot.getSamplesInSlot() in onCreate. Adds, removes, sorting and index lookups
     * go through this field, while the seek bar, slider and automation handlers iterate
     * slot.getSamplesInSlot() directly.
     */
    List samplesInSlot;
    /**
     * Set only by the looped and stacked checkbox handlers. When it is set, onStop saves the slot.
     */
    private boolean slotChanged = false;
    /**
     * Slot length recorded by openSlotEditor just before the entry editor opens. When that editor
     * returns without RESULT_OK, the slot's bars are put back to this value.
     */
    private float savedSlotBars;
    /**
     * Raised just before a pattern editor is opened with startActivity, which delivers no result.
     * onStart then sees the flag and reloads the edited pattern into its entry, clearing the flag
     * first.
     */
    boolean pendingReload;
    /**
     * Bars of the pattern when its editor was opened. onStart compares the pattern's bars with it
     * to decide whether the entry and slot lengths must follow.
     */
    float savedPatternBars;
    private boolean premiumUnlocked;
    private View helpLayout;
    private TextView helpText;
    /**
     * One-based page number. updateHelpPage reads helpPages[helpPageIndex-1], and the prev and
     * next handlers wrap it within 1..helpPages.length.
     */
    private int helpPageIndex = 1;
    private String[] helpPages;
    private TextView helpPager;
    private Button soloButton;
    ImageButton micButton;
    /**
     * Sample that the voice recorder fills. onFinish and saveVoiceRecording dereference it without
     * a null check, so it must be set before a recording ends.
     */
    Sample recordedSample;
    AlertDialog recordingDialog;
    AudioRecorder voiceRecorder;
    SlotQueue audioEngine;
    private PlaybackHandler playbackListener;
    private ImageButton addMmjButton;
    private TextView addMmjLabel;
    /**
     * Entry whose volume or balance automation editor was opened last. The request-8 result in
     * onActivityResult applies the outcome to this entry.
     */
    private SampleInSlot automatedSampleInSlot;
    /**
     * Progress dialog shown right before each background load thread starts. Every new load
     * replaces the stored reference.
     */
    ProgressDialog loadingDialog;
    /**
     * Created while the activity is constructed, so runnables posted here, such as the one from
     * onEnd, run on that thread's looper.
     */
    protected Handler uiHandler = new SlotEditHandler(this);
    ImageButton recordingDialogMicButton;

    /**
     * Builds the screen for the session's slot. The custom-title window feature is requested
     * before setContentView, as Android requires, and the title layout is set after it. Then the
     * bars slider, the header labels, the checkboxes and the help pages are prepared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_slot_edit);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

        // Without a slot in the session there is nothing to edit, so the activity closes before
        // any view is touched.
        slot = AppSession.getInstance().slot;
        if (slot == null)
        {
            finish();
            return;
        }

        samplesInSlot = slot.getSamplesInSlot();
        premiumUnlocked = UserStatusHelper.isPremium(this.appStatus);

        currentPartStartBar = getIntent().getFloatExtra("currentPartStartBar", 0F);

        addMmjButton = (ImageButton) findViewById(R.id.btn_add_mmj);
        addMmjLabel = (TextView) findViewById(R.id.add_mmj_label);
        micButton = (ImageButton) findViewById(R.id.button_mic);
        // The add-mmj button and its label are hidden when the Soundpools directory is missing or
        // is not a directory. They are also hidden when the session's haptic flag is off.
        if (!FileChooserActivity.soundpoolsDir.exists() || !FileChooserActivity.soundpoolsDir.isDirectory())
        {
            addMmjButton.setVisibility(View.GONE);
            addMmjLabel.setVisibility(View.GONE);
        }
        if(!AppSession.getInstance().isHapticOn)
        {
            addMmjButton.setVisibility(View.GONE);
            addMmjLabel.setVisibility(View.GONE);
        }

        // Entry list positions are normalised to 0..n-1 before anything reads them. The up and
        // down handlers depend on each entry's list position matching its index.
        this.renumberSamples(slot.getSamplesInSlot());

        barsSlider = (InfiniteSlider) this.findViewById(R.id.slotbarsslider);
        // The slider is set to the stored length before a zero length is raised to 1 on the next
        // line. For a slot stored with 0 bars the slider therefore shows 0 until refreshState,
        // called from onStart, sets it again.
        barsSlider.setCurrentValueForced(AppSession.getInstance().slot.getBars());
        if (slot.getBars() == 0F || ( samplesInSlot.size() == 0))
            slot.setBars(1F);

        // A length below one bar, or one with a fractional part, gives the slider sixteenth steps;
        // whole bars give steps of 1. For example, 2.5 bars gives (int)2.5 - 2.5 = -0.5, which is
        // not 0, so the quantize is 16. A length of 0.5 gives 16 because it is below 1, and a
        // length of 4 gives 1.
        if (slot.getBars() < 1 || ( (int)slot.getBars() - slot.getBars() != 0) )
            barsSlider.setQuantize(16);
        else
            barsSlider.setQuantize(1);
        barsSlider.setMinValue(1/16F);
        
        barsSlider.setOnInfiniteSliderChangeListener(this);

        sampleList = (ListView) findViewById(R.id.slotsamples_list);
        rackNameView = (TextView) findViewById(R.id.rackname);
        slotNameView = (TextView) findViewById(R.id.slotname);
        fxChannelView = (TextView) findViewById(R.id.fxchannel);
        slotBarsView = (TextView) findViewById(R.id.slotbars);
        loopedCheckBox = (CheckBox) findViewById(R.id.slotlooped_checkbox);
        stackedCheckBox = (CheckBox) findViewById(R.id.slotstacked_checkbox);
        playSlotButton = (ImageButton) findViewById(R.id.button_play_slot);
        soloButton = (Button) findViewById(R.id.button_solo);

        // getRack() must be non-null here; getSlotBpm relies on the same chain through rack and
        // part.
        rackNameView.setText(slot.getRack().getName());
        slotNameView.setText(slot.getName());
        // An FX channel of 1 or 2 is shown by name, and any other value shows "--".
        if (slot.getFxChannel() == 1)
            fxChannelView.setText("FX1");
        else if (slot.getFxChannel() == 2)
            fxChannelView.setText("FX2");
        else
            fxChannelView.setText("--");

        // The length label is formatted as a mixed fraction with denominator 32. Elsewhere this
        // file uses 32 for the list's label and 16 for the slot's bars button.
        slotBarsView.setText(getResources().getString(R.string.slotbars_label) + " " + SampleUtils.formatMixedFraction(slot.getBars(), 32));

        loopedCheckBox.setChecked(this.slot.isLooped());
        stackedCheckBox.setChecked(this.slot.isStacked());

        registerForContextMenu(sampleList);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sampleList.setOnItemClickListener(new SampleInSlotItemClickListener(this));
        helpLayout = findViewById(R.id.helpLayout);
        // Four help pages are loaded here. The prev and next buttons wrap over this array's
        // length.
        helpPages = new String[4];
        helpPages[0] = this.getResources().getString(R.string.slotedit_help_1);
        helpPages[1] = this.getResources().getString(R.string.slotedit_help_2);
        helpPages[2] = this.getResources().getString(R.string.slotedit_help_3);
        helpPages[3] = this.getResources().getString(R.string.slotedit_help_4);

        helpText = (TextView) findViewById(R.id.helpText);
        helpPager = (TextView) findViewById(R.id.helpPager); 
    }

    /**
     * Runs on every return to the screen, and onContextItemSelected also calls it directly after
     * cloning. It attaches a fresh PlaybackHandler to the engine for the slot's bpm, finishes a
     * pending pattern reload, sets the play/stop icon from the engine state, and redraws the
     * slider and the list.
     */
    @Override
    public void onStart()
    {
    	super.onStart();

        // The previous handler's target is cleared before it is replaced, so repeated onStart
        // calls leave just the newest handler pointing at this activity.
        if (this.playbackListener != null)
            playbackListener.clearTarget();
        this.playbackListener = new  PlaybackHandler(this);

        // obtainEngine takes the bpm of the slot's part. The listener is reattached on every
        // start, so engine callbacks reach the current handler.
        this.audioEngine = AppSession.getInstance().obtainEngine(SlotEditActivity.getSlotBpm(this.slot));
        this.audioEngine.setListener(this.playbackListener);

        // An idle engine means nothing is playing, so the next play starts from bar 0 instead of
        // the bar given by the launching intent.
        if (audioEngine.isIdle())
            currentPartStartBar = 0F;

        if (pendingReload)
        {
            // The flag is cleared before the reload starts. Later onStart calls, such as the one
            // made after cloning, then skip this branch.
            this.pendingReload = false;

            SampleInSlot selectedSampleInSlot = AppSession.getInstance().sampleInSlot;

            // Every entry of every slot in the session's fx list gets tempUnmute() before the
            // edited pattern is reloaded.
            if (AppSession.getInstance().fxList != null)
            {
                Iterator it = AppSession.getInstance().fxList.iterator();
                while (it.hasNext())
                {
                    Iterator it2 = ((Slot) it.next()).getSamplesInSlot().iterator();
                    while (it2.hasNext())
                    {
                        SampleInSlot sampleInSlot = (SampleInSlot) it2.next();
                        sampleInSlot.tempUnmute();
                    }
                }
            }

            playSlotButton.setImageResource(R.drawable.button_play_big);

            // The pattern is fetched again from storage by unique id, so whatever the editor saved
            // replaces the session copy. It is then relinked both ways with the selected entry,
            // together with its default multisample.
            Pattern pattern = (Pattern) this.appStatus.queryFirst(Pattern.class, AppSession.getInstance().pattern.getUniqueId());
            if (pattern != null)
            {
                AppSession.getInstance().pattern = pattern;
                pattern.loadDefaultMultiSample(this.appStatus);
                pattern.setSampleInSlot(selectedSampleInSlot);
                selectedSampleInSlot.setPattern(pattern);
                selectedSampleInSlot.setMultiSample(pattern.getDefaultMultiSample());

            }

            // The entry follows the pattern's new length, while the slot only ever grows. For
            // example, with the slot at 2 bars, a pattern changed to 4 makes both entry lengths 4
            // and raises the slot to 4. A pattern changed to 1 sets the entry to 1 and leaves the
            // slot at 2.
            if (AppSession.getInstance().pattern.getBars() != savedPatternBars)
            {
                float patternBars = AppSession.getInstance().pattern.getBars();
                AppSession.getInstance().pattern.setSampleInSlot(selectedSampleInSlot);
                selectedSampleInSlot.setLoopBars(patternBars);
                selectedSampleInSlot.setPlayBars(patternBars);

                float currentSlotBars = slot.getBars();
                if (currentSlotBars < patternBars)
                    slot.setBars(patternBars);
            }

            // Shows the progress dialog and starts PatternSampleUpdateThread for the entry.
            loadPatternSlot(selectedSampleInSlot, pattern);
        }
        else if (!audioEngine.isIdle())
        {
            // While the engine is busy, the button shows stop if this slot is queued, stopping or
            // waiting to start. A busy engine playing other slots leaves the play icon.
            if (this.audioEngine.isActivelyQueued(this.slot) || this.audioEngine.isStopping(this.slot) || this.audioEngine.isWaitingToStart(this.slot))
                playSlotButton.setImageResource(R.drawable.button_stop_big);
            else
                playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        // An empty slot gets the add-entries hint. Otherwise the long-click hint is shown at most
        // once per session, because the session's isRated flag is raised before the toast.
        if (samplesInSlot.size() == 0)
            Toast.makeText(this, getResources().getString(R.string.add_slotsamples_toast), Toast.LENGTH_SHORT).show();
        else if (!AppSession.getInstance().isRated)
        {
        	// Setting the flag first keeps the hint from repeating on later onStart calls in the
        	// same session.
        	AppSession.getInstance().isRated = true; 
            Toast.makeText(this, getResources().getString(R.string.longclick_listentries_toast), Toast.LENGTH_SHORT).show();    	
        }
    	// The slider is redrawn before the list, so both reflect any bar changes made by the
    	// pending reload above.
    	this.refreshState();
    	
    	this.refreshSampleList();
       
        // no sample in slot: show the stop button
        if (!this.audioEngine.isIdle() && samplesInSlot.size() == 0)
            playSlotButton.setImageResource(R.drawable.button_stop_big);

    }
    
    

    /**
     * Stops all playback and resets the start bar before the chooser opens. The chosen sample
     * comes back under request code 1, which appends a new entry.
     */
    public void onAddSample(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        Intent intent = new Intent(this, SampleChooserActivity.class);
        intent.putExtra("SelectionMode", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the pattern chooser with the part's bpm. A pattern picked there comes back under
     * request code 3, where it is wrapped into a new entry.
     */
    public void onAddPattern(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        Intent intent = new Intent(this, PatternChooserActivity.class);
        intent.putExtra("SelectionMode", 1);
        intent.putExtra("bpm", slot.getPart().getBpm());
        startActivityForResult(intent, 3);
    }
   
    /**
     * Shows a dialog with four radio options, the first preselected. All four buttons and the
     * clicked view are handed to AddTypeDialogListener, which acts on the OK press.
     */
    public void onAddPattern2(View view)
    {   	
        LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View layout = inflater.inflate(R.layout.select_patterntype_dialog, null);
        RadioButton option1 = (RadioButton)layout.findViewById(R.id.option1);
        option1.setChecked(true);
        RadioButton option2 = (RadioButton)layout.findViewById(R.id.option2);
        RadioButton option3 = (RadioButton)layout.findViewById(R.id.option3);
        RadioButton option4 = (RadioButton)layout.findViewById(R.id.option4);
        ConfirmDialogBuilder addTypeDialog = new ConfirmDialogBuilder(this, this.popupTheme);
        addTypeDialog.setTitle(this.getResources().getString(R.string.select_patterntype));
        addTypeDialog.setView(layout);     
        addTypeDialog.setPositiveButton(getResources().getString(R.string.ok), new AddTypeDialogListener(this, option1, view, option2, option3, option4));
        addTypeDialog.show();                
    } 
    
    /**
     * Opens the file chooser on ogg files in mmj mode, under request code 29. Without premium, the
     * chooser is replaced by the network dialog when sound is on and there is no connection, and
     * otherwise by the adblock warning when the session is in low power.
     */
    public void onAddMmj(View view)
    {
        if (AppSession.getInstance().isSoundOn && !AppSession.isNetworkConnected(this) && !premiumUnlocked)
        {
            this.maybeShowInterstitial(true);        	
        }
        else if (AppSession.getInstance().isLowPower && !premiumUnlocked)
        {
            this.showAdblockWarning();
        }
        else
        {
	        // The start folder is the last mmj folder saved by onActivityResult. It is kept only
	        // if it lies under a Soundpools folder in either spelling, and the "SoundPools"
	        // spelling is rewritten to "Soundpools". For example, "/x/SoundPools/Rock" becomes
	        // "/x/Soundpools/Rock", while an empty value or "/x/Music" falls back to the default
	        // soundpools directory.
	        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
	        String mmjMediaDir = prefs.getString("MMJ_MEDIA_DIR", "");
	        if ("".equals(mmjMediaDir))
	        {
	            mmjMediaDir = null;
	        }
	        else
	        {
	            if (mmjMediaDir.contains("/Soundpools/") || mmjMediaDir.contains("/SoundPools/") )
	            {
	                mmjMediaDir = mmjMediaDir.replace("/SoundPools/", "/Soundpools/");
	            }
	            else
	            {
	                mmjMediaDir = null;
	            }
	        }
	        if (mmjMediaDir != null)
	        {
	            File mediaDir = new File(mmjMediaDir);
	            if (!mediaDir.canRead() && mediaDir.isDirectory())
	                mmjMediaDir = null;
	        }
	
	        Intent intent = new Intent(this, FileChooserActivity.class);
	        if (mmjMediaDir != null)
	        {
	            intent.putExtra("START_PATH", mmjMediaDir);
	        }
	        else
	        {
	            intent.putExtra("START_PATH", FileChooserActivity.soundpoolsDir.getPath());
	        }
	        // Selection mode 2 and the mmj flag are read by FileChooserActivity. The result
	        // arrives under request code 29.
	        intent.putExtra("SELECTION_MODE", 2);
	        intent.putExtra("FORMAT_FILTER", new String[] { "ogg" });
	        intent.putExtra("MMJ_MODE", true);
	        startActivityForResult(intent, 29);
        }
    }

    /**
     * Starts a new pattern of type 2 in the melodic editor. The pattern is published through
     * AppSession.pattern, where the request-3 handler reads it back once the editor returns
     * RESULT_OK.
     */
    public void onAddMelodic(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        // The new pattern takes the slot's length, but never less than one bar: a slot of 0.5 bars
        // yields a 1-bar pattern. Its grid is set to sixteenths.
        Pattern pattern = new Pattern();
        pattern.setBars(slot.getBars());
        if (pattern.getBars() < 1)
            pattern.setBars(1F);
        pattern.setQuantize(16);
        AppSession.getInstance().pattern = pattern;
        pattern.setType(2);
        Intent intent = new Intent(this, MelodicPatternEditActivity.class);
        intent.putExtra("SelectionMode", 1);
        intent.putExtra("bpm", slot.getPart().getBpm());
        startActivityForResult(intent, 3);
    }

    /**
     * Same setup as onAddMelodic, but the pattern has type 3 and opens in the percussive editor.
     * The result also arrives under request code 3.
     */
    public void onAddSampler(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        Pattern pattern = new Pattern();
        pattern.setBars(slot.getBars());
        if (pattern.getBars() < 1)
            pattern.setBars(1F);
        pattern.setQuantize(16);
        AppSession.getInstance().pattern = pattern;
        pattern.setType(3);
        Intent intent = new Intent(this, PercussivePatternEditActivity.class);
        intent.putExtra("SelectionMode", 1);
        intent.putExtra("bpm", slot.getPart().getBpm());
        startActivityForResult(intent, 3);
    }

    /**
     * Same setup as onAddSampler with pattern type 1. The percussive editor opens under request
     * code 3.
     */
    public void onAddDrums(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        Pattern pattern = new Pattern();
        pattern.setBars(slot.getBars());
        if (pattern.getBars() < 1)
            pattern.setBars(1F);
        pattern.setQuantize(16);
        AppSession.getInstance().pattern = pattern;
        pattern.setType(1);
        Intent intent = new Intent(this, PercussivePatternEditActivity.class);
        intent.putExtra("SelectionMode", 1);
        intent.putExtra("bpm", slot.getPart().getBpm());
        startActivityForResult(intent, 3);
    }
    
    /**
     * Same setup as onAddSampler with pattern type 4. The percussive editor opens under request
     * code 3.
     */
    public void onAddPercussion(View view)
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
            playSlotButton.setImageResource(R.drawable.button_play_big);
        }

        Pattern pattern = new Pattern();
        pattern.setBars(slot.getBars());
        if (pattern.getBars() < 1)
            pattern.setBars(1F);
        pattern.setQuantize(16);
        AppSession.getInstance().pattern = pattern;
        pattern.setType(4);
        Intent intent = new Intent(this, PercussivePatternEditActivity.class);
        intent.putExtra("SelectionMode", 1);
        intent.putExtra("bpm", slot.getPart().getBpm());
        startActivityForResult(intent, 3);
    }

    /**
     * Toggles solo with the button's selected state as the memory: selected means the other slots
     * are muted, and a second press unmutes them.
     */
    public void onSoloClicked(View view)
    {
        if (soloButton.isSelected())
        {
            this.applySolo(slot, false);
            soloButton.setSelected(false);
        }
        else
        {
            this.applySolo(slot, true);
            soloButton.setSelected(true);
        }
    }

    /**
     * Walks every rack of this slot's part and mutes or unmutes each slot other than selectedSlot,
     * which is compared by reference and left untouched. onBackPressed calls this with false, so
     * leaving the screen always lifts the solo.
     */
    private void applySolo(Slot selectedSlot, boolean shouldMute)
    {
        Iterator racksIterator = slot.getPart().getRacksAsList().iterator();
        while (racksIterator.hasNext())
        {
            Rack rack = (Rack) racksIterator.next();
            Iterator slotsIterator = rack.getSlotsAsList().iterator();
            while (slotsIterator.hasNext())
            {
                Slot aSlot = (Slot) slotsIterator.next();
                if (aSlot != selectedSlot)
                {
                    if (shouldMute)
                    {
                        aSlot.mute();
                    }
                    else
                    {
                        aSlot.unmute();
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a list row. The pressed entry and its multisample are stored
     * in AppSession first, because onContextItemSelected and the editors it opens read them from
     * there.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View source,
            ContextMenu.ContextMenuInfo info)
    {
        if (source.getId() == R.id.slotsamples_list)
        {
            // The menu info's position is the row index in samplesInSlot, which is also the index
            // the adapter was given.
            AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) info;
            AppSession.getInstance().sampleInSlot = (SampleInSlot) samplesInSlot
                    .get(listInfo.position);
            AppSession.getInstance().multiSample = ((SampleInSlot) samplesInSlot
                    .get(listInfo.position)).getMultiSample();
            menu.setHeaderTitle(SampleUtils.abbreviateMiddle(AppSession.getInstance().sampleInSlot
                    .getName(), 25));
            String[] sampleInSlotListOptions = getResources().getStringArray(
                    R.array.sampleinslotlist_options);

            for (int i = 0; i < sampleInSlotListOptions.length; i++)
            {
                // Option 1 appears only for entries without a pattern; the options below skip
                // other cases.
                if (i == 1 && AppSession.getInstance().sampleInSlot
                        .getPattern() != null)
                    continue;

                // options 2 to 4 need a pattern
                if ( (i == 2 || i == 3 || i == 4) && AppSession.getInstance().sampleInSlot
                        .getPattern() == null)
                    continue;
                
                // option 4 is never offered
                if (i == 4)
                    continue;
                
                // option 3 needs a multisample whose origin is not 3
                if (i == 3)
                {
                    if (AppSession.getInstance().multiSample == null || AppSession
                        .getInstance().multiSample.getOrigin() == 3)
                    continue;
                }
                
                // option 5 only for samples of other origins that are not mmj files
                if (i == 5)
                {
                    Sample sample = AppSession.getInstance().sampleInSlot.getSample();
                    if (sample == null)
                        continue;
                    if (sample.getOrigin() == 3)
                        continue;
                    if (sample.getOrigin() == 4)
                        continue;
                    if ("mmj".equals(sample.getFilename()))
                        continue;
                }

                // Each option's item id and order are its index in the string array, so
                // onContextItemSelected can switch on the id. For a plain sample entry of origin 1
                // that is not an mmj file, indexes 0, 1 and 5 onward pass the filters. For a
                // pattern entry without a sample whose multisample has origin 1, indexes 0, 2, 3
                // and 6 onward pass.
                menu.add(0, i, i, sampleInSlotListOptions[i]);
            }
        }
    }

    /**
     * Dispatches on the item id set in onCreateContextMenu, always working on the entry stored in
     * AppSession.sampleInSlot. Ids without a branch are consumed without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == 0) // open editor in mode 2
        {
            this.openSlotEditor(2);
            return true;
        }
        else if (item.getItemId() == 1) // open editor in mode 1
        {
            this.openSlotEditor(1);
            return true;
        }
        else if (item.getItemId() == 2) // edit pattern
        {
            // The pattern editor is opened with startActivity, so no result arrives. pendingReload
            // and savedPatternBars make onStart do the reload when this screen returns. The
            // entry's multisample becomes the pattern's default, so the editor sees the one this
            // entry uses.
            AppSession.getInstance().pattern = AppSession.getInstance().sampleInSlot
                    .getPattern();
            if (this.audioEngine != null)
            {
                this.audioEngine.reset();
                currentPartStartBar = 0f;
            }

            AppSession.getInstance().pattern.setDefaultMultiSample(AppSession.getInstance().sampleInSlot
                    .getMultiSample());

            if (AppSession.getInstance().pattern.getType() == 2)
            {
                Intent intent = new Intent(this, MelodicPatternEditActivity.class);
                intent.putExtra("bpm", AppSession.getInstance().sampleInSlot
                        .getSlot().getPart().getBpm());
                intent.putExtra("withMultiSample", true);
                this.pendingReload = true;
                this.savedPatternBars = AppSession.getInstance().pattern
                        .getBars();
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(this,
                        PercussivePatternEditActivity.class);
                intent.putExtra("bpm", AppSession.getInstance().sampleInSlot
                        .getSlot().getPart().getBpm());
                intent.putExtra("withMultiSample", true);
                this.pendingReload = true;
                this.savedPatternBars = AppSession.getInstance().pattern
                        .getBars();
                startActivity(intent);
            }
            return true;
        }
        else if (item.getItemId() == 3) // edit multisample
        {
            if (this.audioEngine != null)
            {
                this.audioEngine.reset();
                currentPartStartBar = 0f;
                playSlotButton.setImageResource(R.drawable.button_play_big);
            }

            // The multisample editor returns under request code 6. On RESULT_OK,
            // SlotPatternRefreshThread reloads the data behind the progress dialog.
            Intent intent = new Intent(this, MultiSampleEditActivity.class);
            intent.putExtra("bpm", AppSession.getInstance().sampleInSlot
                    .getSlot().getPart().getBpm());
            startActivityForResult(intent, 6);
            return true;
        }
        else if (item.getItemId() == 4) // choose multisample
        {
            Intent intent = new Intent(this, MultiSampleChooserActivity.class);
            // The chooser's selection mode follows the current multisample's type: type 2 gives 5,
            // type 4 gives 4, type 1 gives 6, and any other type gives 7. The choice comes back
            // under request code 4.
            int msType = AppSession.getInstance().sampleInSlot.getMultiSample().getType();
            if (msType == 2)
                intent.putExtra("SelectionMode", 5);
            else if (msType == 4)
                intent.putExtra("SelectionMode", 4);
            else if (msType == 1)
                intent.putExtra("SelectionMode", 6);
            else
                intent.putExtra("SelectionMode", 7);
                
            startActivityForResult(intent, 4);
            return true;
        }
        else if (item.getItemId() == 5) // edit sample
        {
            if (this.audioEngine != null)
            {
                this.audioEngine.reset();
                currentPartStartBar = 0f;
            }

            // The entry's sample is published as AppSession.sample for the sample editor.
            // RESULT_OK under request code 5 starts SlotPatternLoadThread.
            AppSession.getInstance().sample = AppSession.getInstance().sampleInSlot.getSample();
            Intent intent = new Intent(this, SampleEditActivity.class);
            intent.putExtra("EDIT_MODE", 1);
            startActivityForResult(intent, 5);
            return true;
        }
        else if (item.getItemId() == 6) // clone entry
        {
            // copyTo fills a new entry and registers it with the unit of work, and a single save
            // persists it. SlotSampleSyncThread then loads the copy behind the progress dialog.
            UnitOfWork uow = new UnitOfWork(this.appStatus);
            SampleInSlot copy = new SampleInSlot();
            AppSession.getInstance().sampleInSlot.copyTo(copy, uow);
            uow.save();

            loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                    true);
            new SlotSampleSyncThread(this, copy).start();
            // onStart is called directly so the slider, the icons and the list are rebuilt right
            // away; this also runs super.onStart again.
            this.onStart();
            return true;
        }
        else if (item.getItemId() == 7) // remove
        {
            // The entry leaves the in-memory list and the remaining positions are renumbered
            // before SampleInSlotApplyRunnable runs on its own thread with the removed entry.
            samplesInSlot.remove(AppSession.getInstance().sampleInSlot);
            this.renumberSamples(samplesInSlot);
            SampleInSlot entry = AppSession.getInstance().sampleInSlot;
            Thread t = new Thread(new SampleInSlotApplyRunnable(this, entry));
            t.start();
            Sample mySample = entry.getSample();
            if (mySample != null)
            {
                mySample.loadRecording(this.appStatus);
                Recording recording = mySample.getRecording();
                // The source name prefix is the one saveVoiceRecording writes, so only voice
                // recordings made here qualify. When the recording has exactly one sample, the
                // user is asked whether to delete it too. The dialog listener gets the sample and
                // recording directly, so clearing the session selection below does not affect it.
                if (recording != null && recording.getSourceFileName() != null && recording.getSourceFileName().startsWith("VRCSIS~"))
                {
                    recording.readSamples(this.appStatus);
                    List mySamples = recording.getSamples();
                    if (mySamples.size() == 1)
                    {
                        ConfirmDialogBuilder removeDialog = new ConfirmDialogBuilder(this, this.popupTheme);
                        removeDialog.setTitle(this.getResources().getString(R.string.delete_sample));
                        removeDialog.setMessage(this.getResources().getString(R.string.delete_sample_message));
                        removeDialog.setPositiveButton(this.getResources().getString(
                                R.string.delete), new RecordingSaveListener(this, mySample, recording));
                        removeDialog.setNegativeButton(this.getResources().getString(
                                R.string.cancel), new SlotEditDismissListener(this));
                        removeDialog.show();
                    }
                }
            }
            // The selection is dropped and the list rebuilt, so the removed row disappears even
            // while the delete dialog is still open.
            AppSession.getInstance().sampleInSlot = null;
            this.refreshSampleList();
            return true;
        }
        else
            return true;
    }

    /**
     * Rebuilds the list with a new adapter over SampleUtils.collectListValues(samplesInSlot) and
     * rewrites the length label with denominator 32. onDialogDismissed calls this after background
     * loads, and the reorder, remove and slider-release handlers call it after their changes.
     */
    final void refreshSampleList()
    {
        this.sampleList.setAdapter(new SlotSampleListAdapter(this, this, SampleUtils.collectListValues(this.samplesInSlot)));
        if (slot != null)
        {
            slotBarsView.setText(getResources().getString(R.string.slotbars_label) + " " + SampleUtils.formatMixedFraction(slot.getBars(), 32));
        }
    }

    /**
     * Handles every child result by request code. Code 29 imports an mmj file and, on success, is
     * rewritten to code 1 so the same add-sample path follows. Code 1 adds a sample entry, 2 is
     * the entry editor, 3 a new pattern, 4 a chosen multisample, 5 an edited sample, 6 an edited
     * multisample and 8 an automation curve.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 29)
                && (resultCode == Activity.RESULT_OK))
        {
        	String resultPath = data.getStringExtra("RESULT_PATH");
            File selFile = new File(resultPath);
            String theme = null;
            // The theme is the path segment right after "Soundpools", matched without regard to
            // case. For example, "/sdcard/Soundpools/House/Drums/kick.ogg" gives theme "House". On
            // reaching the Soundpools segment, the file's parent folder
            // "/sdcard/Soundpools/House/Drums" is stored as MMJ_MEDIA_DIR, so onAddMmj starts
            // there next time.
            StringTokenizer st = new StringTokenizer(resultPath,"/");
            boolean subFolder=false;
            // the theme is the folder right after "Soundpools"
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                if (subFolder)
                {
                    theme = token;
                    break;
                }
            	if ("Soundpools".equalsIgnoreCase(token))
            	{
            		if (resultPath.lastIndexOf("/") > 0)
            		{
            			String mmjMediaDir = resultPath.substring(0, resultPath.lastIndexOf("/"));
            			this.getPreferences(Activity.MODE_PRIVATE).edit().putString("MMJ_MEDIA_DIR", mmjMediaDir).commit();
            		}
            		subFolder = true;
            	}
            }
            
            AppSession session = AppSession.getInstance();
            // The theme's tempo is cached in session.shownKeys, so the theme's files are read only
            // the first time. With no Soundpools segment, theme stays null and the lookup uses a
            // null key.
            Float key = (Float) session.shownKeys.get(theme);

            if (key == null)
            {
                // BPM.inf is preferred when readable; StyleDescription.xml is read only when it is
                // not. Any read or parse error is swallowed and leaves key null.
                File bpmFile = new File(FileChooserActivity.soundpoolsDir+ "/" +theme+"/BPM.inf");
                File styleFile = new File(FileChooserActivity.soundpoolsDir+ "/" +theme+"/StyleDescription.xml");
                if (bpmFile.exists() && bpmFile.canRead())
                {
                    try
                    {
	                    BufferedReader fis = new BufferedReader(new FileReader(bpmFile));
	                    String s = "";
	                    while (s != null)
	                    {
	                        s = fis.readLine();
	                        if ( s != null)
	                        {
	                            // The first line starting with "BPM=" decides: "BPM=128" splits
	                            // into ["BPM", "128"] and yields 128.0. A value that fails to
	                            // parse still stops the search, with key left null.
	                            if (s.startsWith("BPM="))
	                            {
	                                String[] parts = s.split("=");
	                                try
	                                {
	                                    key = Float.parseFloat(parts[1]);
	                                } 
	                                catch (Exception e)
	                                {
	                                    
	                                }
	                                break;
	                            }
	                        }
	                    }
	                    fis.close();
	                }
	                catch (Exception e)
	                {
	                    
	                }
                }
                else if (styleFile.exists() && styleFile.canRead())
                {
                    try
                    {
	                    BufferedReader fis = new BufferedReader(new FileReader(styleFile));
	                    String s = "";
	                    while (s != null)
	                    {
	                        s = fis.readLine();
	                        if ( s != null)
	                        {
	                            if (s.contains("<Tempo>"))
	                            {
	                                // The value runs from just after the first ">" to one
	                                // character before the first "/". For "<Tempo>120</Tempo>"
	                                // that is substring(7, 10), which is "120".
	                                String s2 = s.substring(s.indexOf(">") + 1, s.indexOf("/") - 1);
	                                try
	                                {
	                                    key = Float.parseFloat(s2);
	                                }
	                                catch (Exception e)
	                                {

	                                }
	                                break;
	                            }
	                        }
	                    }
	                    fis.close();
	                }
	                catch (Exception e)
	                {
	                    
	                }
                }
            	// Only a found tempo is cached, and only under a real theme name, so a failed
            	// lookup is tried again on the next import.
            	if (key != null)
            	{
                	session = AppSession.getInstance();
            		if (theme != null)
            		{
            			session.shownKeys.put(theme, key);
            		}	                	
            	}	
            }
            
            // Without a tempo the import is abandoned and no entry is added.
            if (key == null)
                return;

        	Sample mySample = SampleUtils.importMmjSample(this.appStatus, selFile, key);
            if (mySample != null)
            {
                // Success reuses the request-1 path by planting the new sample's id in the intent
                // and changing the code. A null import leaves the code at 29, which no branch
                // below handles.
                data.putExtra("sampleUniqueId", mySample.getUniqueId());
                requestCode = 1;
            }
        }
        
        // Adds one entry for the chosen sample. It has centre balance and start bar 0, and its
        // lengths are fitted to the slot by the rules below. It is then saved and loaded through
        // saveSampleInSlot.
        if ((requestCode == 1)
                && (resultCode == Activity.RESULT_OK))
        {
            String sampleUniqueId = data.getStringExtra("sampleUniqueId");
            Sample sample = null;
            SampleInSlot sampleInSlot = null;
            
            if (sampleUniqueId != null)
            {
                sample = (Sample) this.appStatus.queryFirst(Sample.class, sampleUniqueId);
                if (sample != null)
                {
                    // For samples whose filename is "mmj", the recording is loaded and the entry
                    // starts at volume 0.5; other samples start at volume 1.
                    if ("mmj".equals(sample.getFilename()))
                    {
                        sample.loadRecording(this.appStatus);
                    }
                    // A slot without a name takes the sample's name.
                    if (slot.getName() == null || slot.getName().length() == 0)
                    {
                        slot.setName(sample.getName());
                    }
                    sampleInSlot = new SampleInSlot();
                    sampleInSlot.setSample(sample);
                    if ("mmj".equals(sample.getFilename()))
                        sampleInSlot.setVolume(0.5f);
                    else
                    	sampleInSlot.setVolume(1f);                   
                    sampleInSlot.setSlot(slot);
                    // When the slot already has entries, the new one first gets the slot's length
                    // as its play length and sixteenth quantizing; the rules below may then change
                    // the length.
                    if (samplesInSlot.size() > 0)
                    {
                        sampleInSlot.setPlayBars(slot.getBars());
                        sampleInSlot.setQuantizeLoopBars(16);
                        sampleInSlot.setQuantizePlayBars(16);
                    }
                    samplesInSlot.add(sampleInSlot);
                    sampleInSlot.setListPos(samplesInSlot.size() - 1);
                }
            }
            
            
            if (sampleInSlot != null)
            {
                sampleInSlot.setBalance(0f);

                if (sampleInSlot.getSample() != null)
                {
                    // The loop length is the sample's default bars, but at least 1. As the only
                    // entry, the sample also sets the slot's length: a sample with default bars
                    // 0.5 gives loop 1, play 1 and a 1-bar slot.
                    sampleInSlot.setLoopBars(Math.max(sampleInSlot.getSample().getDefaultBars(), 1f));
                    if (samplesInSlot.size() == 1)
                    {
                        sampleInSlot.setPlayBars(Math.max(sampleInSlot.getSample().getDefaultBars(), 1f));
                        if (sampleInSlot.getPlayBars() == 0f)
                            sampleInSlot.setPlayBars(1f);
                        slot.setBars(sampleInSlot.getPlayBars());
                        if (slot.getBars() < 1f)
                        {
                            sampleInSlot.setQuantizeLoopBars(16);
                            sampleInSlot.setQuantizePlayBars(16);
                        }
                    }
                    else
                    {
                        // When joining other entries, the play length is stretched to cover at
                        // least one full loop.
                        if (sampleInSlot.getLoopBars() > sampleInSlot
                                .getPlayBars())
                            sampleInSlot.setPlayBars(sampleInSlot.getLoopBars());
                    }

                    // A play length beyond the slot grows the slot for samples of type 2 and is
                    // cut to the slot for other types. For example, with a 4-bar slot and a sample
                    // with 8 default bars, loop and play become 8. A type-2 sample then makes the
                    // slot 8 bars, while any other type cuts play to 4 and, below, loop to 4.
                    if (sampleInSlot.getPlayBars() > slot.getBars())
                    {
                        if (sample.getType() == 2)
                            slot.setBars(sampleInSlot.getPlayBars());
                        else
                            sampleInSlot.setPlayBars(slot.getBars());
                    }
                    if (sampleInSlot.getLoopBars() > sampleInSlot.getPlayBars())
                    {
                        sampleInSlot.setLoopBars(sampleInSlot.getPlayBars());
                    }
                }

                // Any length still at 0 falls back to the slot length for play and to the play
                // length for loop.
                if (sampleInSlot.getPlayBars() == 0f)
                    sampleInSlot.setPlayBars(slot.getBars());
                if (sampleInSlot.getLoopBars()  == 0f)
                    sampleInSlot.setLoopBars(sampleInSlot.getPlayBars());

                sampleInSlot.setStartBar(0f);
                this.saveSampleInSlot(sampleInSlot);
            }
        }
        else if (requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // On acceptance, the slot's bars button shows the new length in sixteenths and its
                // progress panel, if any, gets the new maximum.
                SampleInSlot restored = AppSession.getInstance().sampleInSlot;
                restored.getSlot().getButtonBarsText().setText(
                        SampleUtils.formatMixedFraction(AppSession.getInstance().sampleInSlot.getSlot().getBars(), 16));
                if (restored.getSlot().getProgressPanel() != null)
                {
                    restored.getSlot().getProgressPanel().setMaxValue(
                            restored.getSlot().getBars());
                    restored.getSlot().updateStartBarDiff();
                }
            }
            else
            {                            
                // On cancel, the in-memory entry is overwritten field by field from its stored
                // copy, found by unique id, and the slot's bars go back to the value recorded by
                // openSlotEditor. This drops edits the editor made to the shared object.
                SampleInSlot updated = (SampleInSlot) this.appStatus
                        .queryFirst(SampleInSlot.class, AppSession.getInstance().sampleInSlot
                                .getUniqueId());
                if (updated != null)
                {
                    AppSession.getInstance().sampleInSlot.getSlot().setBars(
                            this.savedSlotBars);
                    AppSession.getInstance().sampleInSlot.setLoopBars(updated
                            .getLoopBars());
                    AppSession.getInstance().sampleInSlot.setPlayBars(updated
                            .getPlayBars());
                    AppSession.getInstance().sampleInSlot.setStartBar(updated
                            .getStartBar());
                    AppSession.getInstance().sampleInSlot.setLoopCount(updated
                            .getLoopCount());
                    AppSession.getInstance().sampleInSlot.setVolume(updated
                            .getVolume());
                    AppSession.getInstance().sampleInSlot.setBalance(updated
                            .getBalance());
                    AppSession.getInstance().sampleInSlot
                            .setPitchSemiTones(updated.getPitchSemiTones());
                    AppSession.getInstance().sampleInSlot.setSpeed(updated
                            .getSpeed());
                    AppSession.getInstance().sampleInSlot
                            .setTransposeOctaves(updated.getTransposeOctaves());
                    updated.resolveAutomationCurves(this.appStatus);
                    AppSession.getInstance().sampleInSlot
                            .setAutomationCurves(updated.getAutomationCurves());
                    AppSession.getInstance().sampleInSlot.setStartPos(updated
                            .getStartPos());
                    AppSession.getInstance().sampleInSlot
                            .setEndPos(updated.getEndPos());
                    AppSession.getInstance().sampleInSlot
                            .setVolumeAutomated(updated.isVolumeAutomated());
                    AppSession.getInstance().sampleInSlot
                            .setBalanceAutomated(updated.isBalanceAutomated());
                    AppSession.getInstance().sampleInSlot.setReverse(updated.isReverse());
                    AppSession.getInstance().sampleInSlot.setAttackMillis(updated.getAttackMillis());
                    AppSession.getInstance().sampleInSlot.setEqEnabled(updated.isEqEnabled());
                    AppSession.getInstance().sampleInSlot.setBitCrusherEnabled(updated.isBitCrusherEnabled());
                    AppSession.getInstance().sampleInSlot.setDistorterEnabled(updated.isDistorterEnabled());

                    AppSession.getInstance().sampleInSlot.setEqHighBandFreq(updated.getEqHighBandFreq());
                    AppSession.getInstance().sampleInSlot.setEqHighBandVolume(updated.getEqHighBandVolume());
                    AppSession.getInstance().sampleInSlot.setEqLowBandFreq(updated.getEqLowBandFreq());
                    AppSession.getInstance().sampleInSlot.setEqLowBandVolume(updated.getEqLowBandVolume());

                    AppSession.getInstance().sampleInSlot.setBitCrusherBits(updated.getBitCrusherBits());
                    AppSession.getInstance().sampleInSlot.setBitCrusherMix(updated.getBitCrusherMix());

                    AppSession.getInstance().sampleInSlot.setDistorterGain(updated.getDistorterGain());
                    AppSession.getInstance().sampleInSlot.setDistorterMix(updated.getDistorterMix());

                    // After restoring, PatternSelectRunnable is started on its own thread with
                    // this activity.
                    Thread t = new Thread(new PatternSelectRunnable(this));
                    t.start();
                }
            }

        }
        else if (requestCode == 3)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                SampleInSlot sampleInSlot = new SampleInSlot();
                Pattern pattern = AppSession.getInstance().pattern;
                // Only a pattern that has an id is accepted, and it is fetched again by unique id
                // so the stored state is used. An unsaved or missing pattern adds nothing.
                if (pattern != null && pattern.getId() != null)
                {
                    pattern = (Pattern) this.appStatus.queryFirst(Pattern.class, pattern.getUniqueId());
                    if (pattern != null)
                    {
                        pattern.loadDefaultMultiSample(this.appStatus);
                        sampleInSlot.setSlot(slot);
                        sampleInSlot.setPattern(pattern);
                        pattern.setSampleInSlot(sampleInSlot);
                        sampleInSlot.setMultiSample(pattern.getDefaultMultiSample());
                        // Both lengths take the pattern's bars, and the slot grows to fit but
                        // never shrinks. A slot still below one bar switches the entry to
                        // sixteenth quantizing.
                        sampleInSlot.setPlayBars(pattern.getBars());
                        sampleInSlot.setLoopBars(pattern.getBars());
                        if (slot.getBars() < pattern.getBars())
                            slot.setBars(pattern.getBars());
                        if (slot.getBars() < 1f)
                        {
                            sampleInSlot.setQuantizeLoopBars(16);
                            sampleInSlot.setQuantizePlayBars(16);
                        }
                        samplesInSlot.add(sampleInSlot);
                        sampleInSlot.setListPos(samplesInSlot.size() - 1);
                        if (slot.getName() == null
                                || slot.getName().length() == 0)
                        {
                            slot.setName(pattern.getName());
                        }
                        sampleInSlot.setBalance(0f);
                        // Octave transposition is read from the result extras only for type-2
                        // patterns; attack millis is read for every type. Both default to 0.
                        if (pattern.getType() == 2)
                            sampleInSlot.setTransposeOctaves(data.getIntExtra("transposeOctaves", 0));
                        sampleInSlot.setAttackMillis(data.getIntExtra("attackMillis", 0));
                        sampleInSlot.setStartBar(0f);
                        sampleInSlot.setVolume(1);
                        if (slot.getProgressPanel() != null)
                            slot.getProgressPanel().setMaxValue(sampleInSlot.getPlayBars());
                        slot.getButtonBarsText().setText(SampleUtils.formatMixedFraction(slot.getBars(), 16));
                        // Shows the progress dialog and starts PatternSampleUpdateThread for the
                        // new entry.
                        loadPatternSlot(sampleInSlot, pattern);
                    }
                }
            }
        }
        else if (requestCode == 4)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                MultiSample newMultiSample = AppSession.getInstance().multiSample;
                SampleInSlot sampleInSlot = AppSession.getInstance().sampleInSlot;
                
                // Nothing changes unless a multisample with a different id was chosen. The current
                // entry's multisample must be non-null here, because its id is read.
                if (newMultiSample != null && newMultiSample.getId().intValue() != sampleInSlot.getMultiSample().getId().intValue())
                {
                    // The entry's cache is refreshed and a collection requested before the
                    // relations change.
                    sampleInSlot.refreshCache();
                    System.gc();
                    UnitOfWork uow = new UnitOfWork(this.appStatus);
                    if (sampleInSlot.getMultiSample() != null)
                    {
                        // The old entry-to-multisample link is removed, and so is the old
                        // pattern-default link when the entry has a pattern with a default. The
                        // new links are then added, and the pattern is marked changed, in the same
                        // unit of work, so a single save persists the whole swap.
                        uow.removeLink(new RelationLink(sampleInSlot, sampleInSlot.getMultiSample(),
                            "R_sampleInSlot_multiSample"));
                        if (sampleInSlot.getPattern() != null && sampleInSlot.getPattern().getDefaultMultiSample() != null)
                        {
                            uow.removeLink(new RelationLink(sampleInSlot.getPattern().getDefaultMultiSample(), sampleInSlot.getPattern(),
                                "R_multiSample_pattern"));
                        }
                    }
                    uow.addLink(new RelationLink(sampleInSlot, newMultiSample,
                    "R_sampleInSlot_multiSample"));
                    sampleInSlot.setMultiSample(newMultiSample);
                    if (sampleInSlot.getPattern() != null && sampleInSlot.getPattern().getDefaultMultiSample() != null)
                    {
                        uow.addLink(new RelationLink(newMultiSample, sampleInSlot
                            .getPattern(), "R_multiSample_pattern"));
                        sampleInSlot.getPattern().setDefaultMultiSample(newMultiSample);
                        uow.markChanged(sampleInSlot.getPattern());
                    }
                    uow.save();

                    loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                            true);
                    // SlotSampleRefreshThread reloads the entry with the new multisample behind
                    // the progress dialog.
                    new SlotSampleRefreshThread(this, sampleInSlot).start();
                }
            }
            
        }
        else if (requestCode == 5)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                        true);
                // After the sample editor accepts, SlotPatternLoadThread runs behind the progress
                // dialog.
                new SlotPatternLoadThread(this).start();
            }
            
        }
        else if (requestCode == 6)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                        true);
                // After the multisample editor accepts, SlotPatternRefreshThread runs behind the
                // progress dialog.
                new SlotPatternRefreshThread(this).start();
            }
            
        }
        else if (requestCode == 8)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (AppSession.getInstance().automationCurve != null && automatedSampleInSlot != null)
                {
                    AutomationCurve newCurve = AppSession.getInstance().automationCurve;
                    // Curve type 2 marks balance as automated and type 1 marks volume, and the
                    // entry's references are saved. Any other type saves without changing a flag.
                    if (newCurve.getType() == 2)
                        automatedSampleInSlot.setBalanceAutomated(true);
                    else if (newCurve.getType() == 1)
                        automatedSampleInSlot.setVolumeAutomated(true);
                    UnitOfWork uow = new UnitOfWork(this.appStatus);
                    automatedSampleInSlot.registerReferences(uow);
                    uow.save();
                }
            }
            else
            {
                if (AppSession.getInstance().automationCurve != null && automatedSampleInSlot != null)
                {
                    // On cancel, the stored curves are resolved again, discarding the edited one,
                    // and the matching automate button and flag are switched off before saving.
                    automatedSampleInSlot.resolveAutomationCurves(this.appStatus);
                    AutomationCurve newCurve = AppSession.getInstance().automationCurve;
                    if (newCurve.getType() == 2)
                    {
                        automatedSampleInSlot.getAutomateBalanceButton().setSelected(false);
                        automatedSampleInSlot.setBalanceAutomated(false);
                    }
                    else if (newCurve.getType() == 1)
                    {
                        automatedSampleInSlot.getAutomateVolumeButton().setSelected(false);
                        automatedSampleInSlot.setVolumeAutomated(false);
                    }
                    UnitOfWork uow = new UnitOfWork(this.appStatus);
                    automatedSampleInSlot.registerReferences(uow);
                    uow.save();
                }
            }
            
        }
    }

    /**
     * The slot is saved only after a checkbox change. Any exception from the save is swallowed, so
     * stopping the activity never fails here.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            if (this.slotChanged)
            {
                UnitOfWork uow = new UnitOfWork(this.appStatus);
                slot.save(uow);
                uow.save();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Clears the PlaybackHandler's target and drops the reference, so engine callbacks stop
     * reaching this activity.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        if (this.playbackListener != null )
        {
            this.playbackListener.clearTarget();
            this.playbackListener = null;
        }
    }

    /**
     * Starts or stops the slot preview. It starts when the engine is idle, or when this slot is
     * neither queued nor waiting and has entries; otherwise the whole engine is reset. For
     * example, a running engine with this slot queued gets reset. A running engine playing other
     * slots, with this slot empty, is reset as well.
     */
    public void onPlaySlot(View view)
    {
        ImageButton button = (ImageButton) view;

        // The looped checkbox is copied to the slot on every play press, even though
        // loopedModeChanged already sets it.
        slot.setLooped(loopedCheckBox.isChecked());
        double bpm = getSlotBpm(this.slot);

        audioEngine = AppSession.getInstance().obtainEngine(bpm);
        if (audioEngine.isIdle()
                || (!audioEngine.isActivelyQueued(this.slot)
                        && !audioEngine.isWaitingToStart(this.slot) 
                        && samplesInSlot.size() != 0) )
        {
            this.audioEngine.setListener(this.playbackListener);
        
            // Samples restart before the slot is queued at position 0 from currentPartStartBar.
            slot.restartSamples();
            audioEngine.queueWithFallback(slot, 0, this.currentPartStartBar);
            // Only a stopped transport is started here; a running one just takes the queued slot.
            // Before starting, every fx slot in the session is queued and each slot of the part
            // has its stack index reset.
            if (this.audioEngine.isTransportStopped())
            {
                if (AppSession.getInstance().fxList != null)
                {
                    Iterator it = AppSession.getInstance().fxList.iterator();
                    while (it.hasNext())
                    {
                        Slot fxSlot = (Slot) it.next();
                        audioEngine.queueSlot(fxSlot);
                    }                    
                }
                if ( slot.getRack() != null && slot.getRack().getPart() != null )
                {
                    Rack currentRack;
                    Slot currentSlot;
                    Iterator itr = slot.getRack().getPart().getRacksAsList().iterator();
                    while (itr.hasNext())
                    {
                        currentRack = (Rack) itr.next();
                        Iterator its = currentRack.getSlotsAsList().iterator();
                        while (its.hasNext())
                        {
                            currentSlot = (Slot) its.next();
                            currentSlot.resetStackIndex();
                        }
                    }
                }
                // Playback starts at the session's playback rate.
                this.audioEngine.startPlayback(AppSession.getInstance().playbackRate, true);
            }
            button.setImageResource(R.drawable.button_stop_big);

            // Any earlier poll thread is asked to stop and joined before a new one starts, so only
            // one PlaybackPollThread runs. The join blocks the calling thread until that thread
            // ends, and an interrupt during the join is ignored.
            if (this.playThread != null)
            {
                try
                {
                    this.playThread.requestStop();
                    this.playThread.join();
                }
                catch (InterruptedException ex)
                {

                }
            }
            this.playThread = new PlaybackPollThread(this, (byte) 0);
            this.playThread.start();
        }
        else
        {
        	// Stopping resets the whole engine, not just this slot, and the next play starts at
        	// bar 0.
        	this.audioEngine.reset();
            currentPartStartBar = 0f;
            button.setImageResource(R.drawable.button_play_big);
        }
    }

    /**
     * Reads the bpm through the slot's rack and part, so all three must be non-null.
     */
    private static double getSlotBpm(Slot slot)
    {
        return slot.getRack().getPart().getBpm();
    }

    /**
     * Poll thread created by onPlaySlot; it is kept so the next play press can stop and join it.
     */
    private PlaybackPollThread playThread;

    /**
     * No action is needed when playback starts; the play button's icon is set by onPlaySlot.
     */
    @Override
    public final void onPlay(double startTime, StepSequence sequence)
    {
    }

    /**
     * When the engine reports onTick, playback is reset, the start bar returns to 0 and the play
     * icon is restored.
     */
    @Override
    public final void onTick()
    {
        if (this.audioEngine != null)
        {
            this.audioEngine.reset();
            currentPartStartBar = 0f;
        }
        playSlotButton.setImageResource(R.drawable.button_play_big);
    }

    /**
     * Long clicks are consumed, so row views with this listener do not pass them on.
     */
    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }

    /**
     * Sets the bars slider and its quantize to the slot's current length.
     */
    final void refreshState()
    {
    	this.barsSlider.setCurrentValueForced(this.slot.getBars());
    	if (slot.getBars() < 1 || ( (int)this.slot.getBars() - this.slot.getBars() != 0) )
    		barsSlider.setQuantize(16);
    	else
    		barsSlider.setQuantize(1);  	
    }

    /**
     * Static helpers such as this one let other classes holding the activity reset its
     * package-private state.
     */
    static void releasePattern(SlotEditActivity activity)
    {
        activity.currentPartStartBar = 0f;
    }

    /**
     * Marks the activity so its next onStart reloads the edited pattern.
     */
    static void prepareForPatternEdit(SlotEditActivity activity)
    {
        activity.pendingReload = true;
    }

    /**
     * An entry without a pattern opens the entry editor dialog for its sample.
     */
    static void showNoPatternDialog(SlotEditActivity activity)
    {
        activity.openSlotEditor(1);
    }

    /**
     * A background load finished: the list shows the entries it added or changed.
     */
    static void onDialogDismissed(SlotEditActivity activity)
    {
        activity.refreshSampleList();
    }

    /**
     * Records the slot's length for a possible cancel, then opens the entry editor under request
     * code 2. The caller must have set AppSession.sampleInSlot. Mode 1 comes from the edit-sample
     * path, mode 2 from edit-loop and mode 3 from edit-fx.
     */
    private void openSlotEditor(int editMode)
    {
        this.savedSlotBars = AppSession.getInstance().sampleInSlot.getSlot()
                .getBars();
        Intent intent = new Intent(this, SampleInSlotEditActivity.class);
        intent.putExtra("editMode", editMode);
        startActivityForResult(intent, 2);
    }

    /**
     * Applies the checkbox to the slot at once and marks the slot for saving in onStop.
     */
    public void loopedModeChanged(View v)
    {
        slotChanged = true;
        slot.setLooped(loopedCheckBox.isChecked());
    }

    /**
     * Applies the checkbox to the slot at once and marks the slot for saving in onStop.
     */
    public void stackedModeChanged(View v)
    {
        slotChanged = true;
        slot.setStacked(stackedCheckBox.isChecked());
    }

    /**
     * Before leaving, the solo is lifted and every entry drops its views, so the rows' seek bars
     * and buttons are no longer held by the shared entry objects.
     */
    @Override
    public void onBackPressed()
    {
    	this.applySolo(this.slot, false);
    	
        Iterator it = slot.getSamplesInSlot().iterator();
        while (it.hasNext())
        {
        	SampleInSlot sampleInSlot = (SampleInSlot) it.next();
        	sampleInSlot.clearViews();
        	
        }
        super.onBackPressed();
    }
    
    /**
     * Registers the entry and its slot in one unit of work. For a stored entry with a multisample,
     * it compares the in-memory multisample with the stored one and relinks when they differ by id
     * or the stored one is missing. It then saves and starts SlotSampleUpdateThread behind the
     * progress dialog.
     */
    private void saveSampleInSlot(SampleInSlot sampleInSlot)
    {
        UnitOfWork uow = new UnitOfWork(this.appStatus);
        sampleInSlot.registerReferences(uow);
        sampleInSlot.getSlot().save(uow);
        // resolveMultiSample replaces the in-memory multisample with the stored one, so the
        // entry's own choice is kept aside and put back afterwards.
        if (sampleInSlot.getId() != null && sampleInSlot.getMultiSample() != null)
        {
            MultiSample multiSample = sampleInSlot.getMultiSample();
            sampleInSlot.resolveMultiSample(this.appStatus);
            if (sampleInSlot.getMultiSample() != null && sampleInSlot.getMultiSample().getId().intValue() != multiSample.getId().intValue())
            {
                uow.removeLink(new RelationLink(sampleInSlot,
                sampleInSlot.getMultiSample(), "R_sampleInSlot_multiSample"));
                uow.addLink(new RelationLink(sampleInSlot,
                multiSample, "R_sampleInSlot_multiSample"));               
            }
            else if (sampleInSlot.getMultiSample() == null)
            {
                uow.addLink(new RelationLink(sampleInSlot,
                        multiSample, "R_sampleInSlot_multiSample"));              
            }
            sampleInSlot.setMultiSample(multiSample);
        }
        uow.save();
        // The dialog is stored before the thread starts.
        loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                true);
        new SlotSampleUpdateThread(this, sampleInSlot).start();
    }

    /**
     * The pattern notes' cached sample data is cleared so that refreshCache resolves it
     * again.
     */
    static void prepareSampleInSlot(SampleInSlot sampleInSlot)
    {
        // drop the cached data of the pattern notes before preparing again
        if (sampleInSlot.getPattern() != null)
        {
            Iterator it = sampleInSlot.getPattern().getPatternNotes().iterator();
            while (it.hasNext())
            {
                PatternNote note = (PatternNote) it.next();
                note.customPlayableData = null;
                note.sampleNote = null;
            }
        }
        sampleInSlot.getSlot().getPart().getBpm();
        sampleInSlot.refreshCache();
    }
    
    /**
     * Loads the sample notes of the pattern's default multisample and resolves each note's sample.
     * A pattern without a default multisample is left as it is.
     */
    protected final void loadPatternSamples(Pattern pattern)
    {
        if (pattern.getDefaultMultiSample() != null)
        {
            pattern.getDefaultMultiSample().loadSampleNotes(this.appStatus);
            Iterator it = pattern.getDefaultMultiSample().getSampleNotes().iterator();
            while (it.hasNext())
            {                
                SampleNote sampleNote = (SampleNote) it.next();
                sampleNote.resolveSample(this.appStatus);
            }
        }
        return;
    }

    /**
     * For a sample entry, the cached sample is evicted and every entry in the part using a sample
     * with the same id is refreshed, after which the method returns. Only entries without a sample
     * go on to evict and reload their multisample, so an entry with both is handled as a sample.
     */
    static void reloadSampleData(SlotEditActivity activity, SampleInSlot sampleInSlot)
    {
        Part part = sampleInSlot.getSlot().getRack().getPart();
        if (sampleInSlot.getSample() != null)
        {
            SampleCache.INSTANCE.evictSample(sampleInSlot.getSample());
            // prepare every entry of the part that uses the same sample
            Iterator racksIterator = part.getRacksAsList().iterator();
            while (racksIterator.hasNext())
            {
                Rack rack = (Rack) racksIterator.next();
                Iterator slotsIterator = rack.getSlotsAsList().iterator();
                while (slotsIterator.hasNext())
                {
                    Iterator it = ((Slot) slotsIterator.next()).getSamplesInSlot().iterator();
                    while (it.hasNext())
                    {
                        SampleInSlot other = (SampleInSlot) it.next();
                        if (other.getSample() != null && other.getSample().getId().equals(sampleInSlot.getSample().getId()))
                        {
                            part.getBpm();
                            other.refreshCache();
                        }
                    }
                }
            }
            return;
        }
        if (sampleInSlot.getMultiSample() != null)
        {
            SampleCache.INSTANCE.evictMultiSample(sampleInSlot.getMultiSample());
            SampleUtils.reloadMultiSample(sampleInSlot.getMultiSample(), part, activity.appStatus);
        }
    }
    
    /**
     * Shows the progress dialog and hands the entry and pattern to PatternSampleUpdateThread,
     * which loads them off the UI thread.
     */
    private void loadPatternSlot(SampleInSlot sampleInSlot, Pattern pattern)
    {
        loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait),
                true);
        new PatternSampleUpdateThread(this, pattern, sampleInSlot).start();
    }
    
    /**
     * Moves a row up by swapping list positions with the row above, then sorts by position. For
     * index 2, the entry at 1 gets position 2 and the entry at 2 gets position 1, so the sort
     * swaps them. Row 0 and unknown buttons return without saving or redrawing.
     */
    public void onUpClicked(View button)
    {
        Integer inList = (Integer) this.upButtonPositions.get(button);
        
        UnitOfWork uow = new UnitOfWork(this.appStatus);
        if (inList != null && inList != 0)
        {
            // The loop touches only indexes inList-1 and inList, and it stops after the second.
            for (int i = inList-1; i < samplesInSlot.size(); i++)
            {
                SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(i);

                if (i == inList-1)
                {
                    sampleInSlot.setListPos(inList);
                    uow.markChanged(sampleInSlot);
                }
                else if (i == inList)
                {
                    sampleInSlot.setListPos(inList-1);
                    uow.markChanged(sampleInSlot);
                    break;
                }
            }
            uow.save();
            // Sorting relies on positions matching indexes before the swap, which renumberSamples
            // keeps true.
            Collections.sort(this.samplesInSlot, SampleInSlot.LIST_POS_COMPARATOR);
        }
        else return;      
        this.refreshSampleList();
    }
    
    /**
     * Moves a row down by swapping positions with the next row, then sorts. For the last row only
     * its own position rises, for example from 2 to 3 in a list of three, so the sort leaves the
     * order as it is.
     */
    public void onDownClicked(View button)
    {
        Integer inList = (Integer) this.downButtonPositions.get(button);
        UnitOfWork uow = new UnitOfWork(this.appStatus);
        if (inList != null)
        {
            for (int i = inList; i < samplesInSlot.size(); i++)
            {
                SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(i);
    
                if (i == inList)
                {
                    sampleInSlot.setListPos(inList+1);
                    uow.markChanged(sampleInSlot);
                }
                else if (i == inList+1)
                {
                    sampleInSlot.setListPos(inList);
                    uow.markChanged(sampleInSlot);
                    break;
                }
            }
            uow.save();
            Collections.sort(this.samplesInSlot, SampleInSlot.LIST_POS_COMPARATOR);
        }
        else return;
        this.refreshSampleList();
    }
    
    /**
     * Toggles the row's mute, saves it at once and recolours the button: red with the muted icon,
     * or green with the volume icon. The list is not rebuilt.
     */
    public void onMuteClicked(View button)
    {
        Integer inList = (Integer) this.muteButtonPositions.get(button);
        UnitOfWork uow = new UnitOfWork(this.appStatus);
        if (inList != null && inList < samplesInSlot.size())
        {
            SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(inList);
            sampleInSlot.setMuted(!sampleInSlot.isMuted());
            uow.markChanged(sampleInSlot);
            uow.save();
            if (sampleInSlot.isMuted())
            {
                ((ImageButton) button).setImageResource(R.drawable.ic_action_volume_muted);
                ((ImageButton) button).setBackgroundResource(R.drawable.btn_red);
            }
            else
            {
                ((ImageButton) button).setImageResource(R.drawable.ic_action_volume_on);
                ((ImageButton) button).setBackgroundResource(R.drawable.btn_green);
            }
        }
    }
    
    /**
     * Rewrites list positions to 0..n-1 in list order and marks only the entries that changed.
     * Positions [0, 2, 5] become [0, 1, 2] with two entries saved. Lists of zero or one entry are
     * left untouched.
     */
    private void renumberSamples(List samples)
    {
        if (samples.size() > 1)
        {
            UnitOfWork uow = new UnitOfWork(this.appStatus);
            int i = 0;
            boolean changed = false;
            Iterator it = samples.iterator();
            while (it.hasNext())
            {
                SampleInSlot sampleInSlot = (SampleInSlot) it.next();
                if (sampleInSlot.getListPos() != i)
                {
                    sampleInSlot.setListPos(i);
                    uow.markChanged(sampleInSlot);
                    changed = true;
                }
                i++;
            }
            if (changed)
                uow.save();
        }
    }
    
    /**
     * Opens the entry editor in mode 2 for the row.
     */
    public void onEditLoopClicked(View button)
    {
        Integer inList = (Integer) this.editLoopButtonPositions.get(button);
        if (inList != null && inList < samplesInSlot.size())
        {
            SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(inList);
            AppSession.getInstance().sampleInSlot = sampleInSlot;
            this.openSlotEditor(2);
        }
    }
    
    /**
     * For a pattern entry this opens the pattern editor exactly as context option 2 does, with a
     * reload on the next onStart. A sample entry opens the entry editor in mode 1. An entry with
     * neither does nothing.
     */
    public void onEditSampleOrPatternClicked(View button)
    {
        Integer inList = (Integer) this.editSampleButtonPositions.get(button);
        if (inList != null && inList < samplesInSlot.size())
        {
            SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(inList);
            AppSession.getInstance().sampleInSlot = sampleInSlot;
           
            if (sampleInSlot.getPattern() != null)
            {
                AppSession.getInstance().pattern = AppSession.getInstance().sampleInSlot.getPattern();
                if (this.audioEngine != null)
                {
                    this.audioEngine.reset();
                    currentPartStartBar = 0f;
                }
    
                AppSession.getInstance().pattern.setDefaultMultiSample(AppSession.getInstance().sampleInSlot.getMultiSample());
    
                if (AppSession.getInstance().pattern.getType() == 2)
                {
                    Intent intent = new Intent(this, MelodicPatternEditActivity.class);
                    intent.putExtra("bpm", AppSession.getInstance().sampleInSlot.getSlot().getPart().getBpm());
                    intent.putExtra("withMultiSample", true);
                    this.pendingReload = true;
                    this.savedPatternBars = AppSession.getInstance().pattern.getBars();
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(this, PercussivePatternEditActivity.class);
                    intent.putExtra("bpm", AppSession.getInstance().sampleInSlot.getSlot().getPart().getBpm());
                    intent.putExtra("withMultiSample", true);
                    this.pendingReload = true;
                    this.savedPatternBars = AppSession.getInstance().pattern.getBars();
                    startActivity(intent);
                }
            }
            else if (sampleInSlot.getSample() != null)
            {
                this.openSlotEditor(1);
            }
        }
    }
    
    /**
     * Opens the entry editor in mode 3 for the row.
     */
    public void onEditFxClicked(View button)
    {
        Integer inList = (Integer) this.editFxButtonPositions.get(button);
        if (inList != null && inList < samplesInSlot.size())
        {
            SampleInSlot sampleInSlot = (SampleInSlot) samplesInSlot.get(inList);
            AppSession.getInstance().sampleInSlot = sampleInSlot;
            this.openSlotEditor(3);
        }
    }
    
    /**
     * Shows the help overlay at the page it was last left on.
     */
    public void onOpenHelp(View view)
    {
        this.helpLayout.setVisibility(View.VISIBLE);
        this.updateHelpPage();
    }
    
    public void onCloseHelp(View view)
    {
        this.helpLayout.setVisibility(View.GONE);
    }
    
    /**
     * Going back from page 1 wraps to the last page.
     */
    public void onHelpPrevPage(View view)
    {
        this.helpPageIndex--;
        if (this.helpPageIndex <= 0)
            this.helpPageIndex = this.helpPages.length;
        this.updateHelpPage();
    }
    
    /**
     * Going forward from the last page wraps to page 1.
     */
    public void onHelpNextPage(View view)
    {
        this.helpPageIndex++;
        if (this.helpPageIndex > this.helpPages.length)
            this.helpPageIndex = 1;
        this.updateHelpPage();
    }

    /**
     * The page label reads "page N of 4", with N the one-based index.
     */
    private void updateHelpPage()
    {
        this.helpText.setText(this.helpPages[helpPageIndex-1]);
        this.helpPager.setText(this.getResources().getString(R.string.page) + " " + helpPageIndex + " " + this.getResources().getString(R.string.of)
                + " " + this.helpPages.length);
    }
    
	/**
	 * Only drags by the user count. The entry owning the dragged balance or volume bar gets the
	 * new value and label at once, but nothing is saved until onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		
		if (fromUser)
		{
        	Iterator it = slot.getSamplesInSlot().iterator();
        	while (it.hasNext())
        	{
            	SampleInSlot mySampleInSlot = (SampleInSlot) it.next();                    	                
            	if (seekBar == mySampleInSlot.getBalanceBar())
            	{
                    mySampleInSlot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
                    mySampleInSlot.getBalanceBarLabel().setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
                    break;
            	}
            	else
            	if (seekBar == mySampleInSlot.getVolumeBar())
            	{
                    mySampleInSlot.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
                    mySampleInSlot.getVolumeBarLabel().setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
                    break;
            	}
        	}			
		}
	}
	
	/**
	 * Shows the voice-recording info once per install. The preference flag is committed before the
	 * dialog appears, so it does not return even if the dialog is dismissed at once.
	 */
	@Override
    public void onResume()
    {
        super.onResume();

        AppSession.getInstance();
        if (!getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("VOICEREC_INFO_DIALOG", false))
        {
            AppSession.getInstance();
            getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit()
                    .putBoolean("VOICEREC_INFO_DIALOG", true).commit();
            this.showMessageDialog(getResources().getString(R.string.voiceRecInfoTitle), getResources().getString(R.string.voiceRecInfo));
        }
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	/**
	 * Applies the final position the same way as onProgressChanged, then saves that one entry.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
    	Iterator it = slot.getSamplesInSlot().iterator();
    	while (it.hasNext())
    	{
        	SampleInSlot mySampleInSlot = (SampleInSlot) it.next();                    	                
        	if (seekBar == mySampleInSlot.getBalanceBar())
        	{
                mySampleInSlot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
                mySampleInSlot.getBalanceBarLabel().setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
                UnitOfWork uow = new UnitOfWork(this.appStatus);
                uow.markChanged(mySampleInSlot);
                uow.save();
                break;
        	}
        	else
        	if (seekBar == mySampleInSlot.getVolumeBar())
        	{
                mySampleInSlot.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
                mySampleInSlot.getVolumeBarLabel().setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
                UnitOfWork uow = new UnitOfWork(this.appStatus);
                uow.markChanged(mySampleInSlot);
                uow.save();
                break;
        	}
    	}
	}

	/**
	 * Routes a click to the entry whose automate-volume or automate-balance button was pressed.
	 * Views belonging to no entry are ignored.
	 */
	@Override
	public void onClick(View button)
	{
    	Iterator it = slot.getSamplesInSlot().iterator();
    	while (it.hasNext())
    	{
        	SampleInSlot sampleInSlot = (SampleInSlot) it.next();                    	                
        	if (sampleInSlot.getAutomateVolumeButton() == button)
        	{
        		this.onAutomateVolumeClicked(sampleInSlot);
        		break;
        	}
        	else
        	if (sampleInSlot.getAutomateBalanceButton() == button)
        	{
        		this.onAutomateBalanceClicked(sampleInSlot);
        		break;
        	}
    	}
	}
	
	/**
	 * When volume is not yet automated, this reuses the entry's first type-1 curve or creates one.
	 * It marks the entry automated and opens the automation editor under request code 8, whose
	 * result saves or reverts. When volume is already automated, it switches the automation off
	 * and saves immediately.
	 */
	public void onAutomateVolumeClicked(SampleInSlot sampleInSlot)
	{
		this.automatedSampleInSlot = sampleInSlot;
		Button volumeButton = sampleInSlot.getAutomateVolumeButton();
		if (volumeButton != null)
		{
			if (!sampleInSlot.isVolumeAutomated())
			{
				Iterator it = sampleInSlot.getAutomationCurves().iterator();
				boolean foundIt = false;
				while (it.hasNext())
				{
					AutomationCurve curve = (AutomationCurve) it.next();
					if (curve.getType() == 1)
					{
						AppSession.getInstance().automationCurve = curve;
						foundIt = true;
						break;
					}					
				}
				if (!foundIt)
				{
					AutomationCurve newCurve = new AutomationCurve();
					newCurve.setType(1);
					// A new curve starts flat at the current volume in percent, for example 0.8
					// becomes 80, and spans the slot's length.
					newCurve.fill((int) (sampleInSlot.getVolume() * 100));
					newCurve.setBars(sampleInSlot.getSlot().getBars());
					sampleInSlot.addAutomationCurve(newCurve);
					AppSession.getInstance().automationCurve = newCurve;
				}
				volumeButton.setSelected(true);
				sampleInSlot.setVolumeAutomated(true);
            	Intent intent = new Intent(this, AutomationActivity.class);
            	startActivityForResult(intent, 8);
            	return;
			}
			else
			{
				sampleInSlot.setVolumeAutomated(false);
				volumeButton.setSelected(false);
	            UnitOfWork uow = new UnitOfWork(this.appStatus);
	            sampleInSlot.registerReferences(uow);
	            uow.save();
			}

		}		
	}
	
	/**
	 * Works like onAutomateVolumeClicked, but for type-2 balance curves.
	 */
	public void onAutomateBalanceClicked(SampleInSlot sampleInSlot)
	{
		this.automatedSampleInSlot = sampleInSlot;
		Button balanceButton = sampleInSlot.getAutomateBalanceButton();
		if (balanceButton != null)
		{
			if (!sampleInSlot.isBalanceAutomated())
			{
				Iterator it = sampleInSlot.getAutomationCurves().iterator();
				boolean foundIt = false;
				while (it.hasNext())
				{
					AutomationCurve curve = (AutomationCurve) it.next();
					if (curve.getType() == 2)
					{
						AppSession.getInstance().automationCurve = curve;
						foundIt = true;
						break;
					}					
				}
				if (!foundIt)
				{
					AutomationCurve newCurve = new AutomationCurve();
					newCurve.setType(2);
					// Balance from -1 to 1 maps to 0..100: -1 gives 0, 0 gives 50, 1 gives 100 and
					// -0.5 gives 25.
					newCurve.fill((int) (sampleInSlot.getBalance() * 50) + 50);
					newCurve.setBars(sampleInSlot.getSlot().getBars());
					sampleInSlot.addAutomationCurve(newCurve);
					AppSession.getInstance().automationCurve = newCurve;
				}
				balanceButton.setSelected(true);
				sampleInSlot.setBalanceAutomated(true);
            	Intent intent = new Intent(this, AutomationActivity.class);
            	startActivityForResult(intent, 8);
            	return;
			}
			else
			{
				sampleInSlot.setBalanceAutomated(false);
				balanceButton.setSelected(false);
	            UnitOfWork uow = new UnitOfWork(this.appStatus);
	            sampleInSlot.registerReferences(uow);
	            uow.save();				
			}
		}				
	}	
	
	/**
	 * Resizes the slot while the slider moves and fits each entry into it; saving waits for
	 * onSliderReleased. Shrinking from 4 to 2 cuts play from 4 to 2 and loop to 2, or for a
	 * pattern entry to the smaller of 2 and the pattern's bars. Growing from 2 to 4 lets type-2
	 * samples with at least 4 default bars stretch play and loop to 4.
	 */
	@Override
    public final void onSliderValueChanged(InfiniteSlider view, float factor, String value)
	{
        if (view == this.barsSlider)
        {
            float currentSlotBars = slot.getBars();
            slotBarsView.setText(getResources().getString(R.string.slotbars_label) + " " + value);
            // Computed before setBars, so it compares the old length with the new one.
            boolean increasing = (currentSlotBars < factor);
            slot.setBars(factor);
            Iterator it = slot.getSamplesInSlot().iterator();
            while (it.hasNext())
            {
                SampleInSlot sampleInSlot = (SampleInSlot) it.next();
                if (sampleInSlot.getPlayBars() > factor)
                    sampleInSlot.setPlayBars(factor);
                else if (increasing && sampleInSlot.getSample() != null && sampleInSlot.getSample().getType() == 2)
                {
                    if (sampleInSlot.getSample().getDefaultBars() >= factor)
                        sampleInSlot.setPlayBars(factor);
                }
                if (sampleInSlot.getLoopBars() > sampleInSlot.getPlayBars())
                {
                    if (sampleInSlot.getPattern() != null)
                    {
                        sampleInSlot.setLoopBars(Math.min(sampleInSlot.getPlayBars(), sampleInSlot.getPattern().getBars()));
                    }
                    else
                        sampleInSlot.setLoopBars(sampleInSlot.getPlayBars());
                }
                else if (increasing && sampleInSlot.getSample() != null && sampleInSlot.getSample().getType() == 2)
                {
                    if (sampleInSlot.getSample().getDefaultBars() >= factor)
                        sampleInSlot.setLoopBars(factor);
                }
            }
            
        }
	}
	
	/**
	 * Saves the slot and all its entries in one unit of work after a slider drag, then rebuilds
	 * the list so the rows show the fitted lengths.
	 */
	@Override
    public final void onSliderReleased(InfiniteSlider view)
	{
        UnitOfWork uow = new UnitOfWork(this.appStatus);
        uow.markChanged(slot);
        Iterator it = slot.getSamplesInSlot().iterator();
        while (it.hasNext())
        {
            SampleInSlot sampleInSlot = (SampleInSlot) it.next();
            uow.markChanged(sampleInSlot);
        }
        uow.save();
        this.refreshSampleList();
	}

    /**
     * Tells the user a network connection is needed. silentMode true is used by the mmj path and
     * shows the mmj message; false is used by the microphone path and shows the recording message.
     * Nothing is shown while the activity is finishing.
     */
    private void maybeShowInterstitial(boolean silentMode)
    {
        if (!this.isFinishing())
        {
            if (silentMode)
            {
                ConfirmDialogBuilder inviteDialog = new ConfirmDialogBuilder(this, dialogTheme);
                inviteDialog.setTitle(R.string.networkNeededMmjTitle);
                inviteDialog.setMessage(R.string.networkNeededMmj);
                inviteDialog.setNegativeButton(this.getResources().getString(
                        R.string.ok), new SlotEditCancelListener(this));
                inviteDialog.show();
            }
            else
            {
                ConfirmDialogBuilder inviteDialog = new ConfirmDialogBuilder(this, dialogTheme);
                inviteDialog.setTitle(R.string.networkNeededLiveRecTitle);
                inviteDialog.setMessage(R.string.networkNeededLiveRec);
                inviteDialog.setNegativeButton(this.getResources().getString(
                        R.string.ok), new SlotEditOkListener(this));
                inviteDialog.show();                            
            }
        }   
    }

    /**
     * Shows the adblock message with a single OK button, unless the activity is finishing.
     */
    @Override
    public final void showAdblockWarning()
    {
        if (!this.isFinishing())
        {
            ConfirmDialogBuilder inviteDialog = new ConfirmDialogBuilder(this, dialogTheme);
            inviteDialog.setTitle(R.string.adblockTitle);
            inviteDialog.setMessage(R.string.adblock);
            inviteDialog.setNegativeButton(this.getResources().getString(
                    R.string.ok), new SlotEditNoopListener(this));
            inviteDialog.show();
        }
    }    
    
    /**
     * The mic button's selected state is the toggle. When selected, the button is disabled and the
     * running recorder is stopped, and the button is enabled again only if no recorder exists.
     * When not selected, users without premium are stopped by the network or low-power dialogs;
     * otherwise a start dialog is shown whose positive button goes to RecordLengthConfirmListener.
     */
    public void onMicClicked(View button)
    {
        if (micButton.isSelected())
        {
            // The button stays disabled until onFinish or the save and discard handlers enable it
            // again.
            micButton.setEnabled(false);
            micButton.setSelected(false);
            if (voiceRecorder != null)
            {
                voiceRecorder.stop();
            }
            else
            {
                micButton.setEnabled(true);
                micButton.setSelected(false);               
            }
        }
        else
        {
            boolean doRecord = true;

            AppSession.getInstance();
            if (!AppSession.isNetworkConnected(this) && !UserStatusHelper.isPremium(this.appStatus))
            {
                this.maybeShowInterstitial(false);        
                doRecord = false;
            }
            else if (AppSession.getInstance().isLowPower && !UserStatusHelper.isPremium(this.appStatus))
            {
                this.showAdblockWarning();
                doRecord = false;
            }
            
            if (doRecord)
            {
                ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(this,
                        this.popupTheme);
                confirmDialog.setTitle(this.getResources().getString(
                        R.string.voicerec_startTitle));
                confirmDialog.setMessage(this.getResources().getString(
                        R.string.voicerec_startMessage));
                confirmDialog.setPositiveButton(this.getResources().getString(
                        R.string.start), new RecordLengthConfirmListener(this));
                confirmDialog.setNegativeButton(this.getResources().getString(
                        R.string.cancel), new SlotEditCloseListener(this));
                confirmDialog.show();
            }           
        }
    }

    /**
     * Creates an AudioRecorder for the sample, with a ListenerHandler for this activity, and
     * starts it. Only when start() succeeds is the non-cancelable running dialog shown, with its
     * mic button kept for onEnd. The return value reports whether recording started.
     */
    static boolean startVoiceRecording(SlotEditActivity activity, Sample sample)
    {
        ListenerHandler eventHandler = new ListenerHandler(activity);
        activity.voiceRecorder = new AudioRecorder(sample, eventHandler);
        boolean started;
        if (activity.voiceRecorder.start())
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View layout = inflater.inflate(R.layout.voicerec_running, null);
            activity.recordingDialogMicButton = (ImageButton) layout.findViewById(R.id.button_mic_dialog);
            ConfirmDialogBuilder runningDialog = new ConfirmDialogBuilder(activity, activity.popupTheme);
            runningDialog.setTitle(activity.getResources().getString(R.string.recording_running));
            runningDialog.setView(layout);
            runningDialog.setCancelable(false);
            activity.recordingDialog = runningDialog.show();
            started = true;
        }
        else
        {
            started = false;
        }
        return started;
    }
    
    /**
     * Delegates to onMicClicked, so the toggle follows micButton's selected state, not the dialog
     * button's.
     */
    public void onMicDialogClicked(View button)
    {
        this.onMicClicked(button);
    }

    /**
     * Index updates from the recorder need no action here.
     */
    @Override
    public final void onIndex(int index)
    {
    }
    
    /**
     * Changes the dialog's mic icon through uiHandler, only while the running dialog and its
     * button exist.
     */
    @Override
    public final void onEnd()
    {
        if (this.recordingDialog != null && this.recordingDialogMicButton != null)
        {
            this.uiHandler.post(new SetMicIconRunnable(this));
        }
    }
    
    /**
     * Called when recording ends. It drops the recorder and dismisses the running dialog. An empty
     * or missing PCM buffer shows a message and enables the mic again; otherwise a non-cancelable
     * dialog asks for a name and description, with save going to SlotNameSaveListener and discard
     * to EnableButtonDismissListener.
     */
    @Override
    public final void onFinish()
    {
        this.voiceRecorder = null;
        if (this.recordingDialog != null)
        {
            this.recordingDialog.dismiss();
            this.recordingDialog = null;
        }
        micButton.setSelected(false);
        if (this.recordedSample.getCachedOriginalPCMData() == null || this.recordedSample.getCachedOriginalPCMData().length == 0)
        {
            this.showMessageDialog("No Data", "No data available");
            micButton.setEnabled(true);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View layout = inflater.inflate(R.layout.edit_voicerec_dialog, null);
        EditText name_edit = (EditText)layout.findViewById(R.id.name_edit);
        EditText desc_edit = (EditText)layout.findViewById(R.id.desc_edit);  
        ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(this,
                this.popupTheme);
        confirmDialog.setTitle(this.getResources().getString(
                R.string.save_voicerec));
        confirmDialog.setView(layout);
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton(this.getResources().getString(
                R.string.save), new SlotNameSaveListener(this, name_edit, desc_edit));
        confirmDialog.setNegativeButton(this.getResources().getString(
                R.string.discard), new EnableButtonDismissListener(this));
        confirmDialog.show();               
    }

    /**
     * Turns recordedSample into a stored mono 44100 Hz sample of origin 1 and type 2, whose
     * default bars equal the slot's length and whose bpm is the part's. It links the sample to a
     * new Recording, saves both and adds the sample to the session, then appends an entry for it
     * using the same fitting rules as request 1.
     */
    static void saveVoiceRecording(SlotEditActivity activity, String name, String description)
    {
        activity.recordedSample.setBpm(activity.slot.getPart().getBpm());
        activity.recordedSample.setName(name);
        activity.recordedSample.setDefaultBars(activity.slot.getBars());
        activity.recordedSample.setDescription(description);
        activity.recordedSample.setNumChannels(1);
        activity.recordedSample.setOrigin(1);
        activity.recordedSample.setRate(44100);
        activity.recordedSample.setType(2);

        Recording recording = new Recording();
        // Length in seconds is the PCM array length divided by 44100: 88200 values give 2.0.
        recording.setLength(activity.recordedSample.getCachedOriginalPCMData().length / 44100.0F);
        recording.setNumChannels(1);
        recording.setRate(44100);
        // With a display name in the session, the recording gets that author and license type 2;
        // otherwise license type 0.
        if (AppSession.getInstance().displayName != null)
        {
            recording.setAuthor(AppSession.getInstance().displayName);
            recording.setLicenseType(2);
        }
        else
        {
            recording.setLicenseType(0);
        }
        recording.setCopyrightProtected(false);
        recording.setOrganization("studio.example");
        recording.setOrigin(1);
        recording.setNumSamples(activity.recordedSample.getCachedOriginalPCMData().length);
        recording.setTitle(name);
        // This prefix is what context option 7 checks before offering to delete the recording
        // along with the entry.
        recording.setSourceFileName("VRCSIS~" + name);
        recording.setSamplesProtected(false);

        UnitOfWork uow = new UnitOfWork(activity.appStatus);
        uow.addLink(new RelationLink(activity.recordedSample, recording, "R_sample_recording"));
        uow.markChanged(activity.recordedSample);
        uow.markChanged(recording);
        uow.save();
        AppSession.getInstance().addSample(activity.recordedSample);

        // A unique id shows the save succeeded. Only then are the PCM data written and cached, and
        // the entry built; otherwise nothing is added.
        if (activity.recordedSample.getUniqueId() != null)
        {
            activity.recordedSample.savePcmData();
            activity.recordedSample.loadPcmCache();
            SampleInSlot sampleInSlot = new SampleInSlot();
            sampleInSlot.setSample(activity.recordedSample);
            sampleInSlot.setVolume(1f);
            sampleInSlot.setSlot(activity.slot);
            if ("".equals(activity.slot.getName()) || activity.slot.getName() == null)
            {
                activity.slot.setName(name);
            }
            // Because the sample is type 2 and its default bars equal the slot's length, a 0.5-bar
            // slot as the first entry yields loop 1, play 1 and a slot raised to 1 bar.
            if (activity.samplesInSlot.size() > 0)
            {
                sampleInSlot.setPlayBars(activity.slot.getBars());
                sampleInSlot.setQuantizeLoopBars(16);
                sampleInSlot.setQuantizePlayBars(16);
            }
            activity.samplesInSlot.add(sampleInSlot);
            sampleInSlot.setListPos(activity.samplesInSlot.size() - 1);
            sampleInSlot.setBalance(0f);
            sampleInSlot.setLoopBars(Math.max(sampleInSlot.getSample().getDefaultBars(), 1f));
            if (activity.samplesInSlot.size() == 1)
            {
                sampleInSlot.setPlayBars(Math.max(sampleInSlot.getSample().getDefaultBars(), 1f));
                if (sampleInSlot.getPlayBars() == 0f)
                    sampleInSlot.setPlayBars(1f);
                activity.slot.setBars(sampleInSlot.getPlayBars());
                if (activity.slot.getBars() < 1f)
                {
                    sampleInSlot.setQuantizeLoopBars(16);
                    sampleInSlot.setQuantizePlayBars(16);
                }
            }
            else if (sampleInSlot.getLoopBars() > sampleInSlot.getPlayBars())
            {
                sampleInSlot.setPlayBars(sampleInSlot.getLoopBars());
            }

            // A play length beyond the slot grows the slot, since this sample was given type 2
            // above.
            if (sampleInSlot.getPlayBars() > activity.slot.getBars())
            {
                if (activity.recordedSample.getType() == 2)
                    activity.slot.setBars(sampleInSlot.getPlayBars());
                else
                    sampleInSlot.setPlayBars(activity.slot.getBars());
            }
            if (sampleInSlot.getLoopBars() > sampleInSlot.getPlayBars())
                sampleInSlot.setLoopBars(sampleInSlot.getPlayBars());
            if (sampleInSlot.getPlayBars() == 0f)
                sampleInSlot.setPlayBars(activity.slot.getBars());
            if (sampleInSlot.getLoopBars() == 0f)
                sampleInSlot.setLoopBars(sampleInSlot.getPlayBars());

            sampleInSlot.setStartBar(0f);
            activity.saveSampleInSlot(sampleInSlot);
            activity.refreshSampleList();
            activity.micButton.setEnabled(true);
            // After the first entry is added, the play button shows play, and refreshState fits
            // the slider to the possibly changed slot length.
            if (activity.samplesInSlot.size() == 1)
                activity.playSlotButton.setImageResource(R.drawable.button_play_big);
            activity.refreshState();
        }
    }
}
