/*
 * Edits the notes of one pattern on top of the shared playback engine, and imports and exports
 * them as MIDI files. onCreate takes the pattern from the AppSession singleton, reloading it from
 * appStatus when it is saved and not opened from an existing slot sample. The first onResume wraps
 * the pattern in mainSlot and mainSampleInSlot, adds a one-note preview slot and a slot holding
 * the other samples of the original slot, and gathers these with the session's fxList slots into
 * slotList. onPlayClicked queues slotList on the engine, whose onPlay and onTick callbacks move
 * currentBar, the beat buttons, the timer text and the panel. Child activities started with
 * request codes 1, 2, 12 and 14 hand back results through AppSession fields; after an import,
 * onActivityResult clears mainSampleInSlot so the next onResume rebuilds the slots.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.b;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.PlaybackUpdateListener;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.TransportClock;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Abstract base for the concrete pattern editors: a subclass supplies the layout id, patternPanel,
 * the beat buttons and refreshPattern, none of which is assigned here, while this class answers
 * its own bars, BPM and transpose sliders, the shuffle seek bar, MediaPlayer completion of a MIDI
 * track preview and the engine's play and tick callbacks. Pattern type 2 gets the transpose
 * slider, a 16-bar limit and the text timer; every other type gets an 8-bar limit, the eight beat
 * buttons and the percussive bank checks in clear, copy and paste.
 */
public abstract class PatternEditActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, SliderListener, PlaybackCallback,
        PlaybackUpdateListener {

    /**
     * One-based bar the editor is on; clear, copy and paste work on notes whose start bar lies in
     * [currentBar - 1, currentBar), and onPlayClicked skips currentBar - 1 bars when following.
     */
    protected float currentBar = 1.0f;
    /**
     * Bar saved when following is switched off; stopping playback on a MelodicPatternPanel with
     * following off brings the editor back to it.
     */
    protected float followBar = 1.0f;
    /**
     * BPM passed in the "bpm" extra, 0 when absent; changePartBpm overwrites it, and the import
     * branch of onActivityResult compares the part BPM with it.
     */
    protected double bpm;
    /**
     * Engine position, in bars, where the current pass through the looped pattern began; onPlay
     * adds mainSlot's bar count each time the position passes the end, so bar numbers restart at 1
     * on every pass.
     */
    protected float partStart;
    /**
     * Only ever set to 0 in this class; onPlay adds it to the bar number, so the count is not
     * shifted.
     */
    protected float barOffset;
    /**
     * Set by assignMultiSample, which starts its own load thread, so that onResume does not start
     * a second load; onResume clears it at its end, so it affects one resume only.
     */
    protected boolean reloadPending;
    /**
     * Raised while the transpose slider moves to a new octave; onSliderReleased consumes it and
     * does the costly sample reload once per drag instead of on every step.
     */
    protected boolean transposeChanged;
    /**
     * Notes captured by onCopy; these are the pattern's own note objects, and onPaste builds new
     * notes from them rather than inserting these.
     */
    protected List copiedNotes = new ArrayList();
    protected List pendingNotes = new ArrayList();
    protected List extraList = new ArrayList();
    /**
     * Start of the copied bar (currentBar - 1 at copy time); onPaste shifts the copies by the
     * distance from this start to the target bar.
     */
    protected float copiedBarStart;
    /**
     * The edited pattern: the AppSession pattern, or a fresh load of it from appStatus for a saved
     * pattern opened without a slot sample; the import branches of onActivityResult write it back
     * to the session.
     */
    protected Pattern pattern;
    /**
     * Quarter-bar pattern whose only note is the one auditionNote plays; it shares the default
     * multisample with pattern.
     */
    protected Pattern previewPattern;
    /**
     * Looped slot that plays pattern through mainSampleInSlot; its bar count follows the bars
     * slider.
     */
    protected Slot mainSlot;

    /**
     * Looped slot named "pseudoReal" that takes the original slot's settings and, unless that slot
     * is stacked, its other samples, so they sound together with the edited pattern; null when
     * there is no original slot.
     */
    protected Slot pseudoRealSlot;
    /**
     * Unlooped quarter-bar slot holding previewSampleInSlot; auditionNote queues it on its own.
     */
    protected Slot previewSlot;
    /**
     * Slots queued on each play: the session's fxList slots other than the edited one, then
     * mainSlot and pseudoRealSlot; applySolo mutes and unmutes the samples of all of them.
     */
    protected List slotList;
    protected SampleInSlot mainSampleInSlot;
    protected SampleInSlot previewSampleInSlot;
    protected SampleInSlot originalSampleInSlot;

    protected Slot originalSlot;
    protected float originalBars;
    /**
     * Value of the "SelectionMode" extra. Mode 1 with a saved pattern makes back press return
     * results to the caller, and mode 1 or withMultiSample lets save run without a name and clears
     * the template flag.
     */
    protected int selectionMode;
    /**
     * True when the pattern is edited inside an existing slot sample; octave, attack and pitch
     * then come from originalSampleInSlot, and stopPlayback hands that sample back to the pattern.
     */
    protected boolean withMultiSample;
    /**
     * Percussive bank that was active when onCopy ran; onPaste refuses to paste into a different
     * bank. onClear uses a local of the same name for the current bank instead.
     */
    protected int bank;
    protected InputMethodManager inputMethodManager;
    /**
     * Octave transpose handed back in the "transposeOctaves" extra on back press; set in onCreate
     * and read from the slider again on save.
     */
    protected int transposeOctaves;
    protected SeekBar shuffleSeekBar;
    protected TextView shuffleLabel;
    protected EditText patternNameEdit;
    protected Button defaultMultiButton;
    protected Button quantizeButton;
    protected Button velocityPpButton;
    protected Button velocityPButton;
    protected Button velocityMfButton;
    protected Button velocityFButton;
    protected Button velocityFfButton;
    protected boolean accented;
    protected ImageButton playPcmButton;
    protected Button soloButton;
    protected Button accentedButton;
    protected Button fxButton;
    protected Button followButton;
    protected Button saveButton;
    protected Button saveAsTemplateButton;
    protected Button saveCopyButton;
    protected Button shuffleButton;

    protected View editRow;
    protected TextView barsText;
    protected InfiniteSlider barsSlider;
    protected TextView bpmText;
    protected InfiniteSlider bpmSlider;
    protected TextView transposeText;
    protected InfiniteSlider transposeSlider;
    protected PatternSurfaceView patternPanel;
    protected TextView timerText;
    protected Button beatButton1;
    protected Button beatButton2;
    protected Button beatButton3;
    protected Button beatButton4;
    protected Button beatButton5;
    protected Button beatButton6;
    protected Button beatButton7;
    protected Button beatButton8;
    protected boolean followPlayhead;

    protected LinearLayout toolbarButtonsLayout;
    protected LinearLayout editsLayout;
    protected ImageButton toolbarButton;
    ProgressDialog progressDialog;
    /**
     * Set after auditionNote starts the preview slot, so the next play click resets the engine
     * first and starts the pattern instead of treating the running preview as playback to stop.
     */
    protected boolean restartOnPlay;
    /**
     * Whether the next play shows the one-time hint to switch to solo; true only for type 2
     * patterns in a session whose fxList holds more than one slot, and cleared by the hint itself
     * or by a solo click.
     */
    protected boolean soloHint;
    /**
     * Shared engine from AppSession.obtainEngine, fetched again on each play, pause and audition;
     * stopPlayback also drops it from the session.
     */
    protected SlotQueue audioPlayer;
    /**
     * Base name of the last MIDI file offered for track selection; exportTrackFile prefixes the
     * temporary per-track files with it.
     */
    protected String midiTrackName;
    /**
     * Plays single-track preview files in the track dialog; a new one is made on every onResume,
     * and onPause releases it only when the engine's transport is stopped.
     */
    MediaPlayer trackPlayer;
    private ImageButton currentTrackButton;
    /**
     * Maps each play button of the track dialog to its track index 0 to 32; onPlayTrack looks the
     * pressed button up here.
     */
    protected Map buttonTrackMap;
    RadioGroup trackGroup;
    /**
     * Last file parsed by loadMidiFile; exportTrackFile reads its tracks, so a track preview needs
     * loadMidiFile to have run first.
     */
    protected com.b.a.a_2 midiFile;
    private AdView adView;
    private LinearLayout bannerLayout;
    /**
     * Static, so it outlives one activity instance; onPlayClicked and stopPlayback call
     * clearTarget on the previous handler before dropping it.
     */
    protected static PlaybackHandler playbackListener;
    protected Handler uiHandler;

    /**
     * followPlayhead starts true to match the follow button, which onCreate shows as selected.
     */
    public PatternEditActivity() {
        followPlayhead = true;
        restartOnPlay = false;
        soloHint = false;
        buttonTrackMap = new HashMap();
        uiHandler = new EditorMessageHandler(this);
    }

    /**
     * Reaches BaseActivity's back handling directly, skipping the unsaved-changes check done by
     * this class's onBackPressed.
     */
    void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the intent extras, resolves the pattern and its original slot, builds the preview slot
     * and pattern, binds the views and sets their first values; the playback slots themselves are
     * built later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectionMode = this.getIntent().getIntExtra("SelectionMode", 0);
        bpm = this.getIntent().getDoubleExtra("bpm", 0.0D);
        withMultiSample = this.getIntent().getBooleanExtra("withMultiSample", false);
        boolean premiumUser = UserStatusHelper.isPremium(appStatus);

        inputMethodManager = (InputMethodManager) this.getSystemService("input_method");
        getWindow().setFlags(1024, 1024);
        this.requestWindowFeature(7);
        this.setContentView(getLayoutId());
        this.getWindow().setFeatureInt(7, R.layout.title_layout);

        // A missing session pattern ends the activity at once; the return keeps the rest of
        // onCreate from dereferencing it.
        pattern = AppSession.getInstance().pattern;
        if (pattern == null) {
            finish();
            return;
        }

        // A missing or zero "bpm" extra falls back to 120, so an intent without the extra gives
        // 120.0.
        if (bpm != 0.0D) {
            pattern.setBpm(bpm);
        } else {
            pattern.setBpm(120.0D);
        }

        // Saved pattern: with a slot sample the session object is kept and its slot and bar count
        // are remembered; otherwise the pattern is reloaded by unique id, then its default
        // multisample, sample notes and pattern notes are loaded in that order, since
        // preparePattern does nothing until the default multisample is loaded.
        if (pattern.getId() != null) {

            if (withMultiSample) {

                originalSampleInSlot = pattern.getSampleInSlot();
                if (originalSampleInSlot != null) {
                    originalSlot = originalSampleInSlot.getSlot();
                    originalBars = originalSlot.getBars();
                }
            } else {
                pattern = (Pattern) appStatus.queryFirst(Pattern.class, pattern.getUniqueId());
                pattern.loadDefaultMultiSample(appStatus);
                preparePattern(pattern);
                pattern.loadPatternNotes(appStatus);
            }
        } else {
            // Unsaved pattern: the slot being edited must come from the session, or the activity
            // ends.
            originalSlot = (Slot) AppSession.getInstance().slot;

            if (originalSlot == null) {
                finish();
                return;
            }
            originalBars = originalSlot.getBars();
        }

        // The preview pieces point at each other (slot to sample, sample to slot, sample to
        // pattern and back); the preview sample has id 1, while mainSampleInSlot gets id 0.
        previewSlot = new Slot();
        previewSlot.setBars(0.25F);
        previewSlot.setVolume(1.0F);
        previewSlot.setLooped(false);

        previewSampleInSlot = new SampleInSlot();
        previewSampleInSlot.setId(1);
        previewSampleInSlot.setLoopBars(0.5F);
        previewSampleInSlot.setPlayBars(0.5F);
        previewSampleInSlot.setSlot(previewSlot);

        previewSlot.addSample(previewSampleInSlot);

        previewPattern = new Pattern();
        previewPattern.setBars(0.25F);
        previewPattern.setType(pattern.getType());
        previewPattern.setSampleInSlot(previewSampleInSlot);

        previewSampleInSlot.setPattern(previewPattern);
        patternNameEdit = (EditText) findViewById(R.id.patternname_edit);
        defaultMultiButton = (Button) findViewById(R.id.button_select_default_multi);
        quantizeButton = (Button) findViewById(R.id.button_quantize);
        timerText = (TextView) findViewById(R.id.textTimer);
        velocityPpButton = (Button) findViewById(R.id.button_pp);
        velocityPButton = (Button) findViewById(R.id.button_p);
        velocityMfButton = (Button) findViewById(R.id.button_mf);
        velocityFButton = (Button) findViewById(R.id.button_f);
        velocityFfButton = (Button) findViewById(R.id.button_ff);
        velocityMfButton.setSelected(true);

        playPcmButton = (ImageButton) findViewById(R.id.button_play_pcm);
        soloButton = (Button) findViewById(R.id.button_solo);
        saveButton = (Button) findViewById(R.id.button_save);
        saveAsTemplateButton = (Button) findViewById(R.id.button_save_as_template);
        saveCopyButton = (Button) findViewById(R.id.button_savecopy);
        accentedButton = (Button) findViewById(R.id.button_accented);
        fxButton = (Button) findViewById(R.id.button_fxon);
        fxButton.setSelected(true);
        followButton = (Button) findViewById(R.id.button_follow);
        followButton.setSelected(true);
        bpmText = (TextView) findViewById(R.id.bpm_text);
        editRow = findViewById(R.id.editrow1);

        barsText = (TextView) findViewById(R.id.bars_text);

        barsText.setText(SampleUtils.formatMixedFraction(pattern.getBars(), 4));

        barsSlider = (InfiniteSlider) findViewById(R.id.patternbarsslider);
        bpmSlider = (InfiniteSlider) findViewById(R.id.patternbpmslider);
        transposeSlider = (InfiniteSlider) findViewById(R.id.transposeslider);
        patternNameEdit.setText(pattern.getName() != null ? pattern.getName() : null);

        // Only type 2 patterns bind transposeText; for other types it stays null. With a slot
        // sample, that sample's octave wins and is copied into the pattern so both agree.
        if (pattern.getType() == 2) {
            transposeText = (TextView) findViewById(R.id.transpose_text);
            if (!withMultiSample) {
                transposeSlider.setCurrentValue(pattern.getTransposeOctaves());
                transposeText.setText("" + pattern.getTransposeOctaves());
            } else {
                transposeSlider.setCurrentValue(pattern.getSampleInSlot().getTransposeOctaves());
                pattern.setTransposeOctaves(pattern.getSampleInSlot().getTransposeOctaves());
                transposeText.setText("" + pattern.getSampleInSlot().getTransposeOctaves());
            }
            transposeOctaves = (int) transposeSlider.getCurrentValue();
        }

        if (pattern.getBpm() != 0.0D && !withMultiSample) {
            bpmSlider.setCurrentValue((float) pattern.getBpm());
            bpmText.setText("" + pattern.getBpm());
        }

        // The solo hint is offered only when other slots would play along and the pattern is of
        // type 2.
        if (AppSession.getInstance().fxList != null && AppSession.getInstance().fxList.size() > 1) {
            soloHint = true;
        }

        if (pattern.getType() != 2) {
            soloHint = false;
        }

        editRow.setVisibility(View.GONE);

        toolbarButtonsLayout = (LinearLayout) findViewById(R.id.toolbarbuttons_layout);
        editsLayout = (LinearLayout) findViewById(R.id.edits);
        toolbarButton = (ImageButton) findViewById(R.id.btn_toolbar);
        shuffleButton = (Button) findViewById(R.id.button_shuffle);
        if (pattern.isShuffle()) {
            shuffleButton.setSelected(true);
        }

        bannerLayout = (LinearLayout) findViewById(R.id.layout_banner);

        // No banner layout means no ad; premium users get the banner hidden, others get an ad
        // request.
        if (bannerLayout != null) {
            if (premiumUser) {
                bannerLayout.setVisibility(View.GONE);
            } else {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

    }

    /**
     * adView is null for premium users and when there is no banner layout, so the ad teardown runs
     * only when an ad was requested.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) {

            adView.removeAllViews();
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Starts the panel and sliders that onPause stops, sets labels, button visibility and slider
     * ranges, and when mainSampleInSlot is null (first resume, or after an import) builds the
     * playback slots and loads samples in the background.
     */
    @Override
    public void onResume() {
        super.onResume();

        trackPlayer = new MediaPlayer();
        trackPlayer.setOnCompletionListener(this);

        patternPanel.resume();
        barsSlider.start();
        bpmSlider.start();
        if (pattern.getType() == 2) {
            transposeSlider.start();
        }

        if (pattern.getDefaultMultiSample() != null) {
            defaultMultiButton.setText(pattern.getDefaultMultiSample().getName());
        }

        timerText.setText("1.1.0");
        int quantize = pattern.getQuantize();
        quantizeButton.setText(SampleUtils.quantizeLabel(this, quantize));
        // The template button stays visible only with a slot sample or in selection mode 1 on a
        // saved pattern; the copy button only for a saved pattern without a slot sample outside
        // mode 1. Example: mode 0, saved, no slot sample hides the template button and shows the
        // copy button.
        if (!withMultiSample && (selectionMode != 1 || pattern.getId() == null)) {
            saveAsTemplateButton.setVisibility(View.GONE);
            if (pattern.getId() == null) {
                saveCopyButton.setVisibility(View.GONE);
            }
        } else {
            saveCopyButton.setVisibility(View.GONE);
        }

        // Zero bars shows "1" and sets the slider to 1; counts of 1 or more show as integers, e.g.
        // 2.5 shows "2"; counts below 1 show as decimals, e.g. 0.5 shows "0.5".
        float barCount = pattern.getBars();
        barsSlider.setCurrentValue(pattern.getBars() != 0.0F ? pattern.getBars() : 1.0F);
        if (barCount == 0.0F) {
            barsText.setText("1");
        } else if (barCount >= 1.0F) {
            barsText.setText("" + (int) barCount);
        } else {
            barsText.setText("" + barCount);
        }

        // Bars run 1 to 16 for type 2 and 1 to 8 otherwise, matching the eight beat buttons onPlay
        // lights for non-type-2 patterns; BPM runs 60 to 300 and transpose -3 to 3 octaves.
        barsSlider.setQuantize(1);

        if (pattern.getType() == 2) {
            barsSlider.setMaxValue(16.0F);
        } else {
            barsSlider.setMaxValue(8.0F);
        }

        barsSlider.setMinValue(1.0F);
        bpmSlider.setCurrentValue((float) pattern.getBpm());
        bpmSlider.setQuantize(1);
        bpmSlider.setMinValue(60.0F);
        bpmSlider.setMaxValue(300.0F);
        if (pattern.getType() == 2) {
            transposeSlider.setQuantize(1);
            transposeSlider.setSlidingRange(1.5F);
            transposeSlider.setMinValue(-3.0F);
            transposeSlider.setMaxValue(3.0F);
        }
        barsSlider.setOnInfiniteSliderChangeListener(this);
        bpmSlider.setOnInfiniteSliderChangeListener(this);
        boolean preLoaded = false;

        // The editing sample gets the pattern's default multisample, and loop and play lengths
        // equal to the pattern's bars.
        if (mainSampleInSlot == null) {

            List esl = new ArrayList();
            mainSampleInSlot = new SampleInSlot();
            mainSampleInSlot.setId(0);
            mainSampleInSlot.setPattern(pattern);

            mainSampleInSlot.setMultiSample(pattern.getDefaultMultiSample());
            mainSampleInSlot.setVolume(1.0F);

            if (withMultiSample) {
                mainSampleInSlot.setPitchSemiTones(originalSampleInSlot.getPitchSemiTones());
            }
            esl.add(mainSampleInSlot);
            mainSlot = new Slot();
            mainSlot.setVolume(1.0F);
            mainSlot.setLooped(true);
            mainSlot.setSamplesInSlot(esl);
            mainSampleInSlot.setSlot(mainSlot);
            mainSlot.setBars(pattern.getBars());
            mainSampleInSlot.setLoopBars(pattern.getBars());
            mainSampleInSlot.setPlayBars(pattern.getBars());

            // Mix, automation, EQ, distortion and bit-crusher settings are copied from the
            // original slot sample into the editing sample.
            if (originalSampleInSlot != null) {

                mainSampleInSlot.setVolume(originalSampleInSlot.getVolume());
                mainSampleInSlot.setVolumeAutomated(originalSampleInSlot.isVolumeAutomated());
                mainSampleInSlot.setBalance(originalSampleInSlot.getBalance());
                mainSampleInSlot.setBalanceAutomated(originalSampleInSlot.isBalanceAutomated());
                mainSampleInSlot.setAutomationCurves(originalSampleInSlot.getAutomationCurves());
                mainSampleInSlot.setEqEnabled(originalSampleInSlot.isEqEnabled());
                mainSampleInSlot.setEqHighBandFreq(originalSampleInSlot.getEqHighBandFreq());
                mainSampleInSlot.setEqHighBandVolume(originalSampleInSlot.getEqHighBandVolume());
                mainSampleInSlot.setEqLowBandFreq(originalSampleInSlot.getEqLowBandFreq());
                mainSampleInSlot.setEqLowBandVolume(originalSampleInSlot.getEqLowBandVolume());
                mainSampleInSlot.setDistorterEnabled(originalSampleInSlot.isDistorterEnabled());
                mainSampleInSlot.setDistorterGain(originalSampleInSlot.getDistorterGain());
                mainSampleInSlot.setDistorterMix(originalSampleInSlot.getDistorterMix());

                mainSampleInSlot.setBitCrusherEnabled(originalSampleInSlot.isBitCrusherEnabled());
                mainSampleInSlot.setBitCrusherBits(originalSampleInSlot.getBitCrusherBits());
                mainSampleInSlot.setBitCrusherMix(originalSampleInSlot.getBitCrusherMix());

            }

            // The original slot's volume, sends, balance and chorus and flanger settings go to all
            // three editor slots; only mainSlot and pseudoRealSlot also take its rack.
            if (originalSlot != null) {

                mainSlot.setVolume(originalSlot.getVolume());
                mainSlot.setFxSend(originalSlot.getFxSend());
                mainSlot.setFxChannel(originalSlot.getFxChannel());
                mainSlot.setReverbSend(originalSlot.getReverbSend());

                mainSlot.setBalance(originalSlot.getBalance());
                mainSlot.setRack(originalSlot.getRack());
                mainSlot.setChorusEnabled(originalSlot.isChorusEnabled());
                mainSlot.setFlangerEnabled(originalSlot.isFlangerEnabled());
                mainSlot.setChorusFlangerSend(originalSlot.getChorusFlangerSend());

                previewSlot.setVolume(originalSlot.getVolume());
                previewSlot.setFxSend(originalSlot.getFxSend());
                previewSlot.setFxChannel(originalSlot.getFxChannel());
                previewSlot.setReverbSend(originalSlot.getReverbSend());
                previewSlot.setBalance(originalSlot.getBalance());
                previewSlot.setChorusEnabled(originalSlot.isChorusEnabled());
                previewSlot.setFlangerEnabled(originalSlot.isFlangerEnabled());
                previewSlot.setChorusFlangerSend(originalSlot.getChorusFlangerSend());

                pseudoRealSlot = new Slot();
                pseudoRealSlot.setLooped(true);
                pseudoRealSlot.setName("pseudoReal");
                pseudoRealSlot.setSamplesInSlot(new ArrayList());
                pseudoRealSlot.setBars(originalSlot.getBars());
                pseudoRealSlot.setVolume(originalSlot.getVolume());
                pseudoRealSlot.setFxSend(originalSlot.getFxSend());
                pseudoRealSlot.setFxChannel(originalSlot.getFxChannel());
                pseudoRealSlot.setReverbSend(originalSlot.getReverbSend());
                pseudoRealSlot.setBalance(originalSlot.getBalance());
                pseudoRealSlot.setRack(originalSlot.getRack());
                pseudoRealSlot.setChorusEnabled(originalSlot.isChorusEnabled());
                pseudoRealSlot.setFlangerEnabled(originalSlot.isFlangerEnabled());
                pseudoRealSlot.setChorusFlangerSend(originalSlot.getChorusFlangerSend());
                // Samples are compared by identity: only the entry whose pattern is this very
                // pattern object is left out; for a stacked slot pseudoRealSlot stays empty.
                if (!originalSlot.isStacked()) {
                    for (ListIterator it = originalSlot.getSamplesInSlot().listIterator(); it
                            .hasNext(); ) {
                        SampleInSlot sis = (SampleInSlot) it.next();
                        if (sis.getPattern() != null && sis.getPattern() == pattern) {
                            continue;
                        }

                        pseudoRealSlot.getSamplesInSlot().add(sis);
                    }

                }
            }

            previewSampleInSlot.setMultiSample(pattern.getDefaultMultiSample());
            previewPattern.setDefaultMultiSample(pattern.getDefaultMultiSample());
            // buildSlotList reads mainSlot and pseudoRealSlot, so it runs after both exist.
            buildSlotList();
            preLoaded = false;
        } else {

            preLoaded = true;
        }
        // Fresh slots: solo is applied with the button's current selection, and octave and attack
        // come from the original slot sample or from the pattern, for the main and preview samples
        // alike.
        if (!preLoaded) {
            boolean muteMode = soloButton.isSelected();
            applySolo(muteMode);
            if (pattern.getType() == 2) {

                if (withMultiSample) {
                    mainSampleInSlot.setTransposeOctaves(originalSampleInSlot.getTransposeOctaves());
                    previewSampleInSlot.setTransposeOctaves(originalSampleInSlot.getTransposeOctaves());
                    mainSampleInSlot.setAttackMillis(originalSampleInSlot.getAttackMillis());
                    previewSampleInSlot.setAttackMillis(originalSampleInSlot.getAttackMillis());
                } else {
                    mainSampleInSlot.setTransposeOctaves(pattern.getTransposeOctaves());
                    previewSampleInSlot.setTransposeOctaves(pattern.getTransposeOctaves());
                    mainSampleInSlot.setAttackMillis(pattern.getAttackMillis());
                    previewSampleInSlot.setAttackMillis(pattern.getAttackMillis());
                }
            }
            if (pattern.getType() == 2) {
                transposeSlider.setOnInfiniteSliderChangeListener(this);
            }

            // Skipped when assignMultiSample has already started a load.
            if (!reloadPending) {
                loadInBackground();
            }
        }
        if (adView != null) {
            adView.resume();
        }
        // Cleared on every resume, so a pending flag suppresses one load only.
        reloadPending = false;
    }


    /**
     * Collects every fxList slot except the session slot, which mainSlot and pseudoRealSlot
     * replace, then appends those two. When fxList is null, slotList stays empty, so play queues
     * nothing and applySolo changes nothing.
     */
    private void buildSlotList() {
        slotList = new ArrayList();
        if (AppSession.getInstance().fxList != null) {
            for (Iterator iterator = AppSession.getInstance().fxList.iterator(); iterator.hasNext(); ) {
                Slot s = (Slot) iterator.next();
                if (s != AppSession.getInstance().slot) {
                    slotList.add(s);
                    continue;
                }

                String debugLine = "skipped " + s.getName() + " - good!";
            }

            slotList.add(mainSlot);
            if (pseudoRealSlot != null) {
                slotList.add(pseudoRealSlot);
            }
            return;
        }
    }

    /**
     * Loads the sample notes of the pattern's default multisample and resolves each note's sample;
     * does nothing when no default multisample is set.
     */
    private void preparePattern(Pattern myPattern) {
        if (myPattern.getDefaultMultiSample() != null) {

            myPattern.getDefaultMultiSample().loadSampleNotes(appStatus);
            for (Iterator it = myPattern.getDefaultMultiSample().getSampleNotes().iterator(); it
                    .hasNext(); ) {
                SampleNote sn = (SampleNote) it.next();
                sn.resolveSample(appStatus);
            }

            return;
        }
    }

    /**
     * Keeps the button's selection, the panel's accent mode and the accented field in step.
     */
    public void onAccentedClicked(View view) {
        if (accentedButton.isSelected()) {
            accentedButton.setSelected(false);
            patternPanel.setAccented(false);
            accented = false;
        } else {
            accentedButton.setSelected(true);
            patternPanel.setAccented(true);
            accented = true;
        }
    }

    /**
     * Saves a template copy under the typed name but puts the old name back on the edited pattern,
     * so only the copy carries the new name. An empty name marks the field; a missing default
     * multisample shows a dialog and stops.
     */
    public void onSaveCopyClicked(View v) {

        String patternName = patternNameEdit.getText().toString();
        boolean exit = false;
        if ("".equals(patternName)) {
            exit = true;
            patternNameEdit.setError(getResources().getString(R.string.name_is_null));
        }
        if (!exit) {
            String oldName = pattern.getName();
            if (pattern.getDefaultMultiSample() == null) {
                new ConfirmDialogBuilder(this, dialogTheme).setTitle(SampleUtils.abbreviateMiddle(pattern.getName(), 25)).setMessage(getResources().getString(R.string.selectDefaultMultiFirst))
                        .setPositiveButton(getResources().getString(R.string.ok), new EditorCloseListener(this)).show();
                return;
            }
            pattern.setName(patternName);
            writeTemplate(pattern);

            pattern.setName(oldName);

            new ConfirmDialogBuilder(this, dialogTheme).setTitle(SampleUtils.abbreviateMiddle(patternName, 25)).setMessage(getResources().getString(R.string.pattern_template_saved))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogDismissListener(this)).show();
        }
    }

    /**
     * Unlike the copy, this renames the edited pattern itself. Type 3 saves at once; other types
     * show an export choice whose OK handler decides what follows.
     */
    public void onSaveTemplateClicked(View v) {
        String patternName = patternNameEdit.getText().toString();
        boolean exit = false;
        if ("".equals(patternName)) {
            exit = true;
            patternNameEdit.setError(getResources().getString(R.string.name_is_null));
        }
        if (!exit) {
            if (pattern.getDefaultMultiSample() == null) {
                new ConfirmDialogBuilder(this, dialogTheme).setTitle(SampleUtils.abbreviateMiddle(pattern.getName(), 25)).setMessage(getResources().getString(R.string.selectDefaultMultiFirst))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogCancelListener(this)).show();
            } else {
                pattern.setName(patternName);

                if (pattern.getType() == 3) {
                    saveTemplate();
                } else {
                    LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");

                    View dialogView = layoutInflater.inflate(R.layout.pattern_io_dialog, null);
                    RadioButton radio_option1 = (RadioButton) dialogView.findViewById(R.id.option1);
                    RadioButton radio_option2 = (RadioButton) dialogView.findViewById(R.id.option2);

                    // Non-premium users can pick only the second option; the first is disabled.
                    if (!UserStatusHelper.isPremium(appStatus)) {
                        radio_option2.setChecked(true);
                        radio_option1.setEnabled(false);
                    } else {
                        radio_option1.setChecked(true);
                    }
                    AlertDialog dialog = (new AlertDialog.Builder(this, popupTheme))
                            .setTitle(getResources().getString(R.string.pattern_export_title))
                            .setView(dialogView)
                            .setPositiveButton(getResources().getString(R.string.ok), new RadioPlayListener(this, radio_option2, radio_option1))
                            .setNegativeButton(getResources().getString(R.string.cancel), null).show();
                }
            }
        }
    }

    /**
     * Writes a template copy, clears the solo flag and then saves the pattern itself in the
     * background, so both the copy and the pattern are stored.
     */
    final void saveTemplate() {
        writeTemplate(pattern);
        resetPatternFlag();
        saveInBackground();
        ConfirmDialogBuilder cfd = new ConfirmDialogBuilder(this, dialogTheme);
        cfd.setTitle(SampleUtils.abbreviateMiddle(pattern.getName(), 25)).setMessage(getResources().getString(R.string.pattern_template_saved))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogCloseListener(this)).show();
    }

    /**
     * Writes the pattern as "<name>_<id>.mid" under the export directory, replacing an existing
     * file of that name; any exception ends in a toast.
     */
    void exportPatternToMidi() {
        try {
            File savedDir = new File((new StringBuilder(String.valueOf(SampleUtils.getExportDir().getPath()))).append("/uFXloops/midi/savedfiles").toString());
            // Proceeds only if the directory exists or could be made; otherwise control falls
            // through to the toast below.
            if (savedDir.exists() || savedDir.mkdirs()) {
                String fileName = (new StringBuilder(String.valueOf(""))).append(pattern.getName()).append("_")
                        .append(pattern.getId()).append(".mid").toString();
                File midiOut = new File(savedDir, fileName);
                if (midiOut.exists()) {
                    midiOut.delete();
                }
                com.b.a.b_2 metaTrack = new com.b.a.b_2();
                com.b.a.b_2 noteTrack = new com.b.a.b_2();
                com.b.a.a.a.s ts = new com.b.a.a.a.s();
                ts.a(4, 4, 24, 8);
                com.b.a.a.a.p tempoEvent = new com.b.a.a.a.p();
                tempoEvent.a((float) pattern.getBpm());
                metaTrack.a(ts);
                metaTrack.a(tempoEvent);
                // drum patterns go to MIDI channel 10
                int channel = 0;
                if (pattern.getType() != 2) {
                    channel = 9;
                }
                // For type 2 the key shift is the slider's octaves times 12 plus the slot sample's
                // pitch; the cast truncates before multiplying, e.g. slider 1.7 gives 12, and
                // slider -1 with pitch 2 turns key 60 into 50.
                int transpose = 0;
                if (pattern.getType() == 2) {
                    transpose = (int) transposeSlider.getCurrentValue() * 12;
                    if (pattern.getSampleInSlot() != null) {
                        transpose += pattern.getSampleInSlot().getPitchSemiTones();
                    }
                }
                for (Iterator iterator = pattern.getPatternNotes().iterator(); iterator.hasNext(); ) {
                    PatternNote patternNote = (PatternNote) iterator.next();
                    // Bar values scale by 1920, e.g. start 1.25 gives tick 2400 and length 0.25
                    // gives 480.
                    long tick = (long) (patternNote.getStartBar() * 1920.0F);
                    long duration = (long) (patternNote.getNoteLengthBars() * 1920.0F);
                    int noteKey = patternNote.getNoteKey() + transpose;
                    // Volume scales by 127 and is capped, e.g. 0.7 gives 88, and 1.15 gives 146,
                    // capped to 127.
                    int velocity = (int) (patternNote.getVolume() * 127.0F);
                    if (velocity > 127) {
                        velocity = 127;
                    }
                    // accented drum notes map to their accented drum sounds
                    if (pattern.getType() != 2 && patternNote.isAccented()) {
                        if (noteKey == 38) {
                            noteKey = 40;
                        } else if (noteKey == 47) {
                            noteKey = 48;
                        } else if (noteKey == 51) {
                            noteKey = 59;
                        } else if (noteKey == 41) {
                            noteKey = 45;
                        }
                    }
                    // Keys pushed out of 1 to 127 by the shift are dropped, e.g. key 5 shifted by
                    // -10 gives -5; key 0 is dropped as well.
                    if (noteKey > 0 && noteKey < 128) {
                        noteTrack.a(channel, noteKey, velocity, tick, duration);
                    }
                }
                ArrayList list = new ArrayList();
                list.add(metaTrack);
                list.add(noteTrack);
                new com.b.a.a_2(480, list).a(midiOut);
                Toast.makeText(this, (new StringBuilder(String.valueOf(midiOut.getPath()))).append(" written.").toString(),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, "Problems writing file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Problems writing file", Toast.LENGTH_LONG).show();
        }
    }

    public void onSaveClicked(View v) {
        save();
    }

    /**
     * Returns true only when the background save was started. A name is required unless a slot
     * sample or selection mode 1 is in use; the template flag is set only in the standalone case,
     * and is set before the name check stops anything.
     */
    public final boolean save() {
        boolean exit = false;
        String patternName = null;

        patternName = patternNameEdit.getText().toString();
        if ("".equals(patternName) && !withMultiSample && selectionMode != 1) {
            exit = true;
            patternNameEdit.setError(getResources().getString(R.string.name_is_null));
        }
        if (withMultiSample || selectionMode == 1) {
            pattern.setTemplate(false);
        } else {
            pattern.setTemplate(true);
        }
        if (!exit) {
            if (pattern.getDefaultMultiSample() == null) {
                ConfirmDialogBuilder cfd = new ConfirmDialogBuilder(this, dialogTheme);
                AppSession.getInstance();
                cfd.setTitle("uFXloops").setMessage(getResources().getString(R.string.selectDefaultMultiFirst))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogNoopListener(this)).show();
            } else {
                pattern.setName(patternName);

                resetPatternFlag();
                // The octave is read back from the slider so that back press returns the saved
                // value.
                if (pattern.getType() == 2) {
                    transposeOctaves = (int) transposeSlider.getCurrentValue();
                }
                saveInBackground();
                return true;
            }
        }
        return false;
    }

    /**
     * Stops panel and sliders; a running engine is reset and the view sent back to the start,
     * otherwise the track preview player is released.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();

        patternPanel.pause();
        barsSlider.stop();
        bpmSlider.stop();
        if (pattern.getType() == 2) {
            transposeSlider.stop();
        }
        double bpm = bpmSlider.getCurrentValue();

        audioPlayer = AppSession.getInstance().obtainEngine(bpm);
        if (!audioPlayer.isTransportStopped()) {

            audioPlayer.reset();
            playPcmButton.setImageResource(R.drawable.button_play_big);
            patternPanel.seekTo(0.0D, false);
        } else if (trackPlayer != null) {
            try {
                trackPlayer.release();
            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Toggles playback. Needs a default multisample; a running transport is stopped, while a
     * stopped one is cleared, given a fresh callback handler and every slot of slotList, then
     * started.
     */
    public void onPlayClicked(View v) {
        if (pattern.getDefaultMultiSample() == null) {
            Toast.makeText(this, getResources().getString(R.string.selectInstrumentFirst), Toast.LENGTH_SHORT).show();
            return;
        } else {
            audioPlayer = AppSession.getInstance().obtainEngine(pattern.getBpm());
            // After an audition the transport is running the preview slot; restartOnPlay resets it
            // here so the branch below starts the pattern instead of stopping.
            if (!audioPlayer.isTransportStopped() && restartOnPlay) {
                audioPlayer.reset();
            }
            restartOnPlay = false;
            if (audioPlayer.isTransportStopped()) {
                resetPatternFlag();
                audioPlayer.reset();
                audioPlayer.clearAllSlots();

                // Bars to skip: currentBar 3 gives 2, and anything below 1 gives 0; used only
                // while following.
                int fastForward = (int) currentBar - 1;
                if (fastForward < 0) {
                    fastForward = 0;
                }
                if (followPlayhead) {

                    partStart = 0.0F;
                    barOffset = 0.0F;
                    this.patternPanel.seekTo(fastForward, false);
                } else {

                    partStart = 0.0F;
                    barOffset = 0.0F;
                    patternPanel.seekTo(0.0D, false);
                }

                if (playbackListener != null) {
                    playbackListener.clearTarget();
                }
                playbackListener = new PlaybackHandler(this);
                audioPlayer.setListener(playbackListener);
                audioPlayer.setUpdateListener(this);
                playPcmButton.setImageResource(R.drawable.button_stop_big);
                for (Iterator iterator = slotList.iterator(); iterator.hasNext(); ) {
                    Slot slot = (Slot) iterator.next();

                    audioPlayer.queueSlot(slot);
                }
                if (followPlayhead && fastForward != 0) {

                    audioPlayer.startPlayback(AppSession.getInstance().playbackRate, fxButton.isSelected(), fastForward);
                } else {
                    audioPlayer.startPlayback(AppSession.getInstance().playbackRate, fxButton.isSelected());
                }

                // The solo hint appears at most once, and only while solo is off.
                if (!soloButton.isSelected() && soloHint) {
                    soloHint = false;
                    Toast.makeText(this, getResources().getString(R.string.switchToSolo), Toast.LENGTH_LONG).show();
                    return;
                }

            } else {
                // Stopping: with following off on a MelodicPatternPanel the editor returns to the
                // bar saved when following was switched off.
                audioPlayer.reset();
                playPcmButton.setImageResource(R.drawable.button_play_big);
                patternPanel.seekTo(0.0D, false);
                if (!followButton.isSelected()) {
                    if ((patternPanel instanceof MelodicPatternPanel)) {
                        currentBar = followBar;
                        patternPanel.setBar(currentBar);
                        updateBeatDisplay(0.0D);
                    }
                }
            }
        }
    }

    /**
     * A solo click also retires the solo hint.
     */
    public void onSoloClicked(View v) {
        soloHint = false;
        if (soloButton.isSelected()) {
            soloButton.setSelected(false);
            applySolo(false);
        } else {
            soloButton.setSelected(true);
            applySolo(true);
        }
    }

    /**
     * Opens the multisample chooser with a mode per pattern type (2 to 5, 4 to 4, 1 to 6, others
     * 7); the session multiSample is cleared first so onActivityResult sees only the new pick, and
     * playback stops before leaving.
     */
    public void onSelectMultiClicked(View v) {
        Intent intent = new Intent(this, MultiSampleChooserActivity.class);
        intent.putExtra("landscape", true);
        AppSession.getInstance().multiSample = null;
        if (pattern.getType() == 2) {
            intent.putExtra("SelectionMode", 5);
        } else if (pattern.getType() == 4) {
            intent.putExtra("SelectionMode", 4);
        } else if (pattern.getType() == 1) {
            intent.putExtra("SelectionMode", 6);
        } else {
            intent.putExtra("SelectionMode", 7);
        }
        stopPlayback();
        startActivityForResult(intent, 1);
    }

    /**
     * Result codes -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. Request 1 is the
     * multisample chooser, 12 the MIDI file chooser, 14 the MIDI import and 2 the pattern chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == -1) {
            MultiSample ms = AppSession.getInstance().multiSample;
            if (ms != null) {

                assignMultiSample(ms);
                saveAsTemplateButton.setVisibility(View.GONE);
                patternPanel.touchActive = true;
            }
        } else if (requestCode == 1 && resultCode == 0) {

            // On cancel the current multisample is assigned again, which clears caches and note
            // bindings and reloads samples as for a new pick.
            if (mainSampleInSlot != null) {
                MultiSample ms = mainSampleInSlot.getMultiSample();
                if (ms != null) {
                    assignMultiSample(ms);
                    saveAsTemplateButton.setVisibility(View.GONE);
                    patternPanel.touchActive = true;
                }
            }
        } else if (requestCode == 12 && resultCode == -1) {
            // The chosen file's directory is kept as "midi_dir" so the next chooser opens there,
            // and a preference flag is stored before the file is parsed.
            String path = data.getStringExtra("RESULT_PATH");

            File midiFile = new File(path);
            if (midiFile.exists()) {
                AppSession.getInstance();
                SharedPreferences sp = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);
                sp.edit().putBoolean("PATTERN_UPDATE_DIALOG2", true).commit();

                getPreferences(0).edit().putString("midi_dir", midiFile.getParent()).commit();
                loadMidiFile(midiFile);
            }

        } else if (requestCode == 14 && resultCode == -1) {
            // The imported pattern is copied into this one, octaves on both slot samples and the
            // slider go to 0, the bar resets to 1, and mainSampleInSlot is cleared so the next
            // onResume rebuilds the slots around the updated pattern.
            Pattern importedPattern = AppSession.getInstance().pattern;
            if (importedPattern != null) {
                importedPattern.copyToWithLoad(pattern, appStatus, false);

                if (pattern.getSampleInSlot() != null) {
                    pattern.getSampleInSlot().setTransposeOctaves(0);
                }
                if (mainSampleInSlot != null) {
                    mainSampleInSlot.setTransposeOctaves(0);
                }
                if (pattern.getType() == 2) {
                    transposeSlider.setCurrentValue(0.0F);
                }
                String debugLine = "Pattern copied, BPM = " + pattern.getBpm();

                patternNameEdit.setText(pattern.getName());
                if (mainSampleInSlot != null && mainSampleInSlot.getMultiSample() != null) {

                    pattern.setDefaultMultiSample(mainSampleInSlot.getMultiSample());
                } else {
                    preparePattern(pattern);
                }

                if (transposeSlider != null) {

                    transposeSlider.setCurrentValue(pattern.getTransposeOctaves());
                    transposeText.setText("" + pattern.getTransposeOctaves());
                }
                if (!withMultiSample && pattern.getBpm() != 0.0D) {
                    bpmSlider.setCurrentValue((float) pattern.getBpm());
                    bpmText.setText("" + pattern.getBpm());
                }

                AppSession.getInstance().pattern = pattern;
                mainSampleInSlot = null;
                saveAsTemplateButton.setVisibility(View.GONE);
                currentBar = 1.0F;
                patternPanel.touchActive = true;
                // partBpm comes from the session's exportCount. The dialog is skipped when it
                // equals bpm, or when it is at most 100 and partBpm + partBpm / 6 is at most bpm:
                // with 90, bpm 110 skips (105 is not above 110) while bpm 100 asks. It also needs
                // a session slot with a part.
                int partBpm = AppSession.getInstance().exportCount;
                if (partBpm == bpm || (partBpm <= 100 && partBpm / 6 + partBpm <= bpm)) {
                    return;
                }
                Slot currentSlot = AppSession.getInstance().slot;
                if (currentSlot == null || currentSlot.getPart() == null) {
                    return;
                }
                Part part = (Part) currentSlot.getPart();
                AlertDialog dialog = (new AlertDialog.Builder(this, popupTheme))
                        .setTitle(getResources().getString(R.string.change_part_bpm))
                        .setMessage((new StringBuilder(String.valueOf(getResources().getString(R.string.change_part_bpm_message)))).append(" ").append(partBpm).append(" BPM ?").toString())
                        .setPositiveButton(getResources().getString(R.string.ok), new PartClickListener(this, partBpm, part))
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        } else if (requestCode == 2 && resultCode == -1) {
            // With automation enabled the chosen pattern replaces this one wholesale; otherwise
            // its notes are merged in at the current bar. Both paths clear mainSampleInSlot so the
            // slots are rebuilt.
            if (AppSession.getInstance().isAutomationEnabled) {
                Pattern importedPattern = AppSession.getInstance().pattern;
                if (importedPattern != null) {
                    importedPattern.copyToWithLoad(pattern, appStatus, true);
                    patternNameEdit.setText(pattern.getName());
                    String debugLine = "Pattern copied, BPM = " + pattern.getBpm();
                    if (mainSampleInSlot != null && mainSampleInSlot.getMultiSample() != null) {

                        pattern.setDefaultMultiSample(mainSampleInSlot.getMultiSample());
                    } else {
                        preparePattern(pattern);
                    }

                    if (transposeSlider != null) {

                        transposeSlider.setCurrentValue(pattern.getTransposeOctaves());
                        transposeText.setText("" + pattern.getTransposeOctaves());
                    }
                    if (!withMultiSample && pattern.getBpm() != 0.0D) {
                        bpmSlider.setCurrentValue((float) pattern.getBpm());
                        bpmText.setText("" + pattern.getBpm());
                    }

                    AppSession.getInstance().pattern = pattern;
                    mainSampleInSlot = null;
                    saveAsTemplateButton.setVisibility(View.GONE);
                    currentBar = 1.0F;
                    patternPanel.touchActive = true;
                    return;
                }
            } else {
                Pattern importedPattern = AppSession.getInstance().pattern;
                if (importedPattern != null) {
                    copyNotesFrom(importedPattern);
                    AppSession.getInstance().pattern = pattern;
                    mainSampleInSlot = null;
                    saveAsTemplateButton.setVisibility(View.GONE);
                    patternPanel.touchActive = true;
                }

            }
        }
    }

    /**
     * Type 3 goes to the pattern chooser; a MIDI file still held in the session reopens its track
     * selection; otherwise a choice dialog opens whose OK handler decides.
     */
    public void onLoadPatternClicked(View v) {
        if (pattern.getType() == 3) {
            openPatternChooser();
            return;
        } else if (AppSession.getInstance().exportFile != null) {
            openMidiChooser();
            return;
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");
            View dialogView = layoutInflater.inflate(R.layout.pattern_io_dialog, null);
            RadioButton radio_option1 = (RadioButton) dialogView.findViewById(R.id.option1);
            radio_option1.setChecked(true);
            RadioButton radio_option2 = (RadioButton) dialogView.findViewById(R.id.option2);
            radio_option1.setText(getResources().getString(R.string.pattern_io_midi_nonpremium));

            (new ConfirmDialogBuilder(this, popupTheme)).setTitle(getResources().getString(R.string.pattern_import_title))
                    .setView(dialogView)
                    .setPositiveButton(getResources().getString(R.string.ok), new RadioActionListener(this, radio_option2, radio_option1)).show();
            return;
        }
    }

    /**
     * EmptyPattern tells the chooser whether notes exist; modes map type 2 to 4, 4 to 2, 1 to 3
     * and others to 5. Playback stops before leaving.
     */
    final void openPatternChooser() {
        Intent intent = new Intent(this, PatternChooserActivity.class);
        if (pattern.getPatternNotes().size() > 0) {
            intent.putExtra("EmptyPattern", false);
        } else {
            intent.putExtra("EmptyPattern", true);
        }
        if (pattern.getType() == 2) {
            intent.putExtra("SelectionMode", 4);
        } else if (pattern.getType() == 4) {
            intent.putExtra("SelectionMode", 2);
        } else if (pattern.getType() == 1) {
            intent.putExtra("SelectionMode", 3);
        } else {
            intent.putExtra("SelectionMode", 5);
        }
        stopPlayback();
        startActivityForResult(intent, 2);
    }

    /**
     * A file still held in the session is parsed again directly. Otherwise the temp folder of
     * track previews is emptied except for ".nomedia", and the chooser opens at the remembered
     * "midi_dir" or at the examples folder.
     */
    final void openMidiChooser() {

        if (AppSession.getInstance().exportFile != null) {
            loadMidiFile(AppSession.getInstance().exportFile);
        } else {
            try {

                File uFXloopsDir = new File((new StringBuilder(String.valueOf(SampleUtils.getExportDir().getPath()))).append("/uFXloops/midi/temp").toString());

                if (uFXloopsDir.isDirectory()) {
                    for (File file : uFXloopsDir.listFiles()) {
                        if ((".nomedia").equals(file.getName())) {
                            continue;
                        }
                        file.delete();
                    }

                }
            } catch (Exception e) {

            }
            String midiDir = (new StringBuilder(String.valueOf(SampleUtils.getExportDir().getPath()))).append("/uFXloops/midi/examples").toString();

            SharedPreferences sharedPref = getPreferences(0);
            if (!"".equals(sharedPref.getString("midi_dir", ""))) {
                midiDir = sharedPref.getString("midi_dir", "");
            }
            File uFXloopsDir = new File(midiDir);

            // If the remembered folder cannot be made, the examples folder is tried; if that fails
            // as well, a dialog appears and no chooser opens.
            try {
                if (!uFXloopsDir.exists()) {
                    boolean success = uFXloopsDir.mkdirs();
                    if (!success) {
                        midiDir = (new StringBuilder(String.valueOf(SampleUtils.getExportDir().getPath()))).append("/uFXloops/midi/examples").toString();
                        uFXloopsDir = new File(midiDir);
                        if (!uFXloopsDir.exists()) {
                            success = uFXloopsDir.mkdirs();
                            if (!success) {
                                showMessageDialog("SD Card Problem", "MIDI Directory could not be created.");
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                showMessageDialog("SD Card Problem", "MIDI Directory could not be created.");
                return;
            }

            Intent intent = new Intent(this, FileChooserActivity.class);
            intent.putExtra("START_PATH", midiDir);
            intent.putExtra("SELECTION_MODE", 5);
            intent.putExtra("FORMAT_FILTER", (new String[]{"mid", "midi"}));
            intent.putExtra("landscape", true);

            startActivityForResult(intent, 12);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        String debugLine = "Configuration: " + config.orientation;
    }

    public void onEditMultiClicked(View view) {

    }

    /**
     * Shows three quantize choices; the chosen one is applied by the OK handler.
     */
    public void onQuantizeClicked(View view) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");

        View dialogView = layoutInflater.inflate(R.layout.quantize_dialog, null);
        RadioButton radio_option1 = (RadioButton) dialogView.findViewById(R.id.option1);
        RadioButton radio_option2 = (RadioButton) dialogView.findViewById(R.id.option2);
        RadioButton radio_option3 = (RadioButton) dialogView.findViewById(R.id.option3);
        RadioButton radio_option4 = (RadioButton) dialogView.findViewById(R.id.option4);
        RadioButton radio_option5 = (RadioButton) dialogView.findViewById(R.id.option5);
        RadioButton radio_option6 = (RadioButton) dialogView.findViewById(R.id.option6);
        RadioButton radio_option7 = (RadioButton) dialogView.findViewById(R.id.option7);
        RadioButton radio_option8 = (RadioButton) dialogView.findViewById(R.id.option8);
        radio_option4.setVisibility(View.GONE);
        radio_option5.setVisibility(View.GONE);
        radio_option6.setVisibility(View.GONE);
        radio_option7.setVisibility(View.GONE);
        radio_option8.setVisibility(View.GONE);

        // Example: quantize 24 checks the second option, while 8 falls back to 16 and checks the
        // third.
        int quantize = pattern.getQuantize();
        // only 16, 24 and 32 are offered; anything else falls back to 16
        switch (quantize != 16 && quantize != 24 && quantize != 32 ? 16 : quantize) {

            case 16:
                radio_option3.setChecked(true);
                break;
            case 24:
                radio_option2.setChecked(true);
                break;
            case 32:
                radio_option1.setChecked(true);
                break;
            case 12:
                radio_option4.setChecked(true);
                break;
            case 8:
                radio_option5.setChecked(true);
                break;
            case 6:
                radio_option6.setChecked(true);
                break;
            case 4:
                radio_option7.setChecked(true);
                break;
            case 1:
                radio_option8.setChecked(true);
                break;
            default:
                break;
        }

        AlertDialog dialog = (new AlertDialog.Builder(this, popupTheme))
                .setTitle(getResources().getString(R.string.title_quantize)).setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.ok), new QuantizeChoiceListener(this, radio_option1, radio_option2, radio_option3, radio_option4, radio_option5, radio_option6, radio_option7, radio_option8))
                .setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }

    /**
     * Exactly one velocity button stays selected, and its level goes to the panel: 0.2, 0.45, 0.7,
     * 0.95 or 1.15, with mf (0.7) preselected in onCreate.
     */
    public void onVelocityClicked(View view) {
        velocityPpButton.setSelected(false);
        velocityPButton.setSelected(false);
        velocityMfButton.setSelected(false);
        velocityFButton.setSelected(false);
        velocityFfButton.setSelected(false);

        if (view == velocityPpButton) {
            velocityPpButton.setSelected(true);
            patternPanel.setVelocity(0.2F);
        } else if (view == velocityPButton) {
            velocityPButton.setSelected(true);
            patternPanel.setVelocity(0.45F);
        } else if (view == velocityMfButton) {
            velocityMfButton.setSelected(true);
            patternPanel.setVelocity(0.7F);
        } else if (view == velocityFButton) {
            velocityFButton.setSelected(true);
            patternPanel.setVelocity(0.95F);
        } else if (view == velocityFfButton) {
            velocityFfButton.setSelected(true);
            patternPanel.setVelocity(1.15F);
        }
    }

    /**
     * Handles live slider moves; the transpose reload is deferred to onSliderReleased.
     */
    @Override
    public final void onSliderValueChanged(InfiniteSlider slider, float currentValue, String displayText) {

        // Bars are truncated, e.g. 3.7 gives 3, and applied to the pattern, mainSlot and both
        // lengths of mainSampleInSlot so the loop length follows; values below 1 are ignored.
        if (slider == barsSlider) {
            if (currentValue >= 1.0f) {

                int c = (int) currentValue;
                float b = (float) c;

                pattern.setBars(b);
                mainSlot.setBars(b);
                mainSampleInSlot.setPlayBars(b);
                mainSampleInSlot.setLoopBars(b);

                barsText.setText("" + c);
            }
        } else if (slider == bpmSlider) {

            // The pattern tempo changes only when the panel exists; a running engine takes the new
            // tempo at once.
            bpmText.setText("" + currentValue);
            if (patternPanel != null) {

                patternPanel.setBpm(currentValue);
                pattern.setBpm(currentValue);
            }
            if (audioPlayer != null && !audioPlayer.isTransportStopped()) {

                audioPlayer.setBpm(currentValue);
            }
        } else if (pattern.getType() == 2 && slider == transposeSlider) {

            // Acts only when the whole-octave value changes, so moves within one octave do
            // nothing; it then calls the subclass's refreshPattern.
            int newValue = (int) currentValue;

            if (mainSampleInSlot.getTransposeOctaves() != newValue) {
                transposeText.setText("" + newValue);

                mainSampleInSlot.setTransposeOctaves(newValue);
                pattern.setTransposeOctaves(newValue);
                transposeChanged = true;
                refreshPattern();
            }
        }
    }

    /**
     * Engine progress callback; q is measured in bars, since it is compared with partStart plus
     * mainSlot's bar count.
     */
    @Override
    public final void onPlay(double q, StepSequence step) {

        // Loop wrap with a 0.001 tolerance: bars 2, partStart 0 and q 2.0005 move partStart to 2
        // and clear the solo flag.
        if (0.001d + q > (double) (partStart + mainSlot.getBars())) {

            partStart += mainSlot.getBars();

            resetPatternFlag();
        }

        // With barOffset 0 this is (int)(q - partStart) + 1, e.g. q 3.4 with partStart 2 gives bar
        // 2.
        int numBar = (int) ((double) barOffset - ((double) partStart - q)) + 1;
        if (!audioPlayer.isTransportStopped() && numBar != 0) {
            // Non-type-2 patterns light one of eight beat buttons per bar; a bar number above 8
            // lights none.
            if (pattern.getType() != 2) {
                if (numBar != currentBar && q != (double) partStart) {
                    currentBar = (float) numBar;

                    beatButton1.setSelected(false);
                    beatButton2.setSelected(false);
                    beatButton3.setSelected(false);
                    beatButton4.setSelected(false);
                    beatButton5.setSelected(false);
                    beatButton6.setSelected(false);
                    beatButton7.setSelected(false);
                    beatButton8.setSelected(false);

                    switch (numBar) {

                        case 1:
                            beatButton1.setSelected(true);
                            break;
                        case 2:
                            beatButton2.setSelected(true);
                            break;
                        case 3:
                            beatButton3.setSelected(true);
                            break;
                        case 4:
                            beatButton4.setSelected(true);
                            break;
                        case 5:
                            beatButton5.setSelected(true);
                            break;
                        case 6:
                            beatButton6.setSelected(true);
                            break;
                        case 7:
                            beatButton7.setSelected(true);
                            break;
                        case 8:
                            beatButton8.setSelected(true);
                            break;
                    }
                }
            } else {

                // Type 2 patterns show bar, beat and step in the timer text instead.
                if (numBar != currentBar && q != (double) partStart) {
                    currentBar = numBar;
                }
                updateBeatDisplay(q);
            }
            if (followButton.isSelected()) {

                patternPanel.setBar(currentBar);
            }
            // The fractional bar, e.g. about 0.4 for q 3.4, places the panel's cursor; the real
            // beat adds the bar number to it.
            double bv = q - (double) ((int) q);
            patternPanel.seekTo(bv, true);
            patternPanel.setRealCurrentBeat(bv + (double) currentBar);
        }
    }

    /**
     * Turns a position in bars into "bar.beat.step". With beatsPerBar 4 and stepsPerBeat 4, a
     * fraction of 0.6 gives beat (int)2.4 + 1 = 3, a rest of 0.1 within that beat, step (int)1.6 +
     * 1 = 2, so the text reads "bar.3.2".
     */
    protected final void updateBeatDisplay(double q1) {
        int numBar = (int) currentBar;
        double bvTmp = q1 - (double) ((int) q1);
        // stepsPerBeat cancels out, leaving the fraction times beatsPerBar.
        double beatDouble = bvTmp * (double) TransportClock.getInstance().stepsPerBeat
                * (double) TransportClock.getInstance().beatsPerBar / (double) TransportClock.getInstance().stepsPerBeat;
        int numBeat = (int) beatDouble + 1;
        // The start of the current beat is subtracted, and the rest is scaled by stepsPerBeat
        // times beatsPerBar to count steps within the beat.
        double stepDouble = bvTmp - (double) (numBeat - 1) * (1.0D / (double) TransportClock.getInstance().beatsPerBar);

        stepDouble = stepDouble * (double) TransportClock.getInstance().stepsPerBeat * (double) TransportClock.getInstance().beatsPerBar;
        int numStep = (int) stepDouble + 1;
        StringBuffer text = new StringBuffer(12);
        text.append(numBar).append(".").append(numBeat).append(".").append(numStep);
        timerText.setText(text);
    }

    /**
     * End-of-playback callback: resets the engine and play icon, shows "currentBar.1.1", and
     * without following returns the panel and pass counters to the start before the subclass hook
     * runs.
     */
    @Override
    public final void onTick() {
        restartOnPlay = false;

        if (audioPlayer != null) {
            audioPlayer.reset();
        }

        playPcmButton.setImageResource(R.drawable.button_play_big);
        updateBeatDisplay(currentBar + 1.0F);
        if (!followPlayhead) {

            patternPanel.seekTo(0.0D, false);
            partStart = 0.0F;
            barOffset = 0.0F;
        }

        onPlaybackStopped();
    }

    protected abstract int getLayoutId();

    protected abstract void resetPanel();

    /**
     * Called at the end of onTick, once playback has ended on its own.
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Called before leaving the editor for a chooser. Order matters at the end: applySolo points
     * the pattern at mainSampleInSlot, so the original slot sample is restored after it.
     */
    public final void stopPlayback() {

        if (audioPlayer != null) {

            audioPlayer.reset();
            // The engine is shared: it is dropped from the session too, so the next
            // obtainEngine builds a new one instead of returning null.
            AppSession.getInstance().stopEngine();

            audioPlayer = null;

        }

        if (playbackListener != null) {
            playbackListener.clearTarget();
            playbackListener = null;
        }
        playPcmButton.setImageResource(R.drawable.button_play_big);
        mainSampleInSlot.refreshCache();
        previewSampleInSlot.refreshCache();
        applySolo(false);

        if (withMultiSample) {
            pattern.setSampleInSlot(originalSampleInSlot);
        }

    }

    /**
     * Finishes a transpose drag once: caches are dropped, each note's sample binding and unique id
     * are cleared so they resolve again for the new octave, and samples reload in the background.
     * Other sliders and unchanged transposes return at once.
     */
    @Override
    public final void onSliderReleased(InfiniteSlider slider) {

        if (pattern.getType() != 2 || slider != transposeSlider || !transposeChanged) {
            return;
        }

        transposeChanged = false;
        mainSampleInSlot.refreshCache();
        previewSampleInSlot.refreshCache();
        for (Iterator iterator = pattern.getPatternNotes().iterator(); iterator.hasNext(); ) {
            PatternNote patternNote = (PatternNote) iterator.next();
            patternNote.sampleNote = null;
            patternNote.uniqueId = null;
        }
        System.gc();
        loadInBackground();
        return;
    }

    @Override
    public final void onUpdate(float bar, boolean flag, boolean flag1) {

    }

    /**
     * Shows a progress dialog unless the activity is finishing; errors from showing it are ignored
     * so the load thread still starts.
     */
    private void loadInBackground() {
        try {
            if (!this.isFinishing()) {
                progressDialog = ProgressDialog.show(this, this.getString(R.string.app_name), getResources().getString(R.string.loading_please_wait), true);
            }
        } catch (Exception e) {

        }
        (new SlotSaveThread(this)).start();
    }

    /**
     * Unlike loadInBackground, the dialog is shown without a finishing check.
     */
    private void saveInBackground() {

        progressDialog = ProgressDialog.show(this, this.getString(R.string.app_name), getResources().getString(R.string.saving_please_wait), true);

        (new PatternSaveThread(this)).start();
    }

    /**
     * Saves a fresh template copy of p through one UnitOfWork; p itself is not marked as a
     * template here.
     */
    private void writeTemplate(Pattern p) {
        UnitOfWork uow = new UnitOfWork(appStatus);
        Pattern copy = new Pattern();
        p.copyTo(copy, uow);
        copy.setTemplate(true);
        uow.save();
    }

    /**
     * Switches the pattern, main sample and preview to multisample ms; does nothing before the
     * first onResume. Every note's sample binding and playback indexes are reset so they resolve
     * against ms, and reloadPending keeps onResume from loading a second time.
     */
    private void assignMultiSample(MultiSample ms) {

        if (mainSampleInSlot != null) {

            reloadPending = true;

            if (originalSampleInSlot != null) {
                SampleCache.INSTANCE.clearSlotData(originalSampleInSlot);
            }
            mainSampleInSlot.refreshCache();
            mainSampleInSlot.setMultiSample(ms);
            pattern.setDefaultMultiSample(ms);
            previewSampleInSlot.refreshCache();
            previewSampleInSlot.setMultiSample(ms);
            previewPattern.setDefaultMultiSample(ms);
            for (Iterator iterator = pattern.getPatternNotes().iterator(); iterator.hasNext(); ) {
                PatternNote patternNote = (PatternNote) iterator.next();
                patternNote.sampleNote = null;
                patternNote.uniqueId = null;
                patternNote.queueIndex = 0;
                patternNote.repeatCount = 0;
                patternNote.bufferIndex = 0;
                patternNote.sampleIndex = 0;
            }

            System.gc();

            progressDialog = ProgressDialog.show(this, this.getString(R.string.app_name),
                    getResources().getString(R.string.loading_please_wait), true);

            (new SlotStoreThread(this)).start();

            return;
        }
    }

    /**
     * In selection mode 1 for a saved pattern, an untouched editor returns octave and attack to
     * the caller with RESULT_OK; a touched editor in any mode asks first; otherwise playback stops
     * and the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode == 1 && pattern.getId() != null) {
            if (((PatternSurfaceView) patternPanel).touchActive) {
                AlertDialog dialog = (new AlertDialog.Builder(this, popupTheme))
                        .setTitle(getResources().getString(R.string.confirm_cancel_title))
                        .setMessage(getResources().getString(R.string.confirm_cancel_text))
                        .setPositiveButton("OK", new EditorSaveConfirmListener(this))
                        .setNeutralButton(getResources().getString(R.string.save), new EditorExitListener(this))
                        .setNegativeButton(getResources().getString(R.string.cancel), new EditorDismissListener(this)).show();
            } else {
                if (pattern.getType() == 2) {
                    this.getIntent().putExtra("transposeOctaves", transposeOctaves);
                }
                this.getIntent().putExtra("attackMillis", pattern.getAttackMillis());
                stopPlayback();
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        } else if (((PatternSurfaceView) patternPanel).touchActive) {
            AlertDialog dialog = (new AlertDialog.Builder(this, popupTheme)).setTitle(getResources().getString(R.string.confirm_cancel_title))
                    .setMessage(getResources().getString(R.string.confirm_cancel_text))
                    .setPositiveButton("OK", new EditorResetListener(this))
                    .setNeutralButton(getResources().getString(R.string.save), new EditorExitConfirmListener(this))
                    .setNegativeButton(getResources().getString(R.string.cancel), new EditorNoOpListener(this)).show();
        } else {
            stopPlayback();
            super.onBackPressed();
        }
    }

    /**
     * Plays one note of the given key through the preview slot, unless mainSlot is queued or
     * waiting to start. Engine listeners are detached first so the preview does not move the bar
     * display.
     */
    protected final void auditionNote(PatternNote pn) {

        double bpm = bpmSlider.getCurrentValue();

        audioPlayer = AppSession.getInstance().obtainEngine(bpm);
        if (!audioPlayer.isActivelyQueued(mainSlot) && !audioPlayer.isWaitingToStart(mainSlot)) {

            audioPlayer.setUpdateListener(null);
            audioPlayer.setListener(null);

            // The note lasts a quarter bar from the start, matching the preview slot's length, and
            // keeps the original's velocity and accent.
            PatternNote auditionNote = new PatternNote();
            auditionNote.setNoteKey(pn.getNoteKey());
            auditionNote.setNoteLengthBars(0.25F);
            auditionNote.setStartBar(0.0F);
            auditionNote.setVelocity(pn.getVelocity());
            auditionNote.setAccented(pn.isAccented());
            previewPattern.getPatternNotes().clear();
            previewPattern.addNote(auditionNote);
            // The preview sample mirrors the main sample's octave, attack and pitch, then its
            // cache is cleared.
            previewSampleInSlot.setTransposeOctaves(mainSampleInSlot.getTransposeOctaves());
            previewSampleInSlot.setAttackMillis(mainSampleInSlot.getAttackMillis());
            previewSampleInSlot.setPitchSemiTones(mainSampleInSlot.getPitchSemiTones());
            previewSampleInSlot.clearCache();

            audioPlayer.reset();
            audioPlayer.clearAllSlots();
            audioPlayer.queueSlot(previewSlot);
            audioPlayer.startPlayback(AppSession.getInstance().playbackRate, fxButton.isSelected());
            restartOnPlay = true;

        }
    }

    /**
     * Clears the pattern's soloResolved flag; done before saving, before playing and on each loop
     * wrap.
     */
    private void resetPatternFlag() {

        pattern.soloResolved = false;
    }

    /**
     * Toggles between toolbar buttons and edit layout (8 is View.GONE); the panel is redrawn when
     * the edits come back.
     */
    public void onToolbarMenuClicked(View view) {
        if (toolbarButtonsLayout.getVisibility() == 8) {
            toolbarButtonsLayout.setVisibility(View.VISIBLE);
            editsLayout.setVisibility(View.GONE);
            toolbarButton.setBackgroundColor(-1);
            return;
        } else {
            toolbarButtonsLayout.setVisibility(View.GONE);
            toolbarButton.setBackgroundColor(-16777216);
            editsLayout.setVisibility(View.VISIBLE);
            patternPanel.requestRedraw();
            return;
        }
    }

    /**
     * Removes notes starting in the current bar; for non-type-2 patterns only notes whose key is
     * one of the eight drumNotes entries of the current bank, e.g. bank 1 checks entries 8 to 15.
     */
    public void onClear(View view) {

        List toRemove = new ArrayList();
        int bank = 0; // the current bank; the field keeps the copy source bank for onPaste
        if (pattern.getType() != 2) {
            bank = ((PercussivePatternPanel) patternPanel).getBank();
        }
        for (Iterator iterator1 = pattern.getPatternNotes().iterator(); iterator1.hasNext(); ) {
            PatternNote patternNote = (PatternNote) iterator1.next();
            if (patternNote.getStartBar() >= currentBar - 1.0F && patternNote.getStartBar() < currentBar) {
                int noteKey;
                int j;
                int k;
                if (pattern.getType() == 2) {
                    toRemove.add(patternNote);
                } else {
                    noteKey = patternNote.getNoteKey();

                    for (j = k = bank * 8; j < k + 8; j++) {
                        if (MultiSample.drumNotes[j] == noteKey) {
                            toRemove.add(patternNote);
                            break;
                        }

                    }

                }
            }
        }

        PatternNote pn;
        // Removal happens after the scan, in the loop update, since removing from the list while
        // iterating it would make its iterator throw ConcurrentModificationException.
        for (Iterator iterator = toRemove.iterator(); iterator.hasNext(); pattern.getPatternNotes().remove(pn)) {
            pn = (PatternNote) iterator.next();
        }
        patternPanel.onTick();

        Toast.makeText(this, getResources().getString(R.string.barcleared), Toast.LENGTH_SHORT).show();
    }

    /**
     * Selects notes as onClear does but keeps them as the clipboard, with the bar start and bank;
     * an empty selection leaves the previous clipboard in place.
     */
    public void onCopy(View view) {
        List toRemove = new ArrayList();
        int bank2change = 0;
        if (pattern.getType() != 2) {
            bank2change = ((PercussivePatternPanel) patternPanel).getBank();
        }
        for (Iterator iterator1 = pattern.getPatternNotes().iterator(); iterator1.hasNext(); ) {
            PatternNote patternNote = (PatternNote) iterator1.next();
            if (patternNote.getStartBar() >= currentBar - 1.0F && patternNote.getStartBar() < currentBar) {
                int noteKey;
                int j;
                int k;
                if (pattern.getType() == 2) {
                    toRemove.add(patternNote);
                } else {
                    noteKey = patternNote.getNoteKey();

                    for (j = k = bank2change * 8; j < k + 8; j++) {
                        if (MultiSample.drumNotes[j] == noteKey) {
                            toRemove.add(patternNote);
                            break;
                        }

                    }

                }
            }
        }

        if (toRemove.size() > 0) {
            copiedNotes = toRemove;
            copiedBarStart = currentBar - 1.0F;
            bank = bank2change;
            Toast.makeText(this, getResources().getString(R.string.barcopied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.nothingtocopy), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Percussive patterns paste only into the bank they were copied from. Copies move by adjust:
     * copied from bar 2 and pasted at bar 4 gives 2, so a note at 1.25 lands at 3.25.
     */
    public void onPaste(View view) {
        if (pattern.getType() == 2 || bank == ((PercussivePatternPanel) patternPanel).getBank()) {

            float adjust = currentBar - 1.0F - copiedBarStart;
            PatternNote pn1;
            for (Iterator iterator = copiedNotes.iterator(); iterator.hasNext(); ) {
                PatternNote patternNote = (PatternNote) iterator.next();
                pn1 = new PatternNote();
                patternNote.copyValues(pn1);
                pn1.customPlayableData = patternNote.customPlayableData;
                pn1.uniqueId = patternNote.uniqueId;
                pn1.sampleNote = patternNote.sampleNote;
                pn1.setStartBar(pn1.getStartBar() + adjust);
                boolean found = false;
                // A copy is skipped when a note of the same key already starts within 0.001 bar of
                // it, so pasting twice into one bar adds nothing the second time.
                for (Iterator iterator2 = pattern.getPatternNotes().iterator(); iterator2.hasNext(); ) {
                    PatternNote p2 = (PatternNote) iterator2.next();

                    if (p2.getNoteKey() != pn1.getNoteKey()) {
                        continue;
                    }
                    if (Math.abs(p2.getStartBar() - pn1.getStartBar()) < 0.001D) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    pattern.addNote(pn1);
                }

            }

            patternPanel.onTick();
            Toast.makeText(this, getResources().getString(R.string.barpasted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, (new StringBuilder(String.valueOf(getResources().getString(R.string.wrongbank)))).append(((PercussivePatternPanel) patternPanel).getBank()).toString(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Merges the notes of srcPattern into this pattern shifted to the current bar, e.g. currentBar
     * 3 moves a note at 0.5 to 2.5, skipping duplicates as onPaste does; unlike onPaste it does
     * not carry customPlayableData over.
     */
    private void copyNotesFrom(Pattern srcPattern) {

        float offSet = currentBar - 1.0F;
        srcPattern.loadPatternNotes(appStatus);
        PatternNote pn1;
        for (Iterator iterator = srcPattern.getPatternNotes().iterator(); iterator.hasNext(); ) {
            PatternNote patternNote = (PatternNote) iterator.next();

            pn1 = new PatternNote();
            patternNote.copyValues(pn1);

            pn1.uniqueId = patternNote.uniqueId;
            pn1.sampleNote = patternNote.sampleNote;
            pn1.setStartBar(pn1.getStartBar() + offSet);
            boolean found = false;
            for (Iterator iterator2 = pattern.getPatternNotes().iterator(); iterator2.hasNext(); ) {
                PatternNote p2 = (PatternNote) iterator2.next();

                if (p2.getNoteKey() != pn1.getNoteKey()) {
                    continue;
                }
                if (!(Math.abs(p2.getStartBar() - pn1.getStartBar()) < 0.001D)) {
                    continue;
                }
                found = true;
                break;
            }

            if (!found) {
                pattern.addNote(pn1);
            }
        }

    }

    protected final void showNewsDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");
        View dialogView = layoutInflater.inflate(R.layout.patterneditors_update, null);
        new ConfirmDialogBuilder(this, dialogTheme).setTitle("Pattern Editors News").setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.ok), new EditorHideListener(this)).show();
    }

    /**
     * Shows the shuffle settings; the OK handler applies them. The label shows progress plus 50,
     * e.g. progress 10 shows 60%.
     */
    public void onShuffleClicked(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");
        View dialogView = layoutInflater.inflate(R.layout.edit_shuffle_dialog, null);
        CheckBox shuffleCheckbox = (CheckBox) dialogView.findViewById(R.id.shuffle_checkbox);
        shuffleCheckbox.setChecked(pattern.isShuffle());

        shuffleSeekBar = (SeekBar) dialogView.findViewById(R.id.shufflepercent);
        shuffleSeekBar.setOnSeekBarChangeListener(this);
        shuffleSeekBar.setProgress(pattern.getShufflePercent());

        shuffleLabel = (TextView) dialogView.findViewById(R.id.shufflepercent_label);

        shuffleLabel.setText(getResources().getString(R.string.shufflepercent_label) + ": " + (shuffleSeekBar.getProgress() + 50) + "%");

        RadioButton radio8ths = (RadioButton) dialogView.findViewById(R.id.shuffleOption8ths);
        RadioButton radio16ths = (RadioButton) dialogView.findViewById(R.id.shuffleOption16ths);
        if (pattern.isShuffle8ths()) {
            radio8ths.setChecked(true);
        } else {
            radio16ths.setChecked(true);
        }

        (new ConfirmDialogBuilder(this, popupTheme)).setTitle(getResources().getString(R.string.title_edit_shuffle)).setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.ok), new ShuffleSettingsListener(this, shuffleCheckbox, radio8ths))
                .setNegativeButton(getResources().getString(R.string.cancel), new EditorCancelListener(this)).show();

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == shuffleSeekBar) {
            shuffleLabel.setText(getResources().getString(R.string.shufflepercent_label) + ": " + (shuffleSeekBar.getProgress() + 50) + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only user moves update the label here; onStopTrackingTouch updates it again on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == shuffleSeekBar && fromUser) {
            shuffleLabel.setText(getResources().getString(R.string.shufflepercent_label) + ": " + (shuffleSeekBar.getProgress() + 50) + "%");
        }
    }

    /**
     * Called after the transpose octave changes.
     */
    protected abstract void refreshPattern();

    // in solo mode all other samples of the part are muted temporarily
    private void applySolo(boolean muteMode) {
        // Points the pattern at mainSampleInSlot first, then mutes or unmutes every other sample
        // in slotList; mainSampleInSlot itself is never touched.
        pattern.setSampleInSlot(mainSampleInSlot);
        for (Iterator iterator1 = slotList.iterator(); iterator1.hasNext(); ) {
            Slot slot = (Slot) iterator1.next();
            Iterator iterator2 = slot.getSamplesInSlot().iterator();
            while (iterator2.hasNext()) {
                SampleInSlot sis = (SampleInSlot) iterator2.next();
                if (muteMode) {

                    if (sis != mainSampleInSlot) {
                        sis.tempMute();
                    }
                } else {
                    if (sis != mainSampleInSlot) {
                        sis.tempUnmute();
                    }
                }
            }
        }
    }

    /**
     * Flips the FX button and passes its state to the engine's setMuted when an engine exists.
     */
    public void onFXClicked(View view) {
        fxButton.setSelected(!fxButton.isSelected());
        if (audioPlayer != null) {
            audioPlayer.setMuted(fxButton.isSelected());
        }
    }

    /**
     * Remembers the current bar when following is switched off, for the stop branch of
     * onPlayClicked.
     */
    public void onFollowClicked(View view) {
        followButton.setSelected(!followButton.isSelected());
        patternPanel.setNonFollow(!followButton.isSelected());
        if (!followButton.isSelected()) {
            followBar = currentBar;
        }

        if (audioPlayer != null) {
            audioPlayer.setMuted(fxButton.isSelected());
        }
    }

    /**
     * Parses a MIDI file and lists its usable tracks: none gives a message, several open a
     * selection dialog, exactly one goes straight to importTrack. Parse errors give a message and
     * forget the session file.
     */
    private void loadMidiFile(File midiFile1) {

        boolean validTracks;
        try {
            midiFile = new com.b.a.a_2(midiFile1);

            if (midiFile.a() != 0) {
                Map trackNames = new HashMap();
                int singleTrackNo = -1;

                for (int i1 = 0; i1 < midiFile.c().size(); i1++) {
                    com.b.a.b_2 mt = (com.b.a.b_2) midiFile.c().get(i1);
                    // (int)(0.99 + x) rounds up unless the fraction is below 0.01, e.g. 2.3 gives
                    // 3 and 0 gives 0; tracks that come out 0 or less are skipped.
                    int i2 = (int) (0.99f + (float) mt.c() / (float) (midiFile.b() * 4));
                    if (i2 <= 0) {
                        continue;
                    }

                    // a track counts only if it contains at least one note-on event
                    Iterator it = mt.a().iterator();
                    com.b.a.a.a.t trackEvent = null;
                    validTracks = false;
                    do {
                        if (!it.hasNext()) {
                            break;
                        }
                        com.b.a.a.d m = (com.b.a.a.d) it.next();
                        if (m.getClass() == com.b.a.a.a.t.class) {
                            trackEvent = (com.b.a.a.a.t) m;
                        }
                        if (m.getClass() == com.b.a.a.g.class) {
                            validTracks = true;
                            break;
                        }

                    } while (true);
                    // Named tracks use trackEvent's text, others "track N"; singleTrackNo ends as
                    // the last usable index, which is the one imported when only one exists.
                    if (validTracks) {
                        trackNames.put(Integer.valueOf(i1), trackEvent != null ? trackEvent.d() : (new StringBuilder(String.valueOf("track "))).append(i1).toString());

                        singleTrackNo = i1;
                    }
                }

                if (trackNames.size() <= 0) {
                    showMessageDialog("MIDI", "No valid track data found.");
                    AppSession.getInstance().exportFile = null;
                    return;
                }

                // The file stays in the session so onLoadPatternClicked reopens this selection
                // directly.
                if (trackNames.size() > 1) {
                    AppSession.getInstance().exportFile = midiFile1;

                    LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");

                    View dialogView = layoutInflater.inflate(R.layout.midi_track_selection, null);

                    // Play buttons 0 to 32 map to track indexes; buttonArray lets the loop below
                    // find the button for row k.
                    buttonTrackMap.clear();

                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play0), Integer.valueOf(0));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play1), Integer.valueOf(1));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play2), Integer.valueOf(2));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play3), Integer.valueOf(3));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play4), Integer.valueOf(4));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play5), Integer.valueOf(5));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play6), Integer.valueOf(6));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play7), Integer.valueOf(7));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play8), Integer.valueOf(8));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play9), Integer.valueOf(9));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play10), Integer.valueOf(10));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play11), Integer.valueOf(11));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play12), Integer.valueOf(12));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play13), Integer.valueOf(13));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play14), Integer.valueOf(14));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play15), Integer.valueOf(15));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play16), Integer.valueOf(16));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play17), Integer.valueOf(17));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play18), Integer.valueOf(18));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play19), Integer.valueOf(19));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play20), Integer.valueOf(20));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play21), Integer.valueOf(21));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play22), Integer.valueOf(22));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play23), Integer.valueOf(23));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play24), Integer.valueOf(24));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play25), Integer.valueOf(25));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play26), Integer.valueOf(26));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play27), Integer.valueOf(27));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play28), Integer.valueOf(28));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play29), Integer.valueOf(29));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play30), Integer.valueOf(30));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play31), Integer.valueOf(31));
                    buttonTrackMap.put((ImageButton) dialogView.findViewById(R.id.play32), Integer.valueOf(32));

                    ImageButton[] buttonArray = new ImageButton[33];
                    for (Iterator it = buttonTrackMap.keySet().iterator(); it.hasNext(); ) {
                        ImageButton ib = (ImageButton) it.next();
                        Integer trackNo = (Integer) buttonTrackMap.get(ib);
                        buttonArray[trackNo.intValue()] = ib;
                    }

                    trackGroup = (RadioGroup) dialogView.findViewById(R.id.tracksGroup);

                    boolean firstEntry = true;
                    // Rows without a usable track are hidden together with their play button; the
                    // first usable row is checked.
                    for (int k = 0; k < trackGroup.getChildCount(); k++) {
                        RadioButton rb = (RadioButton) trackGroup.getChildAt(k);
                        if (trackNames.get(Integer.valueOf(k)) != null) {

                            rb.setText((String) trackNames.get(Integer.valueOf(k)));
                            if (firstEntry) {
                                rb.setChecked(true);
                                firstEntry = false;
                            }
                        } else {

                            rb.setVisibility(View.GONE);
                            ImageButton bt = buttonArray[k];
                            bt.setVisibility(View.GONE);
                        }
                    }

                    midiTrackName = ProjectExporter.baseNameWithoutExtension(midiFile1.getPath());
                    (new ConfirmDialogBuilder(this, popupTheme)).setTitle((new StringBuilder(String.valueOf(midiTrackName))).append(" - ").append(getResources().getString(R.string.select_midi_track)).toString()).setView(dialogView)
                            .setPositiveButton(getResources().getString(R.string.ok), new SampleSelectListener(this, midiFile1, trackNames))
                            .setNegativeButton(getResources().getString(R.string.cancel), new PlaybackStopListener(this))
                            .setOnKeyListener(new PlaybackBackKeyListener(this)).show();
                    return;
                }

                AppSession.getInstance().exportFile = midiFile1;

                com.b.a.a_2 parsedMidiTrack = midiFile;
                importTrack(midiFile1, parsedMidiTrack, singleTrackNo);
                return;
            } else {

                showMessageDialog("MIDI", "Invalid MIDI File");
                return;
            }
        } catch (Exception e) {

            showMessageDialog("MIDI", "Could not open the midi file.");
            AppSession.getInstance().exportFile = null;
            return;
        }
    }

    /**
     * Hands the parsed file to MidiImportActivity through the session's adPlacement field; the
     * pattern name is the file's base name plus the track, e.g. "groove-2". The result comes back
     * as request 14.
     */
    void importTrack(File midiFile, com.b.a.a_2 parsedMidiTrack, int trackNo) {

        String fileName = ProjectExporter.baseNameWithoutExtension(midiFile.getPath());

        String patternName = (new StringBuilder(String.valueOf(fileName))).append("-").append(trackNo).toString();
        AppSession.getInstance().adPlacement = parsedMidiTrack;
        Intent intent = new Intent(this, MidiImportActivity.class);
        intent.putExtra("importType", pattern.getType());
        intent.putExtra("trackIndex", trackNo);
        intent.putExtra("patternName", patternName);
        startActivityForResult(intent, 14);
    }

    /**
     * Stores the new part tempo, resets the engine to it and updates the editor's tempo, slider
     * and label, then resets the sample cache.
     */
    void changePartBpm(int partBpm, Part part) {
        progressDialog = ProgressDialog.show(this, "uFXloops",
                getResources().getString(R.string.loading));
        part.setBpm(partBpm);
        UnitOfWork uow = new UnitOfWork(appStatus);
        uow.markChanged(part);
        uow.save();
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.setBpm((double) partBpm);
        }
        bpm = partBpm;
        pattern.setBpm(partBpm);
        bpmSlider.setCurrentValue((float) pattern.getBpm());
        bpmText.setText("" + pattern.getBpm());
        SampleCache.INSTANCE.reset();
        progressDialog.dismiss();
    }

    /**
     * Stops any preview; pressing the playing track's button only stops it, while another button
     * exports that track to a temp file, plays it and checks its row. Errors are ignored.
     */
    public void onPlayTrack(View view) {
        try {
            if (trackPlayer.isPlaying()) {
                trackPlayer.stop();
            }
        } catch (Exception e) {

        }
        if (currentTrackButton != null) {
            currentTrackButton.setImageResource(R.drawable.button_play_big);
        }
        if (view == currentTrackButton) {
            currentTrackButton = null;
        } else {

            currentTrackButton = null;
            Integer trackNo = (Integer) buttonTrackMap.get((ImageButton) view);
            if (trackNo != null) {
                File trackFile = exportTrackFile(trackNo.intValue());
                if (trackFile != null) {

                    try {
                        trackPlayer.reset();
                        trackPlayer.setDataSource(trackFile.getPath());
                        trackPlayer.prepare();
                        trackPlayer.start();
                        currentTrackButton = (ImageButton) view;
                        currentTrackButton.setImageResource(R.drawable.button_stop_big);
                        if (trackGroup != null) {
                            RadioButton trackButton = (RadioButton) trackGroup.getChildAt(trackNo.intValue());
                            trackButton.setChecked(true);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Preview finished: the icon goes back to play and no button counts as playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentTrackButton != null) {
            currentTrackButton.setImageResource(R.drawable.button_play_big);
            currentTrackButton = null;
        }
    }

    /**
     * Writes track trackNo of midiFile as "<midiTrackName>-<n>.mid" in the temp folder, with a
     * fresh meta track carrying the file's tempo. An existing file is returned unchanged; errors
     * return null.
     */
    private synchronized File exportTrackFile(int trackNo) {
        com.b.a.b_2 importedTrack = (com.b.a.b_2) midiFile.c().get(trackNo);
        String trackFilePath = (new StringBuilder(String.valueOf(midiTrackName))).append("-").append(trackNo).append(".mid").toString();

        File targetDir = new File((new StringBuilder(String.valueOf(SampleUtils.getExportDir().getPath()))).append("/uFXloops/midi/temp").toString());
        boolean success;
        File trackFile;
        if (!targetDir.exists()) {
            success = targetDir.mkdirs();
            if (!success) {
                return null;
            }

        }

        trackFile = new File(targetDir, trackFilePath);
        if (trackFile.exists()) {
            return trackFile;
        }

        try {
            com.b.a.b_2 metaTrack = new com.b.a.b_2();
            com.b.a.b_2 exportedTrack = new com.b.a.b_2();
            com.b.a.a.a.s ts = new com.b.a.a.a.s();
            ts.a(4, 4, 24, 8);
            com.b.a.a.a.p tempoEvent = new com.b.a.a.a.p();
            tempoEvent.a((float) readTempo(midiFile));
            metaTrack.a(ts);
            metaTrack.a(tempoEvent);

            // shift events so that the first note-on starts at tick 0
            long startTime = 0L;
            for (Iterator it = importedTrack.a().iterator(); it.hasNext(); ) {
                com.b.a.a.d event = (com.b.a.a.d) it.next();
                if (event.getClass() == com.b.a.a.g.class) {
                    startTime = event.e();
                    break;
                }
            }

            // Events that would land before tick 0 after the shift are dropped.
            boolean channelsNotEqual = false;
            Integer channel = null;
            for (Iterator iterator = importedTrack.b().iterator(); iterator.hasNext(); ) {
                com.b.a.a.d npcm = (com.b.a.a.d) iterator.next();
                long cpcm = npcm.e() - startTime;
                if (cpcm >= 0L) {

                    npcm.a(cpcm);
                    exportedTrack.a(npcm);
                    if (npcm instanceof b) {
                        if (channel == null) {
                            channel = ((b) npcm).a();
                        } else if (channel.intValue() != ((b) npcm).a()) {
                            channelsNotEqual = true;

                        }
                    }
                }

            }

            ArrayList list = new ArrayList();
            list.add(metaTrack);
            list.add(exportedTrack);
            com.b.a.a_2 exportedMidiTrack = new com.b.a.a_2(midiFile.b(), list);

            exportedMidiTrack.a(trackFile);
            // When every b event shares one channel, an extra copy named with it is made, e.g.
            // "song-3.mid" to "song-3-9.mid"; with no such events channel stays null and the name
            // ends in "-null.mid".
            if (!channelsNotEqual) {

                String baseTrackName = ProjectExporter.baseNameWithoutExtension(trackFile.getPath());
                File copyOfTrack = new File((new StringBuilder(String.valueOf(trackFile.getParent()))).append("/").append(baseTrackName).append("-").append(channel).append(".mid").toString());
                String debugLine = "copy track midi file " + trackFile.getPath() + " to channel midi " + copyOfTrack.getPath();
                ProjectExporter.copyFile(trackFile, copyOfTrack, true);
            }
            return trackFile;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the value of the first event of class p in track 0, rounded, e.g. 119.6 gives 120,
     * or 0 when there is none.
     */
    private static int readTempo(com.b.a.a_2 parsedMidiTrack) {
        if (parsedMidiTrack.a() > 0) {
            com.b.a.b_2 track = (com.b.a.b_2) parsedMidiTrack.c().get(0);
            for (Iterator iterator = track.a().iterator(); iterator.hasNext(); ) {
                com.b.a.a.d event = (com.b.a.a.d) iterator.next();
                if (event.getClass() == com.b.a.a.a.p.class) {
                    com.b.a.a.a.p p = (com.b.a.a.a.p) event;
                    float tpmFloat = p.a();
                    int tempoBPM = Math.round(tpmFloat);
                    return tempoBPM;
                }

            }

        }
        return 0;
    }
}
