/*
 * Drives the soundboard screen for the project held in the AppSession singleton. It builds the
 * part, variant and slot buttons, wires its buttons, knobs and seek bars to itself, and turns taps
 * into calls on the SlotQueue engine it obtains in onStart. Engine callbacks (onPlay, onUpdate,
 * onTick, onEnd, onIndex, onFinish) flow back to update the bar.beat.tick timer, slot lights,
 * progress panels and part length, and to run the part switch built from partSwitching,
 * barSwitching, switchPending and oldPartDone. Child activities are started with request codes and
 * exchange data through AppSession fields (slot, fxSetting, fxList, partVariant), which
 * onActivityResult and onStart read afterwards. Each edit is persisted through its own short-lived
 * UnitOfWork.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.bo.SlotActionAssoc;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ListenerHandler;
import de.norrelia.ufxloops.core.LoopSettings;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.PlaybackUpdateListener;
import de.norrelia.ufxloops.core.PlayerListener;
import de.norrelia.ufxloops.core.ResultCallback;
import de.norrelia.ufxloops.core.ResultHandler;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.TransportClock;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * The activity is its own click, long-click, seek bar and knob listener, and receives the playback
 * callbacks, so one object holds all soundboard state; the static helpers below give outside
 * helper classes a way to reach its private members and superclass behaviour.
 */
public class SoundBoardActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
    SeekBar.OnSeekBarChangeListener, PlaybackCallback, PlaybackUpdateListener, PlayerListener, ResultCallback, ValueChangeListener {

  /**
   * Set by onPlay right after finishPartSwitch and cleared once the playhead is within 1/16 bar of
   * playheadBar; while it is true, triggerSlot takes the queueAt path even in mode 1, and
   * startVariant's cancel branch also applies.
   */
  boolean switchPending;
  /**
   * Background thread started by switchPart to load or save a part; a second switchPart call
   * during the switch sets the cache cancel flag and joins it.
   */
  private Thread partSwitchThread;
  /**
   * Only read by the switch check in onPlay, where it lets a distance of one quantize step count
   * as far enough.
   */
  boolean queuedMode;
  /**
   * Timer thread; onStart and finishPartSwitch stop and replace it, onPause stops it and sets it
   * to null so that onResume starts a new one.
   */
  private PlaybackTimerThread clockThread;
  /**
   * Obtained in onStart from AppSession with the current part's tempo; it is null before that,
   * which is why setMode, switchPart and the context menu check it.
   */
  SlotQueue engine;
  /**
   * One controller serves as content for both tabs and as their tab change listener.
   */
  private RackTabController slotsTabs;
  private TextView projectNameView, partNameView;
  TextView partBarsView;
  /**
   * Set at the end of onActivityResult and consumed by the next onStart, which then does not
   * restart the selected variant after a child activity returns.
   */
  private boolean skipNextResult;
  private View headerView, headerRow2View, mainButtonRowView, configButtonRow, faderCompound, footerView, mediaPlayerView;
  /**
   * True while a new variant is being recorded; slot triggers and releases during that time are
   * stored as slot actions of AppSession.partVariant, and onUpdate grows its bar count.
   */
  private boolean variantRecording;
  private Toast currentToast;
  /**
   * Latest step info handed to onPlay by the engine.
   */
  StepSequence lastBarInfo;
  /**
   * Shows how far the active variant has played; onPlay sets its maximum to the variant's bar
   * count.
   */
  private ProgressPanel variantProgressPanel;
  InputMethodManager inputMethodManager;
  private boolean earlyPartSwitch, showHelp;
  private TextView shuffleLabel;
  SeekBar shuffleSeekBar;
  private ImageButton reverbButton;
  private TextView lowCutLabel, highCutLabel, reverbGainLabel;
  private SeekBar lowCutSeekBar, highCutSeekBar, reverbGainSeekBar;
  private View helpLayout;
  private String[] helpPages;
  private TextView helpText, helpPager;
  private AdView adView;
  private LinearLayout bannerLayout;
  /**
   * Slot that openSlotEditor added to the preview list only because it was not already playing;
   * onStart leaves it out when queueing the list again.
   */
  private Slot editedSlot;
  /**
   * 0 while the music button is selected and 1 while the configure button is; in mode 1 taps on
   * empty slots open the editor, slots can be moved and recorded slot actions are not kept.
   */
  private int soundboardMode;
  /**
   * Comes from UserStatusHelper.isPremium; when true the banner is hidden and live recording skips
   * the network and low power checks.
   */
  private boolean isTablet;
  /**
   * pendingPart is the target of a part switch or a new part; previousPart is read while
   * oldPartDone is false to stop the looped slots of the part being left.
   */
  Part currentPart, pendingPart, previousPart;
  /**
   * Shown in onCreate just before LoadProjectRunnable starts.
   */
  ProgressDialog loadingDialog;
  /**
   * Progress dialog for recording conversion; onEnd replaces it, onIndex updates it and onFinish
   * dismisses it.
   */
  private ProgressDialog conversionDialog;
  private TabHost tabHost;
  ImageButton playButton, stopButton, stopDelayedButton, recordButton, musicButton, configureButton;
  private SimpleKnobView volumeKnob, masterVolumeKnob;
  SimpleMeterView volumeMeter;
  Button bpmButton;
  private TextView partTimerView;
  /**
   * One-bar variant with number 4, so it lights the fifth variant button; the delayed stop button
   * queues it at the end of the part, and finishPartSwitch points it at the new part.
   */
  private PartVariant placeholderVariant;
  /**
   * These three handlers are replaced whenever playback starts from stopped and detached in
   * onStop, so onStart must create them again before the engine is used.
   */
  private ResultHandler clockListener;
  private PlaybackHandler partListener;
  private ListenerHandler recordingListener;
  /**
   * partSwitching is set by switchPart; while partSwitching and barSwitching are both true, onPlay
   * looks for the bar at which to finish the switch.
   */
  boolean partSwitching, barSwitching;
  /**
   * Five variant buttons (A to D plus the placeholder slot) and six part buttons, matching the
   * part numbers 0 to 5 used throughout.
   */
  Button[] variantButtons = new Button[5], partButtons = new Button[6];
  /**
   * False from the moment a switch finishes until the playhead reaches playheadBar; while false,
   * onPlay stops the previous part's loops, and switchPart back to previousPart saves instead of
   * reloading.
   */
  private boolean oldPartDone = true;
  /**
   * playheadBar is the absolute bar where the next part starts; partStartBar is the bar where the
   * current part started and is the base of computePartStart and computeBarFromEnd.
   */
  float playheadBar = 0F, partStartBar = 0F, lastBar = 0F;
  /**
   * Step by which computeNextStartBar moves the next part start; onUpdate sets it from the pending
   * variant's bars or the engine's required bars.
   */
  private int extraBars = 0;
  /**
   * Refers to the same list object as AppSession.pendingSamples, which readPartFromDB fills when
   * an existing part is opened.
   */
  List allParts = AppSession.getInstance().pendingSamples;
  private boolean slotMoveMode = false;
  /**
   * Quantize step in bars and the upper distance limit used by the switch check in onPlay;
   * onCreate raises them to 0.5 and 4 when early part switching is on.
   */
  private float quantizeBars = 0.125F;
  /**
   * helpPage is 1-based; showHelpPage reads helpPages[helpPage - 1].
   */
  private int quantizeLimit = 2, helpPage = 1;
  /**
   * Maps from each mixer view to its slot, filled by registerSlotViews and emptied by
   * clearSlotMaps; the click, long-click and seek bar handlers find the slot by looking the view
   * up here.
   */
  private Map goButtonSlots = new HashMap(), button1Slots = new HashMap(), button2Slots = new HashMap(), button3Slots = new HashMap(),
      button4Slots = new HashMap(), volumeBarSlots = new HashMap(), balanceBarSlots = new HashMap(), reverbSendBarSlots = new HashMap(),
      fxSendBarSlots = new HashMap(), chorusBarSlots = new HashMap();
  /**
   * Receives the runnables that background threads post and the empty message sent when a switch
   * is cancelled.
   */
  Handler uiHandler = new PartSwitchHandler(this, this);

  /**
   * Static bridge so helper classes can run the superclass back behaviour and skip the
   * confirmation dialog in onBackPressed.
   */
  static void callSuperBackPressed(SoundBoardActivity activity) {
    activity.superOnBackPressed();
  }

  /**
   * Static bridge so helper classes can end the part switching state.
   */
  static void clearPartSwitching(SoundBoardActivity activity) {
    activity.partSwitching = false;
  }

  /**
   * Builds the screen: reads preferences, inflates the layout with a custom title, finds every
   * control, creates or loads part 0, labels part and variant buttons, builds the two tabs and
   * starts the project load on a background thread. Without a project the activity finishes at
   * once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // clear fields from another project opened before
    AppSession.getInstance().fxList = null;
    // The export file from a previously opened project is cleared together with the fx list.
    AppSession.getInstance().exportFile = null;
    isTablet = UserStatusHelper.isPremium(appStatus);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    earlyPartSwitch = sharedPreferences.getBoolean("earlyPartSwitch", false);

    // Early part switching widens the switch window: steps of 0.5 bar with a limit of 4 instead of
    // 0.125 and 2, which onPlay and computeNextStartBar use to decide when the next part starts.
    if (earlyPartSwitch) {
      quantizeBars = 0.5F;
      quantizeLimit = 4;
    }

    showHelp = sharedPreferences.getBoolean("showSoundboardHelp", true);
    // Full screen flag is set on the window before any content is inflated.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // The custom title must be requested before setContentView and its layout set with
    // setFeatureInt after it; the platform rejects a feature request once content is set.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.activity_soundboard);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
    Project project = AppSession.getInstance().project;

    // Everything up to the return needs the project; a missing project falls through to finish()
    // below.
    if (project != null) {
      headerView = findViewById(R.id.headerLayout);
      headerRow2View = findViewById(R.id.headerrow2);
      mainButtonRowView = findViewById(R.id.mainButtonRowLayout);
      configButtonRow = findViewById(R.id.configButtonRowLayout);
      faderCompound = findViewById(R.id.faderCompound);
      // The fader group stays hidden until live recording starts.
      faderCompound.setVisibility(View.GONE);
      partNameView = (TextView) findViewById(R.id.partName);
      partBarsView = (TextView) findViewById(R.id.partBars);
      projectNameView = (TextView) findViewById(R.id.projectName);
      volumeKnob = (SimpleKnobView) findViewById(R.id.faderVolume);
      volumeKnob.setKnobListener(this);
      volumeKnob.setMaxValue(1F);
      // The channel knob starts at full and feeds AppSession.volumeGainDefault through
      // onValueChanged.
      volumeKnob.setCurrentValue(1F);
      volumeMeter = (SimpleMeterView) findViewById(R.id.volumeMeter);

      masterVolumeKnob = (SimpleKnobView) findViewById(R.id.masterVolume);
      masterVolumeKnob.setKnobListener(this);
      masterVolumeKnob.setMaxValue(1F);
      // The knob shows the square root of the stored master volume because onValueChanged squares
      // the knob value; a stored volume of 0.25 shows as 0.5 on the knob.
      masterVolumeKnob.setCurrentValue((float) Math.sqrt(AppSession.getInstance().project.getMasterVolume()));
      playButton = (ImageButton) findViewById(R.id.button_play_part);
      stopButton = (ImageButton) findViewById(R.id.button_stop_part);
      stopDelayedButton = (ImageButton) findViewById(R.id.button_stopdelayed_part);
      recordButton = (ImageButton) findViewById(R.id.button_record_part);
      recordButton.setImageResource(R.drawable.button_record_sndb);
      musicButton = (ImageButton) findViewById(R.id.button_music);
      configureButton = (ImageButton) findViewById(R.id.button_configure);
      bpmButton = (Button) findViewById(R.id.button_bpm);
      partTimerView = (TextView) findViewById(R.id.partTimer);
      variantButtons[0] = (Button) findViewById(R.id.buttonA);
      variantButtons[1] = (Button) findViewById(R.id.buttonB);
      variantButtons[2] = (Button) findViewById(R.id.buttonC);
      variantButtons[3] = (Button) findViewById(R.id.buttonD);
      variantButtons[4] = (Button) findViewById(R.id.buttonE);
      partButtons[0] = (Button) findViewById(R.id.button_part1);
      partButtons[1] = (Button) findViewById(R.id.button_part2);
      partButtons[2] = (Button) findViewById(R.id.button_part3);
      partButtons[3] = (Button) findViewById(R.id.button_part4);
      partButtons[4] = (Button) findViewById(R.id.button_part5);
      partButtons[5] = (Button) findViewById(R.id.button_part6);

      for (int i = 0; i < 6; i++) {
        partButtons[i].setTypeface(Typeface.SANS_SERIF);
      }

      View helpIcon = findViewById(R.id.helpIcon);

      // With help turned off, the sixth part button takes the place of the help icon.
      if (!showHelp) {
        partButtons[5].setVisibility(View.VISIBLE);
        helpIcon.setVisibility(View.GONE);
      }

      variantProgressPanel = (ProgressPanel) findViewById(R.id.variantProgress);
      mediaPlayerView = findViewById(R.id.mediaPlayerLayout);
      footerView = findViewById(R.id.footerLayout);

      // A project without part 0 gets a first part at 120 BPM, a master fx setting at position 4
      // with room size and feedback properties, and three fx settings at positions 1 to 3 with
      // delay values 0.0625, 0.1875 and 0.25.
      if (project.getPart(0) == null) {
        // new project without parts: create the initial part and its default fx
        Part part = new Part();
        part.setBpm(120.0);
        bpmButton.setText("120 BPM");
        part.setName("<initial>");
        part.setPartNo(0);
        project.addPart(part);
        currentPart = part;
        showPartInfo(currentPart, project);
        Part initialPart = currentPart;
        FxSetting masterFxSetting = new FxSetting();
        masterFxSetting.setFxId(101);
        masterFxSetting.setPos(4);
        masterFxSetting.setPart(initialPart);
        Properties props2 = new Properties();
        props2.put("roomsize", "1");
        props2.put("reverbfeedback", "0.5");
        // The master reverb gain is set to 0.5 on the project together with the master fx setting.
        project.setMasterReverbGain(0.5F);
        masterFxSetting.setAdditionalProps(props2);
        FxSetting fxSetting1 = new FxSetting();
        fxSetting1.setPart(initialPart);
        fxSetting1.setFxId(1);
        fxSetting1.setPos(1);
        Properties props = new Properties();
        props.put("delay", "0.0625");
        props.put("delayQuantize", "16");
        props.put("feedback", "0.5");
        fxSetting1.setAdditionalProps(props);
        FxSetting fxSetting2 = new FxSetting();
        fxSetting2.setPart(initialPart);
        fxSetting2.setFxId(1);
        fxSetting2.setPos(2);
        Properties props1 = new Properties();
        props1.put("delay", "0.1875");
        props1.put("delayQuantize", "16");
        props1.put("feedback", "0.5");
        fxSetting2.setAdditionalProps(props1);
        FxSetting fxSetting3 = new FxSetting();
        fxSetting3.setPart(initialPart);
        fxSetting3.setFxId(1);
        fxSetting3.setPos(3);
        Properties props3 = new Properties();
        props3.put("delay", "0.25");
        props3.put("delayQuantize", "16");
        props3.put("feedback", "0.5");
        fxSetting3.setAdditionalProps(props3);
        // The part, the project change and the four fx settings are written together by the single
        // save() call at the end.
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);
        initialPart.save(unitOfWork);
        unitOfWork.markChanged(project);
        masterFxSetting.save(unitOfWork);
        fxSetting1.save(unitOfWork);
        fxSetting2.save(unitOfWork);
        fxSetting3.save(unitOfWork);
        unitOfWork.save();
      } else {
        // An existing project opens on part 0; its bar counts are reset to 0 so that onUpdate
        // grows them again from playback.
        currentPart = project.getPart(0);
        currentPart.setNumBars(0);
        currentPart.setSlotNumBars(0);
        SampleUtils.readPartFromDB(currentPart, allParts, appStatus);
        bpmButton.setText(String.valueOf(currentPart.getBpm()) + " BPM");
        showPartInfo(currentPart, project);
      }

      // Only parts numbered 0 to 5 get a button; each turns blue with its name, cut to 9
      // characters on narrow screens, so "Intro Verse 2" shows as "Intro Ver".
      for (Part part : (List<Part>) project.getPartsAsList()) {
        if (part.getPartNo() < 6 && part.getPartNo() >= 0) {
          partButtons[part.getPartNo()].setBackgroundResource(R.drawable.btn_blue);
          String name;

          if (part.getName() != null) {
            name = part.getName();
          } else {
            name = "";
          }

          if (name.length() > 9 && !AppSession.isWideScreen()) {
            name = name.substring(0, 9);
          }
          partButtons[part.getPartNo()].setText(name);
        }
      }

      // Assumes the current part number is in 0..5, the range of partButtons.
      partButtons[currentPart.getPartNo()].setSelected(true);

      // Empty variants keep their default look; every other variant turns blue, and variants 0 to
      // 3 show their letter and bar count, such as "B 8".
      for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
        if (partVariant.isEmpty()) {
          continue;
        }

        String label = null;

        switch (partVariant.getVariantNo()) {
          case 0:
            label = "A";
            break;

          case 1:
            label = "B";
            break;

          case 2:
            label = "C";
            break;

          case 3:
            label = "D";
            break;

          default:
            break;
        }
        variantButtons[partVariant.getVariantNo()].setBackgroundResource(R.drawable.btn_blue);

        if (label != null) {
          variantButtons[partVariant.getVariantNo()].setText((new StringBuilder(String.valueOf(label))).append(" ").append(partVariant.getNumBars()).toString());
        }
      }

      partTimerView.setText("1.1.0");
      // The tab controller must exist before setMode, which calls revealRacks or refreshSlotStates
      // on it.
      slotsTabs = new RackTabController(this, currentPart, appStatus);
      // find out if slots contain data
      boolean containsData = false;

      if (currentPart.getRacksAsList().size() > 0) {
        for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
          if (rack.getSlotsAsList().size() > 0) {
            for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
              if (!slot.isEmpty()) {
                containsData = true;
                break;
              }
            }

            if (containsData) {
              break;
            }
          }
        }
      }

      // Called while engine is still null, so the recording checks in setMode are skipped and only
      // the mode and the visible layout change.
      setMode(1);
      musicButton.setVisibility(View.INVISIBLE);
      slotsTabs.buildTabs(soundboardMode);
      tabHost = (TabHost) findViewById(android.R.id.tabhost);
      tabHost.setup();
      // Both tab specs use the same controller as content; the controller also listens for tab
      // changes.
      TabHost.TabSpec slot = tabHost.newTabSpec("SLOTS");
      slot.setIndicator(createTabIndicator(tabHost.getContext(), getResources().getString(R.string.slotstabheader)));
      slot.setContent(slotsTabs);
      tabHost.addTab(slot);
      TabHost.TabSpec mixer = tabHost.newTabSpec("MIXER");
      mixer.setIndicator(createTabIndicator(tabHost.getContext(), getResources().getString(R.string.mixertabheader)));
      mixer.setContent(slotsTabs);
      tabHost.addTab(mixer);
      tabHost.setCurrentTab(0);
      tabHost.setOnTabChangedListener(slotsTabs);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      loadingDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait), true);
      // Placeholder for the delayed stop: one bar, variant number 4, bound to the current part.
      placeholderVariant = new PartVariant();
      placeholderVariant.setNumBars(1);
      placeholderVariant.setPart(currentPart);
      placeholderVariant.setVariantNo(4);
      bannerLayout = (LinearLayout) findViewById(R.id.layout_banner);

      // The ad view is loaded only for non-premium users; premium users get the banner layout
      // hidden.
      if (bannerLayout != null) {
        if (isTablet) {
          bannerLayout.setVisibility(View.GONE);
        } else {
          adView = (AdView) findViewById(R.id.adView);
          AdRequest adRequest = (new AdRequest.Builder()).build();
          adView.loadAd(adRequest);
        }
      }

      new Thread(new LoadProjectRunnable(this, project)).start();

      musicButton.setSelected(true);
      configureButton.setSelected(false);

      // setMode(1) above already set soundboardMode, so here the configure button is shown
      // selected and RefreshUiRunnable runs on a background thread.
      if (soundboardMode == 0) {
        bindClickListeners();
      } else {
        musicButton.setSelected(false);
        configureButton.setSelected(true);
        new Thread(new RefreshUiRunnable(this)).start();
      }

      helpLayout = findViewById(R.id.helpLayout);
      // Seven help pages; onHelpPrevPage and onHelpNextPage wrap around between 1 and 7.
      helpPages = new String[7];
      helpPages[0] = getResources().getString(R.string.soundboard_help_1);
      helpPages[1] = getResources().getString(R.string.soundboard_help_2);
      helpPages[2] = getResources().getString(R.string.soundboard_help_3);
      helpPages[3] = getResources().getString(R.string.soundboard_help_4);
      helpPages[4] = getResources().getString(R.string.soundboard_help_5);
      helpPages[5] = getResources().getString(R.string.soundboard_help_6);
      helpPages[6] = getResources().getString(R.string.soundboard_help_7);
      helpText = (TextView) findViewById(R.id.helpText);
      helpPager = (TextView) findViewById(R.id.helpPager);
      // Returns after setup so that finish() is only reached without a project.
      setupSystemUiListener();
      return;
    }
    // no project available, go back to the opening screen
    finish();
  }

  /**
   * Changes the bpm; looped slots that are playing are queued again after the stop and restarted.
   */
  static void applyBpmChange(SoundBoardActivity activity, double bpm) {
    // Looped slots that are playing are collected before the tempo changes so they can be queued
    // again afterwards.
    List loopedSlots = new ArrayList();
    activity.engine.setSuspended(true);

    // With a running transport the change goes through UpdateBpmRunnable on the UI thread; a
    // stopped transport takes the new tempo directly.
    if (activity.engine != null && !activity.engine.isTransportStopped()) {
      for (Rack rack : (List<Rack>) activity.currentPart.getRacksAsList()) {
        for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
          if (activity.engine.isActivelyQueued(slot) && slot.isLooped()) {
            loopedSlots.add(slot);
          }
        }
      }
      activity.uiHandler.post(new UpdateBpmRunnable(activity, bpm));
    } else if (activity.engine != null) {
      activity.engine.setBpm(bpm);
    }

    // The sample cache is cleared since cached samples depend on tempo; the part is cached again
    // at the new tempo before its loops restart (a loop without cached data is not requeued).
    SampleCache.INSTANCE.reset();
    SampleCache.INSTANCE.setActivePart(activity.currentPart);

    try {
      // Gives the engine time to take the new tempo (UpdateBpmRunnable stops the transport first)
      // before looped slots are queued again; a busy UI thread gets up to 2 s.
      for (int i = 0; i < 10 && activity.engine.getBpm() != bpm; i++) {
        Thread.sleep(200L);
      }
    } catch (InterruptedException e) {

    }

    // Queued again only after the wait above, so they start at the new tempo.
    for (Slot slot : (List<Slot>) loopedSlots) {
      activity.engine.queueSlot(slot);
    }

    // Looped slots are restarted only if any were found and the transport is stopped.
    if (!loopedSlots.isEmpty() && activity.engine.isTransportStopped()) {
      activity.engine.startPlayback(AppSession.getInstance().playbackRate, true);
      activity.uiHandler.post(new ShowPauseIconRunnable(activity));
    }
    // The engine stays suspended through the whole change and is released only at the end.
    activity.engine.setSuspended(false);
  }

  /**
   * Posts UpdateStateRunnable to the UI thread, so this can be called from background threads such
   * as the part switch.
   */
  final void bindClickListeners() {
    uiHandler.post(new UpdateStateRunnable(this));
  }

  /**
   * Wires each slot's go button to the activity and its context menu; a slot without a go button
   * at a rack index of gridX or more is deleted from the database and from its rack.
   */
  static void bindButtonListeners(SoundBoardActivity activity) {
    boolean buttonMissing = false;

    for (Rack rack : (List<Rack>) activity.currentPart.getRacksAsList()) {
      int gridX = AppSession.getInstance().project.getGridX();

      // The loop runs by index over the live slot list because slots can be removed inside it.
      for (int i = 0; i < rack.getSlotsAsList().size(); i++) {
        Slot slot = (Slot) rack.getSlotsAsList().get(i);

        if (slot.getButtonGo() != null) {
          slot.getButtonGo().setOnClickListener(activity);
          activity.registerForContextMenu(slot.getButtonGo());
        } else {
          buttonMissing = true;

          // slots outside of the grid are removed
          if (i >= gridX) {
            UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
            slot.delete(unitOfWork, activity.appStatus);
            unitOfWork.save();
            rack.getSlotsAsList().remove(i);
          }
        }
      }
    }

    // Any slot without a go button makes the method throw after the loop, before the transport,
    // variant and part buttons are wired.
    if (buttonMissing) {
      throw new NullPointerException();
    }

    if (activity.playButton != null) {
      activity.playButton.setOnClickListener(activity);
    }

    if (activity.recordButton != null) {
      activity.recordButton.setOnClickListener(activity);
    }

    if (activity.stopButton != null) {
      activity.stopButton.setOnClickListener(activity);
    }

    if (activity.stopDelayedButton != null) {
      activity.stopDelayedButton.setOnClickListener(activity);
    }

    if (activity.musicButton != null) {
      activity.musicButton.setOnClickListener(activity);
    }

    if (activity.configureButton != null) {
      activity.configureButton.setOnClickListener(activity);
    }

    if (activity.bpmButton != null) {
      activity.bpmButton.setOnClickListener(activity);
    }

    // Variant and part buttons get both click handling and a context menu.
    for (int i = 0; i < activity.variantButtons.length; i++) {
      activity.variantButtons[i].setOnClickListener(activity);
      activity.registerForContextMenu(activity.variantButtons[i]);
    }

    for (int i = 0; i < activity.partButtons.length; i++) {
      activity.partButtons[i].setOnClickListener(activity);
      activity.registerForContextMenu(activity.partButtons[i]);
    }
  }

  /**
   * Dispatches taps in a fixed order: master reverb button, slot go buttons by mode, move-mode
   * hint, transport buttons, variant buttons, part buttons, mode buttons, then the fx and chorus
   * selector buttons of the mixer rows.
   */
  @Override
  public void onClick(View view) {
    // Channel chosen by the chorus selectors further down: 5 for the first and 6 for the second.
    int chorusChannel = 0;

    // Toggles master reverb; turning it on without an fx setting at position 4 in part 0 creates
    // one and opens FxSettingActivity with request code 4; the project is saved in either case.
    if (view == reverbButton) {
      AppSession.getInstance().project.setMasterReverbOn(!AppSession.getInstance().project.isMasterReverbOn());

      if (AppSession.getInstance().project.isMasterReverbOn()) {
        reverbButton.setImageResource(R.drawable.btn_launch_key_green);
        // Master settings are kept on part 0 rather than on the current part.
        Part part = AppSession.getInstance().project.getPart(0);

        if (part.getFxSettingForChannel(4) == null) {
          FxSetting fxSetting = new FxSetting();
          fxSetting.setPos(4);
          part.addFxSetting(fxSetting);
          fxSetting.setFxId(101);
          AppSession.getInstance().fxSetting = fxSetting;
          AppSession.getInstance().slot = null;
          startActivityForResult(new Intent(this, FxSettingActivity.class), 4);
        }
      } else {
        reverbButton.setImageResource(R.drawable.btn_launch_key_normal);
      }

      UnitOfWork unitOfWork = new UnitOfWork(appStatus);
      unitOfWork.markChanged(AppSession.getInstance().project);
      unitOfWork.save();
    } else {
      // Play mode: a tap triggers when tryRemove reports true, when the slot is stopping, or when
      // a one-shot slot is playing (retrigger); it releases a slot waiting to start or a looped
      // slot that is playing.
      if (soundboardMode == 0) {
        for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            if (view == slot.getButtonGo()) {
              // Example: a looped slot that is playing fails every test here, skips the waiting
              // check and is released below.
              if (engine.tryRemove(slot, false) || engine.isStopping(slot) || engine.isActivelyQueued(slot) && !slot.isLooped()) {
                triggerSlot(slot);
                return;
              }

              if (engine.isWaitingToStart(slot)) {
                releaseSlot(slot);
                return;
              }

              if (engine.isActivelyQueued(slot)) {
                releaseSlot(slot);
              }

              return;
            }
          }
        }
      } else if (soundboardMode == 1) {
        for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            if (view == slot.getButtonGo()) {
              if (slot.isEmpty()) {
                if (slotMoveMode) {
                  // move slot if in slotmove mode, otherwise show editor
                  moveSlot(slot);
                  return;
                }

                editSlot(slot);
                return;
              }

              if (slotMoveMode) {
                moveSlot(slot);
                return;
              }

              // Inside this branch soundboardMode is 1, so only tryRemove leads to a trigger;
              // slots that are waiting, playing or stopping are released below.
              if (engine.tryRemove(slot, false) || engine.isStopping(slot) && soundboardMode != 1
                  || engine.isActivelyQueued(slot) && !slot.isLooped() && soundboardMode != 1) {
                triggerSlot(slot);
                return;
              }

              if (engine.isWaitingToStart(slot) || engine.isActivelyQueued(slot) || engine.isStopping(slot) && soundboardMode == 1) {
                releaseSlot(slot);
              }

              return;
            }
          }
        }
      }

      // In move mode any other tap only repeats the hint to pick a target slot.
      if (slotMoveMode) {
        currentToast = Toast.makeText(this, getResources().getString(R.string.selectTargetSlotForMove), Toast.LENGTH_SHORT);
        currentToast.show();
      } else {
        if (view == playButton) {
          togglePlayback();
        } else if (view == stopButton) {
          // Live state is read before the stop so the live recording can be turned off afterwards.
          boolean wasLive = engine.isTransportStopped() && engine.isRecording();

          // Stop while the transport is stopped discards a variant being recorded and removes it
          // from the part.
          if (engine.isTransportStopped() && variantRecording) {
            variantRecording = false;
            recordButton.setSelected(false);

            for (int j = 0; j < variantButtons.length; j++) {
              if (variantButtons[j].isSelected())
                variantButtons[j].setSelected(false);
            }

            if (AppSession.getInstance().partVariant != null)
              currentPart.getPartVariantsAsList().remove(AppSession.getInstance().partVariant);
            Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
            AppSession.getInstance().partVariant = null;
          }

          // The stop itself happens inside maybeShowInterstitial, which resets the engine and may
          // show an interstitial.
          maybeShowInterstitial(true);
          bpmButton.setVisibility(View.VISIBLE);
          faderCompound.setVisibility(View.GONE);
          resetPlayheadUI();

          if (wasLive) {
            engine.setRecording(false);
            Toast.makeText(this, getResources().getString(R.string.live_recording_turned_off), Toast.LENGTH_SHORT).show();
          }
        } else if (view == stopDelayedButton) {
          boolean wasLive = engine.isTransportStopped() && engine.isRecording();

          // The delayed stop queues the one-bar placeholder at the end of the part and forces the
          // part length to end one bar after it.
          if (!engine.isTransportStopped() && !variantRecording) {
            onUpdate((int) engine.queueVariant(placeholderVariant, computeBarFromEnd()) + placeholderVariant.getNumBars(), true, false);
          }

          if (wasLive) {
            engine.setRecording(false);
            Toast.makeText(this, getResources().getString(R.string.live_recording_turned_off), Toast.LENGTH_SHORT).show();
          }
        } else if (view == recordButton) {
          toggleLiveRecording();
        }

        // Variant buttons are ignored during a part switch; a non-empty variant at that index
        // starts, otherwise the tap starts or ends recording a new variant there.
        if (!partSwitching && !barSwitching) {
          for (int j = 0; j < variantButtons.length; j++) {
            if (view == variantButtons[j]) {
              for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
                if (partVariant.getVariantNo() == j && !partVariant.isEmpty()) {
                  startVariant(partVariant);
                  return;
                }
              }

              toggleVariantRecording(j);
              return;
            }
          }
        }

        // Part buttons are ignored during variant recording; an existing part is switched to, an
        // empty number opens the create dialog only while the transport is stopped.
        if (!variantRecording) {
          partLoop:
          for (int k = 0; k < partButtons.length; k++) {
            if (view == partButtons[k]) {
              for (Part part : (List<Part>) AppSession.getInstance().project.getPartsAsList()) {
                if (part.getPartNo() == k) {
                  switchPart(part);
                  return;
                }
              }

              if (engine != null && !engine.isTransportStopped()) {
                // While the transport runs, empty part slots do not open the create
                // dialog.
                continue partLoop;
              }

              createPart(k);
              return;
            }
          }
        }

        // The mode buttons only switch when the other mode is active.
        if (view == configureButton) {
          if (soundboardMode == 0) {
            setMode(1);
          }
        } else if (view == musicButton) {
          musicButton.setSelected(true);

          if (soundboardMode == 1) {
            setMode(0);
          }
        } else if (view == bpmButton) {
          showEditPartDialog();
        }

        Slot fxSlot;
        int channel;

        // The three fx selector maps give channels 1, 2 and 3; any other view leaves channel 0.
        if (goButtonSlots.get(view) != null) {
          fxSlot = (Slot) goButtonSlots.get(view);
          channel = 1;
        } else if (button1Slots.get(view) != null) {
          fxSlot = (Slot) button1Slots.get(view);
          channel = 2;
        } else if (button2Slots.get(view) != null) {
          fxSlot = (Slot) button2Slots.get(view);
          channel = 3;
        } else {
          fxSlot = null;
          channel = 0;
        }

        // The slot is switched to the chosen channel and saved if it is persisted; a channel with
        // no fx setting in the current part gets a new one, opens FxSettingActivity and returns so
        // the chorus section is skipped.
        if (fxSlot != null) {
          // select the slots current fx channel
          fxSlot.selectFxChannel(channel);

          if (fxSlot.getId() != null) {
            UnitOfWork unitOfWork = new UnitOfWork(appStatus);
            unitOfWork.markChanged(fxSlot);
            unitOfWork.save();
          }

          if (fxSlot.getFxChannel() != 0 && currentPart.getFxSettingForChannel(fxSlot.getFxChannel()) == null) {
            FxSetting fxSetting = new FxSetting();
            fxSetting.setPos(fxSlot.getFxChannel());
            fxSetting.setFxId(1);
            currentPart.addFxSetting(fxSetting);
            AppSession.getInstance().fxSetting = fxSetting;
            AppSession.getInstance().slot = fxSlot;
            startActivityForResult(new Intent(this, FxSettingActivity.class), 4);
            return;
          }
        }

        // The chorus selectors give channels 5 and 6, which get fx ids 2 and 3 respectively when a
        // new setting is created.
        Slot chorusSlot;

        if (button3Slots.get(view) != null) {
          chorusSlot = (Slot) button3Slots.get(view);
          chorusChannel = 5;
        } else if (button4Slots.get(view) != null) {
          chorusSlot = (Slot) button4Slots.get(view);
          chorusChannel = 6;
        } else {
          chorusSlot = null;
        }

        if (chorusSlot != null) {
          // select the slots current chorus mode
          chorusSlot.selectChorusMode(chorusChannel);

          if (chorusSlot.getId() != null) {
            UnitOfWork unitOfWork = new UnitOfWork(appStatus);
            unitOfWork.markChanged(chorusSlot);
            unitOfWork.save();
          }

          if (currentPart.getFxSettingForChannel(chorusChannel) == null) {
            FxSetting fxSetting = new FxSetting();
            fxSetting.setPos(chorusChannel);

            if (chorusChannel == 5) {
              fxSetting.setFxId(2);
            } else {
              fxSetting.setFxId(3);
            }
            currentPart.addFxSetting(fxSetting);
            AppSession.getInstance().fxSetting = fxSetting;
            AppSession.getInstance().slot = chorusSlot;
            // Request code 4 here, while the long-click path opens the same activity with code 6;
            // onActivityResult handles both the same way.
            startActivityForResult(new Intent(this, ChorusSettingActivity.class), 4);
          }
        }
      }
    }
  }

  /**
   * Cancels any engine variant, clears every variant button and the session variant; the music
   * button is reselected unless in edit mode.
   */
  private void cancelVariantSelection() {
    if (engine != null)
      engine.cancelVariant();

    for (int i = 0; i < variantButtons.length; i++)
      if (variantButtons[i].isSelected())
        variantButtons[i].setSelected(false);

    if (soundboardMode != 1)
      musicButton.setSelected(true);
    AppSession.getInstance().partVariant = null;
  }

  /**
   * Does nothing when the transport is stopped and no slot is active. From stopped it installs new
   * handlers and starts; from paused it resumes; while running it pauses.
   */
  private void togglePlayback() {
    if (!engine.isTransportStopped() || engine.hasActiveSlots()) {
      recordButton.setEnabled(false);

      // Old handlers are cleared or released before new ones are registered, and the slot stack
      // indexes are reset before the start.
      if (engine.isTransportStopped()) {
        if (partListener != null)
          partListener.clearTarget();
        clockListener = new ResultHandler(this);
        SampleCache.INSTANCE.setListener(clockListener);
        partListener = new PlaybackHandler(this);
        engine.setListener(partListener);

        if (recordingListener != null)
          recordingListener.release();
        recordingListener = new ListenerHandler(this);
        engine.setProgressListener(recordingListener);
        engine.setUpdateListener(this);
        resetStackIndexes(currentPart);
        // Playback runs at the session playback rate; the second argument is passed as true on
        // every start and resume here.
        engine.startPlayback(AppSession.getInstance().playbackRate, true);
        playButton.setImageResource(R.drawable.button_pause_sndb);
      } else if (engine.isTransportPaused()) {
        engine.startPlayback(AppSession.getInstance().playbackRate, true);
        playButton.setImageResource(R.drawable.button_pause_sndb);
      } else {
        engine.pausePlayback();
        playButton.setImageResource(R.drawable.button_play_sndb);
      }
    }
  }

  /**
   * Static bridge so helper classes can run the full stop.
   */
  static void stopPlayback(SoundBoardActivity activity) {
    activity.maybeShowInterstitial(true);
  }

  /**
   * Full stop and reset despite its name. Looped slots that are playing are kept armed when no
   * variant is involved, a recorded variant is saved and queued again, bar counters go back to 0,
   * and tryShowInterstitial runs only after a real stop.
   */
  private void maybeShowInterstitial(boolean doResume) {
    recordButton.setEnabled(true);
    recordButton.setSelected(false);
    List loopedSlots = new ArrayList();
    boolean wasLive = engine.isRecording();
    // True when the transport was running at entry.
    boolean wasStopped = !engine.isTransportStopped();
    boolean wasTransport;

    // Only a busy engine with a running transport, no variant recording and no queued variant
    // keeps its loops; every other case clears all slots below.
    if (!engine.isIdle() && !engine.isTransportStopped() && !variantRecording && !isQueueActive()) {
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
          // remember playing looped slots to queue them again after the reset
          if (slot.isLooped() && !slot.isEmpty() && engine.isActivelyQueued(slot)) {
            loopedSlots.add(slot);
          }
        }
      }
      wasTransport = false;
    } else {
      wasTransport = true;
    }

    // Read before the reset, since variantRecording is cleared further down.
    boolean keepVariant = variantRecording || isQueueActive();

    if (wasTransport) {
      engine.clearAllSlots();

      for (int j = 0; j < variantButtons.length; j++)
        if (variantButtons[j].isSelected())
          variantButtons[j].setSelected(false);

      if (partListener != null)
        partListener.clearTarget();
    }

    // Reset comes after collecting looped slots but before they are queued again, so a first stop
    // keeps the loops armed for the next start and a second stop clears them.
    engine.reset();
    System.gc();
    playButton.setImageResource(R.drawable.button_play_sndb);
    partSwitching = false;
    barSwitching = false;
    switchPending = false;
    playheadBar = 0F;
    partStartBar = 0F;
    // Both bar counts restart at 0 so onUpdate grows them again from the next start.
    currentPart.setNumBars(0);
    currentPart.setSlotNumBars(0);
    showPartInfo(currentPart, AppSession.getInstance().project);
    // Stops and releases every slot of every part.
    refreshSlots();

    // A variant being recorded is saved here with at least one bar, and its letter label updated;
    // a recorded or queued variant is then selected, queued at bar 0 and its bar count applied to
    // the part.
    if (keepVariant && AppSession.getInstance().partVariant != null) {
      if (variantRecording) {
        variantRecording = false;

        if (AppSession.getInstance().partVariant.getNumBars() == 0) {
          AppSession.getInstance().partVariant.setNumBars(1);
        }
        PartVariant variant = AppSession.getInstance().partVariant;
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);
        // The variant is saved before its slot actions are persisted, with a second save() on the
        // same UnitOfWork.
        variant.save(unitOfWork);
        unitOfWork.save();
        // store final variant with slotactions to database
        variant.persistSlotActions(appStatus, unitOfWork);
        unitOfWork.save();
        String label;

        switch (variant.getVariantNo()) {
          case 0:
            label = "A";
            break;

          case 1:
            label = "B";
            break;

          case 2:
            label = "C";
            break;

          case 3:
            label = "D";
            break;

          default:
            label = null;
            break;
        }

        if (label != null) {
          variantButtons[variant.getVariantNo()].setText((new StringBuilder(String.valueOf(label))).append(" ").append(variant.getNumBars()).toString());
        }
      }
      variantButtons[AppSession.getInstance().partVariant.getVariantNo()].setBackgroundResource(R.drawable.btn_blue);
      variantButtons[AppSession.getInstance().partVariant.getVariantNo()].setSelected(true);
      engine.queueVariant(AppSession.getInstance().partVariant, 0F);
      // Forced update so the part length equals the variant's bars.
      onUpdate(AppSession.getInstance().partVariant.getNumBars(), true, false);
      musicButton.setSelected(true);
      configureButton.setSelected(false);
      recordButton.setSelected(false);
      recordButton.setEnabled(true);
    }

    // Loops collected above are queued again after the reset, so they play on the next start.
    for (Slot slot : (List<Slot>) loopedSlots) {
      engine.queueSlot(slot);
    }

    if (!keepVariant) {
      AppSession.getInstance().partVariant = null;
      variantRecording = false;

      for (int j = 0; j < variantButtons.length; j++)
        variantButtons[j].setSelected(false);
    }

    // Only the current part's button stays selected.
    for (int j = 0; j < partButtons.length; j++)
      if (j == currentPart.getPartNo())
        partButtons[j].setSelected(true);
      else
        partButtons[j].setSelected(false);

    // tryShowInterstitial runs only when the transport was running, the caller asked for it and no
    // live recording was active.
    if (wasStopped && doResume && !wasLive) {
      if (AppSession.getInstance().isLooping)
        AppSession.getInstance().stopTimer();
      tryShowInterstitial();
    }
  }

  /**
   * UI only: progress panels are reset only when the metronome is on, since onPlay updates them
   * only then.
   */
  private void resetPlayheadUI() {
    if (AppSession.getInstance().isMetronomeOn) {
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
          if (slot.getProgressPanel() != null) {
            slot.getProgressPanel().setCurrentValue(0F);
          }
        }
      }
    }

    variantProgressPanel.setCurrentValue(0F);
    partTimerView.setText("1.1.0");
    playButton.setImageResource(R.drawable.button_play_sndb);
    recordButton.setSelected(false);
    playheadBar = 0F;
    partStartBar = 0F;
    // With numBars already 0 after a stop, this clears the bars text.
    updatePartBarsText(currentPart);
  }

  /**
   * Edit mode without a pending switch queues the slot at the part's slot end with a fallback and
   * starts playback if stopped; otherwise the slot is queued at that bar and, during variant
   * recording, a trigger action (function 1) is recorded at the bar the engine returned.
   */
  private void triggerSlot(Slot slot) {
    if (soundboardMode != 0 && !switchPending) {
      // computePartStart adds slotNumBars to partStartBar; with partStartBar 16 and slotNumBars 4
      // the slot is queued at bar 20.
      float start = computePartStart();
      engine.queueWithFallback(slot, start, partStartBar);

      if (engine.isTransportStopped()) {
        togglePlayback();
      }
    } else {
      float start = computePartStart();
      float bar = engine.queueAt(slot, start);

      if (variantRecording && bar != -55.0F && AppSession.getInstance().partVariant != null) {
        SlotActionAssoc slotAction = SlotActionAssoc.create(slot, AppSession.getInstance().partVariant, bar, 1);
        AppSession.getInstance().partVariant.addSlotAction(slotAction);
      }
    }
  }

  /**
   * Play mode asks the engine for the release bar and records it during variant recording; edit
   * mode only stops the slot and records nothing.
   */
  private void releaseSlot(Slot slot) {
    if (soundboardMode == 0) {
      float bar = engine.removeSlot(slot);

      if (variantRecording && bar != -55.0F) {
        boolean removed = false;

        if (AppSession.getInstance().partVariant != null) {
          for (ListIterator iterator = AppSession.getInstance().partVariant.getSlotActions().listIterator(); iterator.hasNext();) {
            SlotActionAssoc action = (SlotActionAssoc) iterator.next();

            // a release in the same bar as the recorded trigger cancels the trigger
            if (action.getSlot() == slot && action.getFunction() == 1 && action.getBar() == bar) {
              iterator.remove();
              removed = true;
              break;
            }
          }
        }

        // Without a matching trigger in that bar, a release action (function 2) is recorded
        // instead.
        if (!removed && AppSession.getInstance().partVariant != null) {
          SlotActionAssoc action = SlotActionAssoc.create(slot, AppSession.getInstance().partVariant, bar, 2);
          AppSession.getInstance().partVariant.addSlotAction(action);
        }
      }
    } else {
      engine.stopSlot(slot);
    }
  }

  /**
   * The timer thread is stopped and set to null so onResume starts a fresh one.
   */
  @Override
  public void onPause() {
    if (adView != null)
      adView.pause();

    if (clockThread != null) {
      clockThread.stopTimer();
      clockThread = null;
    }

    super.onPause();
  }

  /**
   * Refreshes slot icons and unmutes samples, obtains the engine and attaches handlers, restarts
   * the timer thread, restarts a selected variant, applies results of the slot editor and shows
   * one-time notices.
   */
  @Override
  public void onStart() {
    super.onStart();
    bpmButton.setText(String.valueOf(currentPart.getBpm()) + " BPM");
    boolean containsData = false;

    if (currentPart.getRacksAsList().size() > 0) {
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        if (rack.getSlotsAsList().size() > 0) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            if (!slot.isEmpty()) {
              if (soundboardMode == 0) {
                if (slot.isLooped())
                  slot.getImageView().setImageResource(R.drawable.looped);
                else
                  slot.getImageView().setImageResource(R.drawable.unlooped);
              } else if (slot.isLooped())
                slot.getImageView().setImageResource(R.drawable.looped);
              else
                slot.getImageView().setImageResource(R.drawable.unlooped);

              // Samples of filled slots are unmuted again each time the screen starts.
              for (SampleInSlot sampleInSlot : (List<SampleInSlot>) slot.getSamplesInSlot()) {
                sampleInSlot.tempUnmute();
              }
              containsData = true;
            }
          }
        }
      }
    }

    // The music button appears once any slot holds data.
    if (containsData) {
      musicButton.setVisibility(View.VISIBLE);
    }

    // Handlers are reused when onStop did not clear them and created again otherwise.
    if (clockListener == null)
      clockListener = new ResultHandler(this);

    SampleCache.INSTANCE.setListener(clockListener);
    // The engine comes from AppSession at the current part's tempo and gets all three handlers and
    // the update listener before the timer thread starts.
    engine = AppSession.getInstance().obtainEngine(currentPart.getBpm());

    if (partListener == null)
      partListener = new PlaybackHandler(this);

    engine.setListener(partListener);

    if (recordingListener == null)
      recordingListener = new ListenerHandler(this);

    engine.setProgressListener(recordingListener);
    engine.setUpdateListener(this);

    // The old timer thread is stopped and joined before a new one starts, so two never run at
    // once.
    if (clockThread != null) {
      try {
        clockThread.stopTimer();
        clockThread.join();
      } catch (InterruptedException e) {

      }
    }

    clockThread = new PlaybackTimerThread(this, (byte) 0);
    clockThread.start();

    // While stopped, the first variant whose button is selected starts again, unless this start
    // follows a child activity result.
    if (engine.isTransportStopped()) {
      if (!skipNextResult) {
        for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
          if (variantButtons[partVariant.getVariantNo()].isSelected()) {
            startVariant(partVariant);
            break;
          }
        }
      } else {
        skipNextResult = false;
      }
    }

    // AppSession.slot is set by the slot editor and the context menu; an emptied slot that is
    // persisted is cleared, otherwise its button texts and progress panel are refreshed.
    if (AppSession.getInstance().slot != null) {
      Slot slot = AppSession.getInstance().slot;

      if (slot.isEmpty()) {
        if (slot.getId() != null)
          clearSlot(slot);
      } else {
        slot.getButtonText().setText(slot.getName());

        if (slot.getBars() > 0.0F) {
          slot.getButtonBarsText().setText(SampleUtils.formatMixedFraction(slot.getBars(), 16));
        }

        if (slot.getProgressPanel() != null) {
          slot.getProgressPanel().setMaxValue(slot.getBars());
          slot.getProgressPanel().setStartBarDiff(slot.getStartBarDiff());
        }

        if (slot.getProgressPanel() != null) {
          if (!slot.isEmpty()) {
            slot.getProgressPanel().setVisibility(View.VISIBLE);
          } else {
            slot.getProgressPanel().setVisibility(View.GONE);
          }
        }
      }

      // With the transport stopped, the screen is reset and in play mode the preview slots are
      // queued again.
      if (engine.isTransportStopped()) {
        resetPlayheadUI();
        List fxList;

        if (AppSession.getInstance().fxList != null) {
          // A copy is taken so removing the edited slot leaves the session list unchanged.
          fxList = new ArrayList(AppSession.getInstance().fxList);

          // The edited slot was only added for preview and is left out of the list queued again.
          if (editedSlot != null)
            fxList.remove(editedSlot);
        } else {
          fxList = null;
        }

        maybeShowInterstitial(false);

        if (soundboardMode == 0 && fxList != null) {
          for (Slot queuedSlot : (List<Slot>) fxList) {
            engine.queueSlot(queuedSlot);
          }
        }
      }
    }

    AppSession.getInstance();
    // One-time notices, at most one per start: the news dialog on first use, else a pending
    // message shown once per stored key when both texts pass the length checks, else the
    // long-click tutorial toast once per session.
    SharedPreferences preferences = getSharedPreferences("uFXloops", Context.MODE_PRIVATE);

    if (!preferences.getBoolean("soundboard_new_features", false)) {
      // The preference is written before the dialog shows, so it never appears twice.
      preferences.edit().putBoolean("soundboard_new_features", true).commit();

      if (!isFinishing()) {
        View msgDialog = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.soundboard_dialog, null);
        new ConfirmDialogBuilder(this, dialogTheme).setTitle("Soundboard News").setView(msgDialog)
            .setPositiveButton(getResources().getString(R.string.ok), new SoundBoardNewsDismissListener(this)).show();
      }
    } else if (AppSession.getInstance().pendingEmail != null && AppSession.getInstance().pendingEmail.trim().length() > 3
        && AppSession.getInstance().pendingUserName != null && AppSession.getInstance().pendingUserName.trim().length() > 10) {
      try {
        if (!preferences.getBoolean(AppSession.getInstance().pendingEmail, false)) {
          preferences.edit().putBoolean(AppSession.getInstance().pendingEmail, true).commit();
          showMessageDialog(getResources().getString(R.string.newsfromufx_title), AppSession.getInstance().pendingUserName);
        }
      } catch (Exception e) {

      }
    } else if (!AppSession.getInstance().isTutorialShown) {
      AppSession.getInstance().isTutorialShown = true;
      Toast.makeText(this, getResources().getString(R.string.longclick_to_edit_soundboard), Toast.LENGTH_SHORT).show();
    }

    // The immersive mode info is shown once, and only on devices without a hardware back key.
    if (!isPreKitKat && AppSession.getInstance().isKeyboardPresent && !preferences.getBoolean("immersivemode", false)) {
      preferences.edit().putBoolean("immersivemode", true).commit();

      if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
        showImmersiveModeInfo();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Starts a timer thread only when onPause left none.
    if (clockThread == null) {
      clockThread = new PlaybackTimerThread(this, (byte) 0);
      clockThread.start();
    }

    if (adView != null)
      adView.resume();
  }

  /**
   * Handlers are detached and set to null so onStart creates fresh ones.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (partListener != null) {
      partListener.clearTarget();
      partListener = null;
    }

    if (clockListener != null) {
      clockListener.detach();
      clockListener = null;
    }
  }

  @Override
  protected void onDestroy() {
    // The ad view is released before the activity is destroyed.
    if (adView != null) {
      adView.removeAllViews();
      adView.destroy();
    }

    super.onDestroy();
  }

  /**
   * Static bridge so helper classes can refresh the slot lights.
   */
  static void refreshSlotLights(SoundBoardActivity activity, int bar) {
    activity.updateSlotLights(bar);
  }

  /**
   * Sets each filled slot's button image from its engine state, then blinks the pending part
   * button and the pending variant button.
   */
  private void updateSlotLights(int bar) {
    for (int k = 0; k < currentPart.getRacksAsList().size(); k++) {
      Rack rack = (Rack) currentPart.getRacksAsList().get(k);

      for (int l = 0; l < rack.getSlotsAsList().size(); l++) {
        Slot slot = (Slot) rack.getSlotsAsList().get(l);

        if (slot.isEmpty())
          continue;
        if (engine.tryRemove(slot, false))
          slot.setButtonImage(R.drawable.btn_launch_key_normal);
        else if (engine.isActivelyQueued(slot)) {
          // A playing slot turns yellow while the playhead is inside its mute range [from, to) and
          // green otherwise; an empty range gives green.
          if (slot.getMuteToBar() - slot.getMuteFromBar() == 0F)
            slot.setButtonImage(R.drawable.btn_launch_key_green);
          else {
            double playheadBarInRack = TransportClock.getInstance().getBeatPosition();

            if (slot.getMuteToBar() > playheadBarInRack && slot.getMuteFromBar() <= playheadBarInRack)
              slot.setButtonImage(R.drawable.btn_launch_key_yellow);
            else
              slot.setButtonImage(R.drawable.btn_launch_key_green);
          }
        } else if (engine.isStopping(slot)) {
          // A stopping one-shot stays green; a stopping loop blinks red through setSlotLight.
          if (!slot.isLooped())
            slot.setButtonImage(R.drawable.btn_launch_key_green);
          else
            setSlotLight(slot, 2, bar);
        } else if (engine.isWaitingToStart(slot) && engine.isTransportStopped())
          slot.setButtonImage(R.drawable.btn_launch_key_red);
        else if (engine.isWaitingToStart(slot) && !engine.isTransportStopped())
          setSlotLight(slot, 1, bar);
      }
    }

    // onPlay passes the tick number as bar, so the pending part button toggles on ticks 1, 5, 9
    // during a bar switch and on every odd tick during a part switch.
    if (barSwitching && pendingPart != null && pendingPart != currentPart) {
      if ((bar - 1) % 4 == 0) {
        partButtons[pendingPart.getPartNo()].setSelected(!partButtons[pendingPart.getPartNo()].isSelected());
      }
    } else if (partSwitching && pendingPart != null && pendingPart != currentPart && (bar - 1) % 2 == 0) {
      partButtons[pendingPart.getPartNo()].setSelected(!partButtons[pendingPart.getPartNo()].isSelected());
    }

    // A pending variant that is already active stays lit; otherwise its button toggles on ticks 1,
    // 5, 9.
    if (engine.getPendingVariant() != null && !engine.isTransportStopped()) {
      if (engine.getActiveVariant() != null && engine.getActiveVariant() == engine.getPendingVariant() && engine.isVariantActive()) {
        variantButtons[engine.getPendingVariant().getVariantNo()].setSelected(true);
      } else if ((bar - 1) % 4 == 0) {
        variantButtons[engine.getPendingVariant().getVariantNo()].setSelected(!variantButtons[engine.getPendingVariant().getVariantNo()].isSelected());
      }
    }
  }

  /**
   * relBar is bar - 1, clamped at 0; odd values leave the image unchanged, multiples of 4 show the
   * on image for the mode (1 blink green, 2 red, 3 yellow) and the other even values show an off
   * image. Bar 1 is on, bar 3 off, bar 2 unchanged.
   */
  private static void setSlotLight(Slot slot, int mode, int bar) {
    int relBar = bar - 1;

    if (relBar < 0)
      relBar = 0;

    if (relBar % 2 == 0) {
      if (relBar % 4 == 0) {
        switch (mode) {
          case 1:
            slot.setButtonImage(R.drawable.btn_launch_key_blink_green);
            break;

          case 2:
            slot.setButtonImage(R.drawable.btn_launch_key_red);
            break;

          case 3:
            slot.setButtonImage(R.drawable.btn_launch_key_yellow);
            break;

          default:
            break;
        }
      } else if (mode == 1)
        slot.setButtonImage(R.drawable.btn_launch_key_normal_off);
      else
        slot.setButtonImage(R.drawable.btn_launch_key_blink_off);
    }
  }

  /**
   * Updates labels and values while a bar moves; master values go to the project and slot values
   * to the mapped slot, but nothing is saved until onStopTrackingTouch.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (seekBar == shuffleSeekBar && fromUser) {
      // The shuffle label adds 50 to the progress, so progress 10 shows 60%.
      shuffleLabel.setText((new StringBuilder(String.valueOf(getResources().getString(R.string.shufflepercent_label)))).append(": ")
          .append(shuffleSeekBar.getProgress() + 50).append("%").toString());
    } else if (seekBar == lowCutSeekBar) {
      lowCutLabel.setText(SampleUtils.masterLowCutLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterLowCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
    } else if (seekBar == highCutSeekBar) {
      highCutLabel.setText(SampleUtils.masterHighCutLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterHighCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
    } else if (seekBar == reverbGainSeekBar) {
      reverbGainLabel.setText(SampleUtils.reverbGainLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterReverbGain(SampleUtils.percentToFloatValue(seekBar.getProgress()));
    } else if (fromUser) {
      if (balanceBarSlots.get(seekBar) != null) {
        Slot slot = (Slot) balanceBarSlots.get(seekBar);
        slot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
        slot.getBalanceBarLabel().setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
      } else if (volumeBarSlots.get(seekBar) != null) {
        Slot slot1 = (Slot) volumeBarSlots.get(seekBar);
        slot1.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
        slot1.getVolumeBarLabel().setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
      } else if (fxSendBarSlots.get(seekBar) != null) {
        Slot slot2 = (Slot) fxSendBarSlots.get(seekBar);
        slot2.setFxSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
        slot2.getFxSendBarLabel().setText(SampleUtils.fxSendLabel(this, seekBar.getProgress()));
      } else if (reverbSendBarSlots.get(seekBar) != null) {
        Slot slot3 = (Slot) reverbSendBarSlots.get(seekBar);
        slot3.setReverbSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
        slot3.getReverbSendBarLabel().setText(SampleUtils.reverbSendLabel(this, seekBar.getProgress()));
      } else if (chorusBarSlots.get(seekBar) != null) {
        Slot slot4 = (Slot) chorusBarSlots.get(seekBar);
        slot4.setChorusFlangerSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
        slot4.getChorusSendBarLabel().setText("Chrus/Flngr Mix: " + seekBar.getProgress() + "%");
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  /**
   * Repeats the last update and persists it: master values through a UnitOfWork on the UI thread,
   * slot values on a background thread via saveSlotAsync.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (seekBar == shuffleSeekBar) {
      shuffleLabel.setText((new StringBuilder(String.valueOf(getResources().getString(R.string.shufflepercent_label)))).append(": ")
          .append(shuffleSeekBar.getProgress() + 50).append("%").toString());
    } else if (seekBar == lowCutSeekBar) {
      lowCutLabel.setText(SampleUtils.masterLowCutLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterLowCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);
      unitOfWork.markChanged(AppSession.getInstance().project);
      unitOfWork.save();
    } else if (seekBar == highCutSeekBar) {
      highCutLabel.setText(SampleUtils.masterHighCutLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterHighCut(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);
      unitOfWork.markChanged(AppSession.getInstance().project);
      unitOfWork.save();
    } else if (seekBar == reverbGainSeekBar) {
      reverbGainLabel.setText(SampleUtils.reverbGainLabel(this, seekBar.getProgress()));
      AppSession.getInstance().project.setMasterReverbGain(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);
      unitOfWork.markChanged(AppSession.getInstance().project);
      unitOfWork.save();
    } else if (balanceBarSlots.get(seekBar) != null) {
      Slot slot = (Slot) balanceBarSlots.get(seekBar);
      slot.setBalance(SampleUtils.knobToBalance(seekBar.getProgress()));
      slot.getBalanceBarLabel().setText(SampleUtils.formatVolumeKnob(this, seekBar.getProgress()));
      saveSlotAsync(slot);
    } else if (volumeBarSlots.get(seekBar) != null) {
      Slot slot1 = (Slot) volumeBarSlots.get(seekBar);
      slot1.setVolume(SampleUtils.percentToFloat(seekBar.getProgress()));
      slot1.getVolumeBarLabel().setText(SampleUtils.formatVolumePercent(this, seekBar.getProgress()));
      saveSlotAsync(slot1);
    } else if (fxSendBarSlots.get(seekBar) != null) {
      Slot slot2 = (Slot) fxSendBarSlots.get(seekBar);
      slot2.setFxSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      slot2.getFxSendBarLabel().setText(SampleUtils.fxSendLabel(this, seekBar.getProgress()));
      saveSlotAsync(slot2);
    } else if (reverbSendBarSlots.get(seekBar) != null) {
      Slot slot3 = (Slot) reverbSendBarSlots.get(seekBar);
      slot3.setReverbSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      slot3.getReverbSendBarLabel().setText(SampleUtils.reverbSendLabel(this, seekBar.getProgress()));
      saveSlotAsync(slot3);
    } else if (chorusBarSlots.get(seekBar) != null) {
      Slot slot4 = (Slot) chorusBarSlots.get(seekBar);
      slot4.setChorusFlangerSend(SampleUtils.percentToFloatValue(seekBar.getProgress()));
      slot4.getChorusSendBarLabel().setText("Chrus/Flngr Mix: " + seekBar.getProgress() + "%");
      saveSlotAsync(slot4);
    }
  }

  /**
   * Static accessor for the session project.
   */
  static Project refreshProject() {
    return AppSession.getInstance().project;
  }

  /**
   * Static bridge so helper classes can refresh the part and project names.
   */
  static void displayPartInfo(SoundBoardActivity activity, Part part, Project project) {
    activity.showPartInfo(part, project);
  }

  /**
   * Shows the part name and clears the bar count; project names longer than 12 characters get a 10
   * size font on narrow screens, and any exception, such as a null name, is swallowed.
   */
  private void showPartInfo(Part part, Project project) {
    partNameView.setText(part.getName());
    partBarsView.setText("");

    try {
      projectNameView.setText(project.getName());

      if (project.getName().length() > 12 && !AppSession.isWideScreen()) {
        projectNameView.setTextSize(10.0F);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Static bridge so helper classes can refresh the bars text.
   */
  static void updatePartBars(SoundBoardActivity activity, Part part) {
    activity.updatePartBarsText(part);
  }

  /**
   * A part with 0 bars shows an empty text instead of "0 bars".
   */
  private void updatePartBarsText(Part part) {
    if (part.getNumBars() != 0) {
      partBarsView.setText((new StringBuilder(String.valueOf(part.getNumBars()))).append(" ").append(getResources().getString(R.string.bars)).toString());
    } else {
      partBarsView.setText("");
    }
  }

  /**
   * Inflates a tab header with the given text, larger on wide screens, in the custom typeface.
   */
  private static View createTabIndicator(Context context, String s) {
    View tabsBg = LayoutInflater.from(context).inflate(R.layout.part_tabs_bg, null);
    TextView tabIndicator = (TextView) tabsBg.findViewById(R.id.tabsText);
    tabIndicator.setText(s);

    if (AppSession.isWideScreen()) {
      tabIndicator.setTextSize(16.0F);
    }
    ViewStyler.applyTypeface(tabsBg, BaseActivity.customTypeface);
    return tabsBg;
  }

  /**
   * Switches between play mode 0 and edit mode 1 and adjusts banner, media player and footer;
   * entering edit mode may return early while a recording is running.
   */
  private void setMode(int modeSetting) {
    // leaving the soundboard mode is only allowed if no recording is active
    if (modeSetting == 1) {
      // Edit mode cannot be entered while recording unless the transport is stopped, in which
      // case the recording is discarded.
      if (engine != null && variantRecording) {
        if (engine.isTransportStopped() && AppSession.getInstance().partVariant != null) {
          currentPart.getPartVariantsAsList().remove(AppSession.getInstance().partVariant);
          variantRecording = false;
          recordButton.setSelected(false);
          Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
          AppSession.getInstance().partVariant = null;

          for (int j = 0; j < variantButtons.length; j++) {
            if (variantButtons[j].isSelected())
              variantButtons[j].setSelected(false);
          }
        } else if (!engine.isTransportStopped()) {
          return;
        }
      }

      // Live recording blocks edit mode while the transport runs; when stopped it is turned off
      // first.
      if (engine != null && engine.isRecording()) {
        if (!engine.isTransportStopped()) {
          return;
        }

        engine.setRecording(false);
        recordButton.setSelected(false);
        Toast.makeText(this, getResources().getString(R.string.live_recording_turned_off), Toast.LENGTH_SHORT).show();
      }

      // A queued or active variant is cancelled on the way into edit mode.
      if (isQueueActive()) {
        cancelVariantSelection();
        AppSession.getInstance().partVariant = null;
      }

      // A stopped engine drops all queued slots on entering edit mode.
      if (engine != null && engine.isTransportStopped()) {
        engine.clearAllSlots();
      }
    }
    soundboardMode = modeSetting;

    // Play mode hides the banner and shows the media player and footer; premium users also get
    // immersive mode.
    if (modeSetting == 0) {
      slotsTabs.refreshSlotStates();
      musicButton.setSelected(true);
      configureButton.setSelected(false);

      if (bannerLayout != null) {
        bannerLayout.setVisibility(View.GONE);
      }
      mediaPlayerView.setVisibility(View.VISIBLE);
      footerView.setVisibility(View.VISIBLE);

      if (isTablet)
        applyImmersiveMode();
    } else {
      // Edit mode shows the banner and hides the media player for non-premium users; premium users
      // lose the footer instead.
      slotsTabs.revealRacks();
      musicButton.setSelected(false);
      configureButton.setSelected(true);

      if (!isTablet) {
        if (bannerLayout != null) {
          bannerLayout.setVisibility(View.VISIBLE);
        }
        mediaPlayerView.setVisibility(View.GONE);
      } else {
        footerView.setVisibility(View.GONE);
        applyImmersiveMode();
      }
    }
  }

  /**
   * Opens the edit part dialog with name, tempo, apply-to-all (checked by default), shuffle
   * on/off, shuffle percent and 8ths or 16ths; ApplyPartSettingsClickListener applies the values
   * on OK.
   */
  private void showEditPartDialog() {
    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View partDetailsView = factory.inflate(R.layout.edit_bpm_dialog, null);
    final EditText partNameInput = (EditText) partDetailsView.findViewById(R.id.partname_edit);
    partNameInput.setText(currentPart.getName());
    final EditText bpmInput = (EditText) partDetailsView.findViewById(R.id.partbpm_edit);
    bpmInput.setText("" + currentPart.getBpm());
    final CheckBox applyBpmToAllCheckbox = ((CheckBox) partDetailsView.findViewById(R.id.changebpmforall_checkbox));
    applyBpmToAllCheckbox.setChecked(true);
    final CheckBox applyShuffleCheckbox = ((CheckBox) partDetailsView.findViewById(R.id.shuffle_checkbox));
    applyShuffleCheckbox.setChecked(currentPart.isShuffle());
    // The shuffleSeekBar field is pointed at this dialog's bar, so onProgressChanged and
    // onStopTrackingTouch recognise it.
    shuffleSeekBar = (SeekBar) partDetailsView.findViewById(R.id.shufflepercent);
    shuffleSeekBar.setOnSeekBarChangeListener(this);
    shuffleSeekBar.setProgress(currentPart.getShufflePercent());
    shuffleLabel = (TextView) partDetailsView.findViewById(R.id.shufflepercent_label);
    shuffleLabel.setText((new StringBuilder(String.valueOf(getResources().getString(R.string.shufflepercent_label)))).append(": ")
        .append(shuffleSeekBar.getProgress() + 50).append("%").toString());
    final RadioButton radio8ths = (RadioButton) partDetailsView.findViewById(R.id.shuffleOption8ths);
    final RadioButton radio16ths = (RadioButton) partDetailsView.findViewById(R.id.shuffleOption16ths);

    if (currentPart.isShuffle8ths()) {
      radio8ths.setChecked(true);
    } else {
      radio16ths.setChecked(true);
    }
    partBarsView.setText("");

    // Focus goes to the name field for an unnamed part and to the tempo field otherwise.
    if (currentPart.getName() == null)
      partNameInput.requestFocus();
    else
      bpmInput.requestFocus();
    ViewStyler.applyTypeface(partDetailsView, BaseActivity.customTypeface);
    new ConfirmDialogBuilder(this, popupTheme).setTitle(getResources().getString(R.string.title_edit_part)).setView(partDetailsView)
        .setPositiveButton(getResources().getString(R.string.ok),
            new ApplyPartSettingsClickListener(this, partNameInput, bpmInput, applyBpmToAllCheckbox, applyShuffleCheckbox, radio8ths))
        .setNegativeButton(getResources().getString(R.string.cancel), new CloseDialogClickListener(this)).show();
  }

  /**
   * Starts the switch to another part, or cancels a switch in progress.
   */
  public final void switchPart(Part part) {
    // no stop or switch during the critical phase of a pending start
    if (engine != null && !engine.isTransportStopped() && TransportClock.getInstance().getBeatPosition() < partStartBar) {
      // While the playhead has not yet reached partStartBar of a running transport, the call is
      // ignored.
      return;
    }

    // A call during a switch cancels it if the switch point has not been passed: a running load
    // thread is told to cancel and joined, otherwise the engine's pending delay and part switch
    // are cleared and deferred slots resume. The handler message is sent in both cases.
    if (partSwitching) {
      if (!switchPending) {
        partSwitching = false;
        barSwitching = false;

        if (partSwitchThread.isAlive()) {
          try {
            SampleCache.INSTANCE.cancelRequested = true;
            partSwitchThread.join();
          } catch (Exception e) {

          }
        } else {
          TransportClock.getInstance().clearPendingDelay();
          engine.clearPartSwitch();
          engine.resumeDeferredSlots();
        }
      }
      uiHandler.sendEmptyMessage(4);
    } else if (part != currentPart) {
      // The part is reloaded unless the old part is still finishing and the target is that same
      // previousPart, in which case PartSaveTask runs instead.
      boolean partReloaded = oldPartDone || previousPart == null || previousPart != part;
      partSwitching = true;
      pendingPart = part;
      // The cancel flag is cleared before the new thread starts, so a previous cancel does not
      // stop it.
      SampleCache.INSTANCE.cancelRequested = false;

      if (partReloaded) {
        partSwitchThread = new Thread(new ReloadPartRunnable(this, part));
        partSwitchThread.start();
      } else {
        partSwitchThread = new Thread(new PartSaveTask(this));
        partSwitchThread.start();
      }
    }
  }

  /**
   * Completes a switch: hides progress panels, shows the first tab, makes pendingPart current,
   * resets bar counts and labels, forces edit mode for a part without data, rebinds listeners,
   * restarts the timer thread and labels the variant buttons.
   */
  public final void finishPartSwitch() {
    AppSession.getInstance().fxList = null;

    for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
      for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
        if (slot.getProgressPanel() != null) {
          slot.getProgressPanel().setVisibility(View.GONE);
        }
      }
    }

    tabHost.setCurrentTab(0);
    AppSession.getInstance().partVariant = null;

    // The timer thread is stopped and joined before the part changes.
    if (clockThread != null) {
      try {
        clockThread.stopTimer();
        clockThread.join();
      } catch (InterruptedException e) {

      }
    }

    partSwitching = false;
    // The new part counts its bars from the switch bar; with playheadBar 32 a slot in it whose
    // slotNumBars is 4 is queued at bar 36.
    partStartBar = playheadBar;
    partButtons[currentPart.getPartNo()].setSelected(false);
    partButtons[pendingPart.getPartNo()].setSelected(true);
    currentPart = pendingPart;
    placeholderVariant.setPart(currentPart);
    // reset numBars because next part might have lesser bars
    currentPart.setNumBars(0);
    currentPart.setSlotNumBars(0);
    pendingPart = null;
    bpmButton.setText(String.valueOf(currentPart.getBpm()) + " BPM");
    showPartInfo(currentPart, AppSession.getInstance().project);
    slotsTabs.setPart(currentPart);

    boolean containsData = false;

    if (currentPart.getRacksAsList().size() > 0) {
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        if (rack.getSlotsAsList().size() > 0) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            if (!slot.isEmpty()) {
              containsData = true;
              break;
            }
          }

          if (containsData) {
            break;
          }
        }
      }
    }

    if (containsData) {
      slotsTabs.refreshTabs(soundboardMode);
      musicButton.setVisibility(View.VISIBLE);
    } else {
      // A part whose slots are all empty forces edit mode by setting soundboardMode directly,
      // without the recording checks in setMode.
      soundboardMode = 1;
      slotsTabs.refreshTabs(soundboardMode);
      musicButton.setVisibility(View.INVISIBLE);
    }

    if (soundboardMode == 0) {
      musicButton.setSelected(true);
      configureButton.setSelected(false);
    } else {
      musicButton.setSelected(false);
      configureButton.setSelected(true);
    }

    bindClickListeners();

    if (clockThread != null) {
      clockThread.stopTimer();
    }

    // The engine's variant state is finished before the new timer thread starts.
    engine.finishVariant();
    clockThread = new PlaybackTimerThread(this, (byte) 0);
    clockThread.start();

    // All five variant buttons are reset first; only indexes 0 to 3 are labelled again below, so
    // the fifth keeps its reset look.
    for (int i = 0; i < variantButtons.length; i++) {
      variantButtons[i].setBackgroundResource(R.drawable.btn_red_disabled);
      variantButtons[i].setSelected(false);
    }

    for (int i = 0; i < 4; i++) {
      String label;

      switch (i) {
        case 0:
          label = "A";
          break;

        case 1:
          label = "B";
          break;

        case 2:
          label = "C";
          break;

        case 3:
          label = "D";
          break;

        default:
          label = null;
          break;
      }
      boolean variantFound = false;

      for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
        if (partVariant.getVariantNo() == i && !partVariant.isEmpty()) {
          variantFound = true;
          variantButtons[partVariant.getVariantNo()].setBackgroundResource(R.drawable.btn_blue);

          if (label != null) {
            variantButtons[partVariant.getVariantNo()]
                .setText((new StringBuilder(String.valueOf(label))).append(" ").append(partVariant.getNumBars()).toString());
          }
          break;
        }
      }

      // A letter without a non-empty variant shows only the letter, such as "C".
      if (!variantFound) {
        variantButtons[i].setText(label);
      }
    }

    // The variants are sorted by number so the lowest one is tried first; it starts only while the
    // transport runs, it is non-empty and a variant is queued or active.
    if (currentPart.getPartVariantsAsList().size() > 0 && !engine.isTransportStopped()) {
      Collections.sort(currentPart.getPartVariantsAsList(), PartVariant.byVariantNoComparator);

      if (!((PartVariant) currentPart.getPartVariantsAsList().get(0)).isEmpty() && isQueueActive()) {
        startVariant((PartVariant) currentPart.getPartVariantsAsList().get(0));
      }
    }
  }

  /**
   * Prepares a new part at the given number with the current tempo and opens the create dialog;
   * PartCreateClickListener does the creation, and copy-all-slots is checked by default.
   */
  private void createPart(int partNo) {
    pendingPart = new Part();
    pendingPart.setBpm(currentPart.getBpm());
    pendingPart.setPartNo(partNo);
    pendingPart.setProject(AppSession.getInstance().project);
    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View partDetailsView = factory.inflate(R.layout.create_part_dialog, null);
    final EditText partNameInput = (EditText) partDetailsView.findViewById(R.id.partname_edit);
    partNameInput.setText("");
    final EditText bpmInput = (EditText) partDetailsView.findViewById(R.id.partbpm_edit);
    bpmInput.setText("" + currentPart.getBpm());
    partNameInput.requestFocus();
    final CheckBox copyAllSlotsCheckbox = ((CheckBox) partDetailsView.findViewById(R.id.copyallslots_checkbox));
    copyAllSlotsCheckbox.setChecked(true);
    // The title shows the 1-based number, so part number 2 reads "… 3".
    new ConfirmDialogBuilder(this, popupTheme)
        .setTitle((new StringBuilder(String.valueOf(getResources().getString(R.string.title_create_part)))).append(" ").append(partNo + 1).toString())
        .setView(partDetailsView)
        .setPositiveButton(getResources().getString(R.string.ok),
            new PartCreateClickListener(this, partNameInput, bpmInput, copyAllSlotsCheckbox, partNo))
        .setNegativeButton(getResources().getString(R.string.cancel), new CancelDialogListener(this)).show();
  }

  /**
   * An empty slot is persisted with its rack if new, marked looped and opened in the slot editor;
   * a filled slot gets a dialog for rack name, slot name, loop, stacking and instrument group.
   */
  private void editSlot(Slot slot) {
    if (slot.isEmpty()) {
      if (slot.getId() == null) {
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);
        slot.save(unitOfWork);
        slot.getRack().write(unitOfWork);
        unitOfWork.save();
      }

      slot.setLooped(true);
      openSlotEditor(slot);
    } else {
      LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View slotDetailsView = factory.inflate(R.layout.edit_slot_dialog, null);
      final EditText rackNameInput = (EditText) slotDetailsView.findViewById(R.id.rackname_edit);
      rackNameInput.setText(slot.getRack().getName());
      final EditText slotNameInput = (EditText) slotDetailsView.findViewById(R.id.slotname_edit);
      slotNameInput.setText(slot.getName());
      final CheckBox loopedCheckbox = ((CheckBox) slotDetailsView.findViewById(R.id.slotlooped_checkbox));
      final CheckBox groupCheckbox = ((CheckBox) slotDetailsView.findViewById(R.id.slotstacked_checkbox));
      final EditText instrumentGroupInput = (EditText) slotDetailsView.findViewById(R.id.instrumentgroup_edit);
      // Instrument group 0 shows as an empty field.
      instrumentGroupInput.setText(slot.getInstrumentGroup() != 0 ? "" + slot.getInstrumentGroup() : "");
      loopedCheckbox.setChecked(slot.isLooped());
      groupCheckbox.setChecked(slot.isStacked());

      if (slot.getRack().getName() == null || "".equals(slot.getRack().getName())) {
        rackNameInput.requestFocus();
      } else if (slot.getName() == null || "".equals(slot.getName())) {
        slotNameInput.requestFocus();
      }
      ViewStyler.applyTypeface(slotDetailsView, BaseActivity.customTypeface);
      AlertDialog.Builder builder = new ConfirmDialogBuilder(this, popupTheme)
          .setTitle((new StringBuilder(String.valueOf(getResources().getString(R.string.title_edit_slot)))).append("                               ")
              .toString())
          .setView(slotDetailsView)
          .setNeutralButton(
              getResources().getString(R.string.edit_with_points),
              new SlotEditApplyListener(this, rackNameInput, slotNameInput, instrumentGroupInput, slot, loopedCheckbox, groupCheckbox))
          .setNegativeButton(getResources().getString(R.string.cancel), new CancelSlotDialogListener(this));

      // The plain OK button is offered only for a persisted slot that has samples; the neutral
      // button applies the values and continues to the editor.
      if (slot.getId() != null && slot.getSamplesInSlot() != null && slot.getSamplesInSlot().size() > 0) {
        builder.setPositiveButton(getResources().getString(R.string.ok),
            new SlotEditApplyQuietListener(this, rackNameInput, slotNameInput, instrumentGroupInput, slot, loopedCheckbox, groupCheckbox));
      }
      builder.show();
    }
  }

  /**
   * Static bridge so helper classes can open the slot editor.
   */
  static void startSlotEditor(SoundBoardActivity activity, Slot slot) {
    activity.openSlotEditor(slot);
  }

  /**
   * Stores the slot in AppSession, builds the preview list of looped slots and starts
   * SlotEditActivity with request code 3 and the part start bar as an extra.
   */
  private void openSlotEditor(Slot slot) {
    AppSession.getInstance().slot = slot;
    List fxList = new ArrayList();

    // A running, busy engine previews the looped slots that are playing; otherwise the looped
    // slots that wait to start are used.
    if (!engine.isTransportStopped() && !engine.isIdle()) {
      // collect the playing looped slots for the slot preview
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        for (Slot rackSlot : (List<Slot>) rack.getSlotsAsList()) {
          if (rackSlot.isLooped() && !rackSlot.isEmpty() && engine.isActivelyQueued(rackSlot)) {
            fxList.add(rackSlot);
          }
        }
      }
    } else {
      // collect the queued looped slots for the slot preview
      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        for (Slot rackSlot : (List<Slot>) rack.getSlotsAsList()) {
          if (rackSlot.isLooped() && !rackSlot.isEmpty() && engine.isWaitingToStart(rackSlot)) {
            fxList.add(rackSlot);
          }
        }
      }
    }

    // The edited slot is added for preview if it is not already among the looped ones and
    // remembered so it is not queued again later.
    if (!fxList.contains(slot)) {
      editedSlot = slot;
      fxList.add(slot);
    } else {
      editedSlot = null;
    }
    AppSession.getInstance().fxList = fxList;
    Intent intent = new Intent(this, SlotEditActivity.class);
    intent.putExtra("currentPartStartBar", partStartBar);
    // Request code 3 has no branch of its own in onActivityResult, which then only sets
    // skipNextResult.
    startActivityForResult(intent, 3);
  }

  /**
   * While the transport runs it does the full stop and UI reset; in every case slots are released,
   * a looping session timer is stopped and tryShowInterstitial runs.
   */
  @Override
  public final void onTick() {
    if (!engine.isTransportStopped()) {
      maybeShowInterstitial(false);
      resetPlayheadUI();
      faderCompound.setVisibility(View.GONE);
      bpmButton.setVisibility(View.VISIBLE);
    }
    refreshSlots();

    if (AppSession.getInstance().isLooping) {
      AppSession.getInstance().stopTimer();
    }
    tryShowInterstitial();
  }

  /**
   * Each save runs on its own new thread.
   */
  private void saveSlotAsync(Slot slot) {
    new Thread(new SlotSaveTask(this, slot)).start();
  }

  /**
   * Builds context menus for slots, part buttons and variant buttons; in move mode only the hint
   * toast appears. Returning without adding items leaves the menu empty.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (!slotMoveMode) {
      Slot selectedSlot = null;

      for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
        for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
          if (slot.getButtonGo() == v) {
            selectedSlot = slot;
            break;
          }
        }
      }

      if (selectedSlot != null) {
        // An unsaved slot opens the editor directly when the clipboard holds no slot; otherwise
        // the menu offers edit and paste.
        if (selectedSlot.getId() == null) {
          if (!AppSession.getInstance().getProfile().hasSlot()) {
            editSlot(selectedSlot);
            return;
          }

          AppSession.getInstance().slot = selectedSlot;
          menu.setHeaderTitle(getResources().getString(R.string.new_slot));
          menu.add(0, 0, 0, getResources().getString(R.string.title_edit_slot));
          menu.add(0, 4, 0, getResources().getString(R.string.paste_slot));
          return;
        }

        AppSession.getInstance().slot = selectedSlot;

        // A saved slot long-pressed in play mode while the transport runs opens the mixer (request
        // 5) instead of a menu.
        if (engine != null && !engine.isTransportStopped() && soundboardMode == 0) {
          startActivityForResult(new Intent(this, SlotMixerActivity.class), 5);
          return;
        }

        menu.setHeaderTitle(selectedSlot.getName());
        menu.add(0, 88, 0, "Mixer Overlay");
        menu.add(0, 0, 0, getResources().getString(R.string.title_edit_slot));
        menu.add(0, 5, 0, getResources().getString(R.string.copy_to_clipboard));
        menu.add(0, 2, 0, getResources().getString(R.string.edit_sampleinslot));
        menu.add(0, 1, 0, getResources().getString(R.string.choose_slot_color));

        // Move is offered only in edit mode.
        if (soundboardMode == 1) {
          menu.add(0, 3, 0, getResources().getString(R.string.move_slot));
        }
        menu.add(0, 10, 0, getResources().getString(R.string.delete_slot));
        return;
      }

      // Part menus exist only while the transport is stopped.
      if (engine != null && !engine.isTransportStopped()) {
        return;
      }

      for (int i = 0; i < partButtons.length; i++) {
        if (v == partButtons[i]) {
          for (Part part : (List<Part>) AppSession.getInstance().project.getPartsAsList()) {
            if (part.getPartNo() == i) {
              AppSession.getInstance().part = part;
              menu.setHeaderTitle(part.getName());

              // Edit and copy are offered only for the current part, delete only for the others;
              // move is always offered.
              if (part == currentPart)
                menu.add(0, 13, 0, getResources().getString(R.string.title_edit_part));
              if (part == currentPart)
                menu.add(0, 11, 0, getResources().getString(R.string.copy_part));
              menu.add(0, 12, 0, getResources().getString(R.string.move_part));
              if (part != currentPart)
                menu.add(0, 20, 0, getResources().getString(R.string.delete_part));
              return;
            }
          }

          // An empty part number opens the create dialog when no part is on the clipboard;
          // otherwise the number is kept in slotIndex for create or paste.
          if (AppSession.getInstance().getProfile().part == null) {
            createPart(i);
            return;
          }

          AppSession.getInstance().slotIndex = i;
          menu.add(0, 15, 0, getResources().getString(R.string.create_part));
          menu.add(0, 14, 0, getResources().getString(R.string.paste_part));
          return;
        }
      }

      for (int i = 0; i < variantButtons.length; i++) {
        if (v == variantButtons[i]) {
          // Delete is offered only for a non-empty variant and not during variant recording.
          if (!variantRecording) {
            for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
              if (partVariant.getVariantNo() == i && !partVariant.isEmpty()) {
                AppSession.getInstance().partVariant = partVariant;
                menu.add(0, 24, 0, getResources().getString(R.string.delete_variant));
              }
            }
          }
          return;
        }
      }
      return;
    }

    currentToast = Toast.makeText(this, getResources().getString(R.string.selectTargetSlotForMove), Toast.LENGTH_SHORT);
    currentToast.show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Runs the menu entry by id: 88 mixer, 0 edit slot, 1 color, 2 slot editor, 3 move, 4 paste
    // slot, 5 copy slot, 10 delete slot, 11 copy part, 12 move part, 13 edit part, 14 paste part,
    // 15 create part, 20 delete part, 24 delete variant.
    if (item.getItemId() == 88) {
      startActivityForResult(new Intent(this, SlotMixerActivity.class), 5);
    } else if (item.getItemId() == 0) {
      editSlot(AppSession.getInstance().slot);
    } else if (item.getItemId() == 1) {
      startActivityForResult(new Intent(this, ColorChooserActivity.class), 1);
    } else if (item.getItemId() == 2) {
      openSlotEditor(AppSession.getInstance().slot);
    } else if (item.getItemId() == 3) {
      currentToast = Toast.makeText(this, getResources().getString(R.string.selectTargetSlotForMove), Toast.LENGTH_SHORT);
      currentToast.show();
      // Move mode stays on until the next slot tap or back press.
      slotMoveMode = true;
    } else if (item.getItemId() == 4) {
      Slot targetSlot = AppSession.getInstance().slot;

      // Pasting works only into an unsaved slot with a clipboard slot; the target's rack and part
      // are saved first if they are new, then the samples restart.
      if (targetSlot.getId() == null && AppSession.getInstance().getProfile().hasSlot()) {
        Slot srcSlot = AppSession.getInstance().getProfile().slot;

        if (srcSlot != null) {
          UnitOfWork unitOfWork = new UnitOfWork(appStatus);
          srcSlot.copyTo(targetSlot, unitOfWork, false);

          if (targetSlot.getRack().getId() == null) {
            targetSlot.getRack().write(unitOfWork);
          }

          if (targetSlot.getRack().getPart().getId() == null) {
            targetSlot.getRack().getPart().save(unitOfWork);
          }
          unitOfWork.save();
          currentPart.getBpm();
          targetSlot.restartSamples();
        }
      }
    } else if (item.getItemId() == 5) {
      // The clipboard keeps a reference to the slot object itself.
      AppSession.getInstance().getProfile().slot = AppSession.getInstance().slot;
      Toast.makeText(this, getResources().getString(R.string.slot_copied_to_clipboard), Toast.LENGTH_SHORT).show();
    } else if (item.getItemId() == 10) {
      new AlertDialog.Builder(this, popupTheme).setTitle(AppSession.getInstance().slot.getName())
          .setMessage(getResources().getString(R.string.delete_slot_confirm))
          .setPositiveButton(getResources().getString(R.string.ok), new ShowDialogClickListener(this))
          .setNegativeButton(getResources().getString(R.string.cancel), new DeleteSlotCancelListener(this)).show();
    } else if (item.getItemId() == 11) {
      AppSession.getInstance().getProfile().part = currentPart;
      Toast.makeText(this, getResources().getString(R.string.part_copied_to_clipboard), Toast.LENGTH_SHORT).show();
    } else if (item.getItemId() == 12) {
      startActivityForResult(new Intent(this, PartSelectActivity.class), 2);
    } else if (item.getItemId() == 13) {
      showEditPartDialog();
    } else if (item.getItemId() == 14) {
      // create a new part from the clipboard part
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);
      // Paste part creates a new part at the stored number, copies the clipboard part into it,
      // enables its button and switches to it.
      Part targetPart = new Part();
      targetPart.setPartNo(AppSession.getInstance().slotIndex);
      targetPart.setProject(AppSession.getInstance().project);
      AppSession.getInstance().getProfile().part.copyTo(targetPart, unitOfWork, appStatus, false);
      partButtons[targetPart.getPartNo()].setEnabled(true);
      unitOfWork.save();
      switchPart(targetPart);
    } else if (item.getItemId() == 15) {
      createPart(AppSession.getInstance().slotIndex);
    } else if (item.getItemId() == 20) {
      new AlertDialog.Builder(this, popupTheme).setTitle(AppSession.getInstance().part.getName())
          .setMessage(getResources().getString(R.string.delete_part_confirm))
          .setPositiveButton(getResources().getString(R.string.ok), new ResetClickListener(this))
          .setNegativeButton(getResources().getString(R.string.cancel), new DeletePartCancelListener(this)).show();
    } else if (item.getItemId() == 24) {
      new AlertDialog.Builder(this, popupTheme).setTitle(getResources().getString(R.string.delete_part_variant))
          .setMessage(getResources().getString(R.string.delete_part_variant_confirm))
          .setPositiveButton(getResources().getString(R.string.ok), new ClearVariantClickListener(this))
          .setNegativeButton(getResources().getString(R.string.cancel), new SkipClickListener(this)).show();
    }
    return true;
  }

  /**
   * Detaches the part, drops it from the project and the session, and resets its button to the
   * disabled look with its 1-based number, so part 2 shows "3".
   */
  static void deletePart(SoundBoardActivity activity, Part part) {
    UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
    part.detach(unitOfWork, activity.appStatus);
    unitOfWork.save();
    AppSession.getInstance().part = null;
    AppSession.getInstance().project.getPartsAsList().remove(part);
    activity.partButtons[part.getPartNo()].setBackgroundResource(R.drawable.btn_red_disabled);
    activity.partButtons[part.getPartNo()].setText("" + (part.getPartNo() + 1));
  }

  /**
   * Applies child activity results by request code: 1 color, 2 part move, 4 and 6 fx settings, 5
   * mixer. Except where a branch returns early, skipNextResult is set at the end.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      String color = data.getStringExtra("color");
      Slot slot = AppSession.getInstance().slot;

      if (slot != null && color != null) {
        slot.setColor(color);
        // The stored color string is also applied to the button right away.
        slot.getButtonGo().setBackgroundColor(Color.parseColor(color));
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);
        slot.save(unitOfWork);
        unitOfWork.save();
      }
    } else if (requestCode == 2) {
      Part srcPart = AppSession.getInstance().part;
      // A whole target N moves the part straight to number N - 1; a fractional target inserts it
      // and shifts the parts in between. 0.0, also the default without an extra, does nothing.
      float targetPartNo = data.getFloatExtra("part", 0.0F);

      if (targetPartNo == 0.0F)
        return;

      UnitOfWork unitOfWork = new UnitOfWork(appStatus);

      if (targetPartNo != (int) targetPartNo) {
        // a fractional target inserts the part between two parts and shifts the parts in between
        int srcIndex = srcPart.getPartNo();
        int newPartNo = (int) targetPartNo;

        if (newPartNo != 0 && newPartNo > srcIndex) {
          --newPartNo;
        }

        // Trace for src 2 and target 0.5: newPartNo 0, moving down, limit 3; src becomes 0, part 0
        // becomes 1, part 1 becomes 2, then no part is left at 2 and the loop stops.
        boolean movingUp = srcPart.getPartNo() <= newPartNo;
        int limit = movingUp ? newPartNo - srcIndex + 1 : srcIndex - newPartNo + 1;

        for (int i = 0; i < limit; i++) {
          boolean foundTarget = false;

          for (Part targetPart : (List<Part>) AppSession.getInstance().project.getPartsAsList()) {
            if (targetPart.getPartNo() == newPartNo) {
              srcPart.setPartNo(newPartNo);
              srcPart.save(unitOfWork);
              srcPart = targetPart;
              foundTarget = true;
              break;
            }
          }

          // no more parts to shift
          if (!foundTarget) {
            srcPart.setPartNo(newPartNo);
            srcPart.save(unitOfWork);
            break;
          }

          if (movingUp)
            --newPartNo;
          else
            ++newPartNo;
        }
      } else {
        // Example: target 3.0 gives part number 2.
        srcPart.setPartNo((int) targetPartNo - 1);
        srcPart.save(unitOfWork);
      }
      unitOfWork.save();
      // Sorted by part number so list order matches the buttons before they are relabelled.
      Collections.sort(AppSession.getInstance().project.getPartsAsList(), Part.partNoComparator);
      refreshPartButtons();
    } else if (requestCode == 4) {
      FxSetting fxSetting = AppSession.getInstance().fxSetting;
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);

      // A new setting with an fx id above 0 is saved, together with its part if that is new; an
      // existing one is marked changed; an fx id of 0 or less is not persisted.
      if (fxSetting.getId() == null && fxSetting.getFxId() > 0) {
        if (fxSetting.getPart().getId() == null)
          fxSetting.getPart().save(unitOfWork);
        fxSetting.save(unitOfWork);
        unitOfWork.save();
      } else if (fxSetting.getFxId() > 0) {
        unitOfWork.markChanged(fxSetting);
        unitOfWork.save();
      }
      slotsTabs.reloadSlotList();
    } else if (requestCode == 6) {
      FxSetting fxSetting = AppSession.getInstance().fxSetting;
      UnitOfWork unitOfWork = new UnitOfWork(appStatus);

      if (fxSetting.getId() == null && fxSetting.getFxId() > 0) {
        if (fxSetting.getPart().getId() == null)
          fxSetting.getPart().save(unitOfWork);
        fxSetting.save(unitOfWork);
        unitOfWork.save();
      } else if (fxSetting.getFxId() > 0) {
        unitOfWork.markChanged(fxSetting);
        unitOfWork.save();
      }
      slotsTabs.reloadSlotList();
    } else if (requestCode == 5) {
      Slot slotItem = AppSession.getInstance().slot;

      if (slotItem != null) {
        UnitOfWork unitOfWork = new UnitOfWork(appStatus);
        unitOfWork.markChanged(slotItem);
        unitOfWork.save();

        // The mixer can ask to continue to the slot editor, which returns before skipNextResult is
        // set.
        if (data != null && data.getBooleanExtra("edit", false)) {
          openSlotEditor(slotItem);
          return;
        }
      }
    }

    skipNextResult = true;
  }

  /**
   * Back cancels move mode first, then leaves the mixer tab, then asks before quitting with a
   * running transport; otherwise it saves the project, mutes the session and leaves.
   */
  @Override
  public void onBackPressed() {
    if (slotMoveMode) {
      currentToast = Toast.makeText(this, getResources().getString(R.string.slotmovecancelled), Toast.LENGTH_SHORT);
      currentToast.show();
      slotMoveMode = false;
    } else if (tabHost.getCurrentTab() == 1) {
      tabHost.setCurrentTab(0);
    } else if (engine != null && !engine.isTransportStopped() && !isFinishing()) {
      new AlertDialog.Builder(this, popupTheme)
          .setTitle(getResources().getString(R.string.app_name))
          .setMessage(getResources().getString(R.string.confirmquitproject))
          .setNegativeButton(getResources().getString(R.string.cancel), null)
          .setPositiveButton(getResources().getString(R.string.ok), new ConfirmDialogClickListener(this))
          .show();
    } else {
      saveProject();
      AppSession.getInstance().isMuted = true;
      super.onBackPressed();
    }
  }

  /**
   * Called by the engine on every playback step; updates the timer, part switching and the slot displays.
   */
  @Override
  public final void onPlay(double transportBar, StepSequence barInfo) {
    // Stored on every call, before the running check.
    lastBarInfo = barInfo;

    if (!engine.isTransportStopped()) {
      // Example with 4 beats per bar and 4 steps per beat at transportBar 2.375: bar 3, fraction
      // 0.375, beat int(1.5) + 1 = 2, tick int(0.125 * 16) + 1 = 3, shown as "3.2.3".
      int timerBar = (int) transportBar + 1;
      double barFraction = transportBar - timerBar + 1.0;
      int timerBeat = (int) (TransportClock.getInstance().stepsPerBeat * barFraction * TransportClock.getInstance().beatsPerBar
          / TransportClock.getInstance().stepsPerBeat) + 1;
      int timerTick = (int) ((barFraction - (timerBeat - 1) * (1.0 / TransportClock.getInstance().beatsPerBar))
          * TransportClock.getInstance().stepsPerBeat * TransportClock.getInstance().beatsPerBar) + 1;
      StringBuffer timerText = new StringBuffer(12).append(timerBar).append(".").append(timerBeat).append(".").append(timerTick);
      partTimerView.setText(timerText);
      double beatPosition = TransportClock.getInstance().getBeatPosition();

      // The switch logic runs only while a bar switch is on, a switch is pending or the old part
      // is still finishing.
      if (barSwitching || switchPending || !oldPartDone) {
        int quantizeThreshold = 4;

        // A beat shorter than 400 ms raises the threshold from 4 to 5 quantize steps.
        if ((int) TransportClock.getInstance().beatMillis < 400)
          quantizeThreshold = 5;

        if (partSwitching && barSwitching) {
          // Distance in bars from the playhead to the planned start. With step 0.125 and threshold
          // 4: 0.3 moves the start later, 1.0 finishes the switch now, 3.0 waits for later steps.
          double diff = playheadBar - beatPosition;

          if (!(diff < quantizeBars * quantizeThreshold) && (!(diff < quantizeBars) || !queuedMode)) {
            if ((diff >= quantizeThreshold * quantizeBars || diff >= quantizeBars && queuedMode) && diff < quantizeLimit) {
              finishPartSwitch();
              // After finishing, the old part is marked unfinished and the switch pending, so the
              // branches below take over.
              oldPartDone = false;
              switchPending = true;
              partSwitching = false;
              barSwitching = false;
            }
          } else {
            // too close to the switch point, move it to the next start
            playheadBar = computeNextStartBar();
          }
        } else if (switchPending && playheadBar - beatPosition < 0.0625) {
          // Close to the switch the engine takes the new part's tempo if it differs; the early
          // return skips the rest of this step.
          if (TransportClock.getInstance().getBpm() != currentPart.getBpm())
            engine.setBpm(currentPart.getBpm());
          switchPending = false;
          return;
        }

        // stop the looped slots of the previous part
        if (!oldPartDone) {
          // The previous part's looped slots are released when the transport is exactly 1/8 bar
          // before the start, and the engine's part switch is cleared.
          if (playheadBar - transportBar == 0.125 && previousPart != null) {
            String partMsg = "Finally Dequeuing looped slots for oldPart:  " + previousPart.getName();

            for (Rack rack : (List<Rack>) previousPart.getRacksAsList()) {
              for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
                if (slot.isLooped() && engine.isActivelyQueued(slot)) {
                  String slotName = "Stopping " + slot.getName();
                  releaseSlot(slot);
                }
              }
            }

            engine.clearPartSwitch();
          }

          // Once the playhead reaches the start, the old part is done and RefreshPartsRunnable
          // runs on a background thread.
          if (playheadBar - beatPosition <= 0.0) {
            oldPartDone = true;
            previousPart = null;
            new Thread(new RefreshPartsRunnable(this)).start();
          }
        }
      }

      // Progress panels are updated only with the metronome on; each shows bars played since the
      // slot's deferred start plus one beat length.
      if (AppSession.getInstance().isMetronomeOn) {
        for (int k = 0; k < currentPart.getRacksAsList().size(); k++) {
          Rack rack = (Rack) currentPart.getRacksAsList().get(k);

          for (int l = 0; l < rack.getSlotsAsList().size(); l++) {
            Slot slot = (Slot) rack.getSlotsAsList().get(l);

            if (!slot.isEmpty() && slot.getProgressPanel() != null) {
              if (engine.tryRemove(slot, false)) {
                slot.getProgressPanel().setCurrentValue(0F);
              } else if (engine.isActivelyQueued(slot)) {
                if (engine.getDeferredStart(slot) != null) {
                  slot.getProgressPanel().setLoopState(1);
                  float progress = (float) transportBar - engine.getDeferredStart(slot) + engine.getBeatLength();

                  // A negative start offset shifts progress back and wraps into the slot; a single
                  // subtraction wraps overflow, so a 4-bar slot started at 8 shows 1.75 at
                  // transport 13.5 with beat length 0.25.
                  if (slot.getStartBarDiff() < 0F) {
                    progress += slot.getStartBarDiff();

                    if (progress < 0F) {
                      progress += slot.getBars();
                    }
                  }

                  if (progress > slot.getBars()) {
                    progress -= slot.getBars();
                  }

                  slot.getProgressPanel().setCurrentValue(progress);
                }
              } else if (engine.isStopping(slot)) {
                if (engine.getDeferredStart(slot) != null) {
                  float progress = (float) transportBar - engine.getDeferredStart(slot) + engine.getBeatLength();
                  slot.getProgressPanel().setLoopState(2);
                  slot.getProgressPanel().setCurrentValue(progress);
                }
              } else if (engine.isWaitingToStart(slot)) {
                // A one-shot still sounding from an earlier start shows its play progress;
                // otherwise the panel counts toward the queued bar, so a 4-bar slot queued for 16
                // shows 2 at transport 14.
                if (!slot.isLooped() && engine.getDeferredStart(slot) != null && engine.getDeferredStart(slot) + slot.getBars() > transportBar) {
                  float progress = (float) transportBar - engine.getDeferredStart(slot) + engine.getBeatLength();
                  slot.getProgressPanel().setLoopState(1);
                  slot.getProgressPanel().setCurrentValue(progress);
                } else if (engine.getQueuedBar(slot) != null) {
                  slot.getProgressPanel().setLoopState(0);
                  float progress = slot.getBars() - (engine.getQueuedBar(slot) - (float) transportBar);
                  slot.getProgressPanel().setCurrentValue(progress);
                }
              }
            }
          }
        }
      }

      if (isQueueActive() && engine.getActiveVariant() != null) {
        variantProgressPanel.setMaxValue(engine.getActiveVariant().getNumBars());
        // Variant progress is measured from the bar where the active variant started.
        variantProgressPanel.setCurrentValue((float) beatPosition - engine.getActiveStart());
      } else {
        variantProgressPanel.setCurrentValue(0F);
      }

      // Slot lights are driven by the tick number, not the bar.
      updateSlotLights(timerTick);
    }
  }

  /**
   * Starts, switches or cancels a variant depending on whether it is new, pending, active or being
   * recorded; every path keeps the part length in step through onUpdate.
   */
  private void startVariant(PartVariant partVariant) {
    String partMsg = "start variant " + partVariant.getVariantNo();

    // A new variant is selected, replaces any other pending variant's bars in the part length and
    // is queued at the part end; with playheadBar 0, 16 bars and an 8-bar pending variant the
    // length drops to 8 first.
    if (!variantRecording && !engine.isPendingVariant(partVariant) && !engine.isActiveVariant(partVariant)) {
      AppSession.getInstance().partVariant = partVariant;

      for (int j = 0; j < variantButtons.length; j++)
        if (variantButtons[j].isSelected())
          variantButtons[j].setSelected(false);
      variantButtons[partVariant.getVariantNo()].setSelected(true);

      if (engine.isTransportStopped()) {
        engine.clearAllSlots();
        variantRecording = false;
      }

      if (engine.getActiveVariant() != engine.getPendingVariant() && engine.getPendingVariant() != null) {
        onUpdate((int) playheadBar + (currentPart.getNumBars() - engine.getPendingVariant().getNumBars()), true, false);
      }

      if (engine.getActiveVariant() != null && !engine.isVariantActive()) {
        onUpdate((int) playheadBar + (currentPart.getNumBars() - engine.getActiveVariant().getNumBars()), true, false);
      }

      float bar = computeBarFromEnd();
      String queueMsg = "Queuing new Variant " + partVariant.getVariantNo() + " for bar " + bar;
      float queuedBar = engine.queueVariant(partVariant, bar);
      // The part is extended to end after the new variant's bars, counted from the bar the engine
      // returned.
      onUpdate((int) queuedBar + partVariant.getNumBars(), true, false);
      return;
    }

    if (variantRecording && engine.isTransportStopped() && partVariant == AppSession.getInstance().partVariant) {
      // toggling the recording variant discards it
      currentPart.getPartVariantsAsList().remove(partVariant);
      variantRecording = false;
      recordButton.setSelected(false);
      Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
      AppSession.getInstance().partVariant = null;

      for (int j = 0; j < variantButtons.length; j++) {
        if (variantButtons[j].isSelected())
          variantButtons[j].setSelected(false);
      }
    } else if (engine.isPendingVariant(partVariant)
        && (switchPending || engine.getActiveVariant() == null || engine.getActiveVariant() == partVariant)) {
      cancelVariantSelection();
      AppSession.getInstance().partVariant = null;

      if (variantRecording) {
        variantRecording = false;
        recordButton.setSelected(false);
        Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
      }

      if (engine.isTransportStopped()) {
        currentPart.setNumBars(0);
        currentPart.setSlotNumBars(0);
        updatePartBarsText(currentPart);
      } else {
        double transportBar = TransportClock.getInstance().getBeatPosition();

        if (playheadBar + currentPart.getNumBars() - partVariant.getNumBars() > transportBar) {
          onUpdate((int) playheadBar + currentPart.getNumBars() - partVariant.getNumBars(), true, false);
        }
      }
    } else if (engine.isPendingVariant(partVariant) && engine.getActiveVariant() != partVariant) {
      onUpdate((int) playheadBar + currentPart.getNumBars() - partVariant.getNumBars(), true, false);
      engine.queueVariant(engine.getActiveVariant(), computeBarFromEnd());
      variantButtons[partVariant.getVariantNo()].setSelected(false);
      AppSession.getInstance().partVariant = engine.getActiveVariant();
    } else if (engine.isActiveVariant(partVariant) && engine.getActiveVariant() != engine.getPendingVariant()) {
      if (engine.getPendingVariant() != null) {
        onUpdate((int) playheadBar + currentPart.getNumBars() - engine.getPendingVariant().getNumBars(), true, false);
        variantButtons[engine.getPendingVariant().getVariantNo()].setSelected(false);
      }
      variantButtons[partVariant.getVariantNo()].setSelected(true);
      engine.queueVariant(engine.getActiveVariant(), computeBarFromEnd());
      AppSession.getInstance().partVariant = engine.getActiveVariant();
    } else if (engine.isActiveVariant(partVariant)) {
      cancelVariantSelection();
    }
  }

  /**
   * Works only while stopped: starts recording a new variant at index i, or ends and discards the
   * running recording, and resets the part length.
   */
  private void toggleVariantRecording(int i) {
    if (engine.isTransportStopped()) {
      if (!variantRecording) {
        cancelVariantSelection();
        // start new variant
        PartVariant partVariant = new PartVariant();
        partVariant.setVariantNo(i);
        currentPart.addPartVariant(partVariant);
        AppSession.getInstance().partVariant = partVariant;

        for (int j = 0; j < variantButtons.length; j++)
          if (variantButtons[j].isSelected())
            variantButtons[j].setSelected(false);
        variantButtons[i].setSelected(true);
        variantRecording = true;
        recordButton.setSelected(true);
        Toast.makeText(this, getResources().getString(R.string.variant_recording_active), Toast.LENGTH_SHORT).show();
        // Live recording is turned off when variant recording starts.
        engine.setRecording(false);
        bpmButton.setVisibility(View.VISIBLE);
        faderCompound.setVisibility(View.GONE);

        // queued slots become trigger actions of the new variant
        for (Rack rack : (List<Rack>) currentPart.getRacksAsList()) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            if (engine.isWaitingToStart(slot)) {
              partVariant.addSlotAction(SlotActionAssoc.create(slot, partVariant, 0F, 1));
            }
          }
        }
      } else {
        variantRecording = false;
        recordButton.setSelected(false);

        for (int j = 0; j < variantButtons.length; j++) {
          if (variantButtons[j].isSelected())
            variantButtons[j].setSelected(false);
        }

        if (AppSession.getInstance().partVariant != null) {
          currentPart.getPartVariantsAsList().remove(AppSession.getInstance().partVariant);
        }
        Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
        AppSession.getInstance().partVariant = null;
      }

      if (soundboardMode == 1) {
        configureButton.setSelected(true);
      } else {
        musicButton.setSelected(true);
      }
      // Forced update to end bar 0; after a stop playheadBar is 0, so the part length becomes 0.
      onUpdate(0F, true, false);
    }
  }

  /**
   * Starts live recording when the record button is off, after the network and power checks only
   * while stopped; when it is on and the transport stopped, it ends the recording, passing a
   * non-empty recorded variant to startVariant. While running a selected button does nothing.
   */
  private void toggleLiveRecording() {
    if (!recordButton.isSelected()) {
      if (engine.isTransportStopped()) {
        // Live recording needs a network connection when the server asks for it (isAnimationOn =
        // forceNetworkLiveRec, as isSoundOn for mmj imports) and normal power, unless the user is
        // premium.
        if (AppSession.getInstance().isAnimationOn && !AppSession.isNetworkConnected(this) && !isTablet) {
          showNetworkNeededLiveRec();
        } else if (AppSession.getInstance().isLowPower && !isTablet) {
          showAdblockWarning();
        } else {
          recordButton.setSelected(true);
          // The engine returns the recording file name, shown in the toast.
          String fileName = engine.setRecording(true);
          bpmButton.setVisibility(View.GONE);
          faderCompound.setVisibility(View.VISIBLE);
          // The channel knob and session gain restart at 1 for each new live recording.
          volumeKnob.setCurrentValue(1F);
          AppSession.getInstance().volumeGainDefault = 1F;
          Toast.makeText(this, getResources().getString(R.string.live_recording_active) + ": " + fileName, Toast.LENGTH_SHORT).show();
        }
      } else {
        String fileName = engine.setRecording(true);
        Toast.makeText(this, getResources().getString(R.string.live_recording_active) + ": " + fileName, Toast.LENGTH_SHORT).show();
      }
    } else if (engine.isTransportStopped()) {
      recordButton.setSelected(false);

      if (variantRecording) {
        if (AppSession.getInstance().partVariant != null && !AppSession.getInstance().partVariant.isEmpty()) {
          startVariant(AppSession.getInstance().partVariant);
        } else {
          variantRecording = false;
          recordButton.setSelected(false);
          Toast.makeText(this, getResources().getString(R.string.variant_recording_turned_off), Toast.LENGTH_SHORT).show();
          AppSession.getInstance().partVariant = null;

          for (int j = 0; j < variantButtons.length; j++) {
            variantButtons[j].setSelected(false);
          }
        }
      } else {
        engine.setRecording(false);
        bpmButton.setVisibility(View.VISIBLE);
        faderCompound.setVisibility(View.GONE);
        Toast.makeText(this, getResources().getString(R.string.live_recording_turned_off), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Syncs the selection with the current part, then labels each of the six buttons: blue with the
   * part name (cut to 9 characters on narrow screens) or disabled with its 1-based number.
   */
  final void refreshPartButtons() {
    for (int i = 0; i < partButtons.length; i++) {
      if (partButtons[i].isSelected() && currentPart.getPartNo() != i)
        partButtons[i].setSelected(false);
      else if (!partButtons[i].isSelected() && currentPart.getPartNo() == i)
        partButtons[i].setSelected(true);
    }

    for (int j = 0; j < 6; j++) {
      boolean partExists = false;
      Part part = null;

      // The loop keeps the last part looked at, which is the match whenever partExists is true.
      for (Iterator iterator = AppSession.getInstance().project.getPartsAsList().iterator(); iterator.hasNext();) {
        part = (Part) iterator.next();

        if (part.getPartNo() == j) {
          partExists = true;
          break;
        }
      }

      if (!partExists) {
        partButtons[j].setBackgroundResource(R.drawable.btn_red_disabled);
        partButtons[j].setText("" + (j + 1));
      } else {
        partButtons[j].setBackgroundResource(R.drawable.btn_blue);
        String name;

        if (part.getName() != null) {
          name = part.getName();
        } else {
          name = "";
        }

        if (name.length() > 9 && !AppSession.isWideScreen()) {
          name = name.substring(0, 9);
        }
        partButtons[j].setText(name);
      }
    }
  }

  public final boolean isSlotMoving() {
    return slotMoveMode;
  }

  public final TabHost getTabHost() {
    return tabHost;
  }

  /**
   * Computes the start bar of the next part, far enough ahead of the current playhead.
   */
  final float computeNextStartBar() {
    // Margin in quantize steps: 8, or 10 above 100 BPM, or 5 with early switching; nextStart moves
    // by extraBars until it is that margin plus 1/16 bar ahead, and never moves when extraBars is
    // 0.
    int count = 8;

    if (currentPart.getBpm() > 100.0 && !earlyPartSwitch) {
      count = 10;
    }

    if (earlyPartSwitch) {
      count = 5;
    }

    float nextStart = playheadBar + currentPart.getNumBars();
    String partMsg = "nextStart is now " + nextStart + ", part numbars is " + currentPart.getNumBars()
        + ", newPartAdditionalBars is " + extraBars;

    // Example with step 0.125 and count 8: the margin is 1.0625 bars, so a start at 8 with the
    // playhead at 7.5 and extraBars 4 moves to 12.
    while (nextStart - TransportClock.getInstance().getBeatPosition() < quantizeBars * count + 0.0625 && extraBars > 0) {
      nextStart += (float) extraBars;
    }

    return nextStart;
  }

  /**
   * End of the current part in absolute bars.
   */
  private float computeBarFromEnd() {
    return currentPart.getNumBars() + partStartBar;
  }

  /**
   * End of the slot length of the current part in absolute bars, where triggerSlot queues slots.
   */
  private float computePartStart() {
    return currentPart.getSlotNumBars() + partStartBar;
  }

  /**
   * Moves the slot kept in AppSession to this target: an empty target takes its settings and look,
   * the longer bar length wins, samples are copied, the source is cleared and its rack deleted
   * when no saved slot remains.
   */
  private void moveSlot(Slot slot2) {
    if (currentToast != null)
      currentToast.cancel();
    Slot slot1 = AppSession.getInstance().slot;
    slotMoveMode = false;

    // Move mode ends here even when there is nothing to move.
    if (slot1 == null || slot1 == slot2)
      return;
    String msg = "moving " + slot1.getName() + " to Rack" + slot2.getRack().getRackNo() + ", rack position: " + slot2.getRackPos();
    UnitOfWork unitOfWork = new UnitOfWork(appStatus);

    // A filled target keeps its own settings and gains copies of the source's samples.
    if (slot2.isEmpty()) {
      slot2.setBalance(slot1.getBalance());
      slot2.setVolume(slot1.getVolume());
      slot2.setLooped(slot1.isLooped());
      slot2.setName(slot1.getName());
      slot2.setInstrumentGroup(slot1.getInstrumentGroup());
      slot2.setColor(slot1.getColor());
      slot2.setStacked(slot1.isStacked());
      slot2.setFxChannel(slot1.getFxChannel());
      slot2.setFxSend(slot1.getFxSend());
      slot2.setHighCut(slot1.getHighCut());
      slot2.setLowCut(slot1.getLowCut());
      slot2.setReverbSend(slot1.getReverbSend());
      // Slots without a color get a grey background.
      int colorTag = Color.parseColor("#808080");

      if (slot1.getColor() != null)
        colorTag = Color.parseColor(slot1.getColor());
      slot2.getButtonGo().setBackgroundColor(colorTag);
      slot2.getButtonGo().setImageResource(R.drawable.btn_launch_key_normal);
      slot2.getButtonText().setText(slot1.getButtonText().getText());

      if (slot2.isLooped()) {
        slot2.getImageView().setImageResource(R.drawable.looped);
      } else {
        slot2.getImageView().setImageResource(R.drawable.unlooped);
      }
    }

    if (slot2.isEmpty() || slot1.getBars() > slot2.getBars()) {
      slot2.setBars(slot1.getBars());
      slot2.getButtonBarsText().setText(slot1.getButtonBarsText().getText());

      if (AppSession.getInstance().isMetronomeOn && slot2.getProgressPanel() != null && slot1.getProgressPanel() != null) {
        slot2.getProgressPanel().setMaxValue(slot1.getProgressPanel().getMaxValue());
        slot2.getProgressPanel().setStartBarDiff(slot1.getProgressPanel().getStartBarDiff());
        slot2.getProgressPanel().setVisibility(View.VISIBLE);
      }
    }

    if (slot2.getRack().getId() == null) {
      slot2.getRack().write(unitOfWork);
    }
    slot2.save(unitOfWork);
    // The rack's slot list is sorted by bar order after the save.
    Collections.sort(slot2.getRack().getSlotsAsList(), Slot.barOrder);

    // copy slot content
    for (SampleInSlot sampleInSlot1 : (List<SampleInSlot>) slot1.getSamplesInSlot()) {
      SampleInSlot sampleInSlot2 = new SampleInSlot();
      sampleInSlot2.setSlot(slot2);
      sampleInSlot1.copyTo(sampleInSlot2, unitOfWork);
    }
    unitOfWork.save();
    // The source is cleared only after the copy is saved, and the target's samples are then
    // cached.
    clearSlot(slot1);

    for (SampleInSlot sampleInSlot : (List<SampleInSlot>) slot2.getSamplesInSlot()) {
      SampleCache.INSTANCE.cacheSlot(sampleInSlot);
    }

    if (appStatus.queryRelated(slot1.getRack(), "R_rack_slot", Slot.class).size() == 0) {
      unitOfWork.markDeleted(slot1.getRack());
      unitOfWork.removeLink(new RelationLink(slot1.getRack().getPart(), slot1.getRack(), "R_part_rack"));
      unitOfWork.save();
      slot1.getRack().setId(null);
    }
  }

  /**
   * Keeps the part length in bars; a new end bar of -1 copies slotNumBars into numBars, any other
   * value is rounded up and counted from playheadBar.
   */
  @Override
  public final void onUpdate(float newEndBar_, boolean forceUpdateBars, boolean slotUpdate) {
    int newEndBar = (int) newEndBar_;

    if (newEndBar_ == -1.0F) {
      String msg = "Using slotNumBars " + currentPart.getSlotNumBars() + " as Part numbars.";
      currentPart.setNumBars(currentPart.getSlotNumBars());
      uiHandler.post(new RefreshPartRunnable(this));
    } else {
      // Example: an end bar of 8.25 becomes 9, and with playheadBar 4.0 gives 5 bars.
      if (newEndBar_ != newEndBar) { // round up floats
        newEndBar++;
      }
      int oldNumBars = currentPart.getNumBars();
      int oldSlotNumBars = currentPart.getSlotNumBars();
      int newNumBars = newEndBar - (int) playheadBar;

      // Without growth and not forced, only the bars text may be refreshed while a variant is
      // queued, a switch is pending and the old part is still finishing.
      if (newNumBars <= oldNumBars && newNumBars <= oldSlotNumBars && !forceUpdateBars) {
        if (isQueueActive() && switchPending && !oldPartDone) {
          uiHandler.post(new SetBarsTextRunnable(this, newNumBars));
        }
      } else {
        // numBars grows, or is forced, unless a variant is queued and the update comes from a
        // slot.
        if ((newNumBars > oldNumBars || forceUpdateBars) && (!isQueueActive() || !slotUpdate)) {
          currentPart.setNumBars(newNumBars);

          // extraBars delays the next part start so that the variant is not dequeued prematurely
          if (!slotUpdate && engine.getPendingVariant() != null) {
            if (newNumBars > oldNumBars) {
              extraBars = engine.getPendingVariant().getNumBars();
            }
          } else {
            extraBars = engine.getRequiredBars();
          }
          uiHandler.post(new RefreshPartsRunnable(this));
        }

        // Slot updates also track the slot length separately in slotNumBars.
        if (slotUpdate && (newNumBars > oldSlotNumBars || forceUpdateBars)) {
          currentPart.setSlotNumBars(newNumBars);
        }
      }

      // A recording variant keeps the largest length seen so far.
      if (variantRecording) {
        AppSession.getInstance().partVariant.setNumBars(Math.max(AppSession.getInstance().partVariant.getNumBars(), newNumBars));
      }
    }
  }

  /**
   * True when the engine has an active or pending variant; false without an engine.
   */
  private boolean isQueueActive() {
    return engine != null && (engine.getActiveVariant() != null || engine.getPendingVariant() != null);
  }

  /**
   * Starts recording conversion: any open conversion dialog is closed and a new one opens at 0%.
   */
  @Override
  public final void onEnd() {
    String msg = "Filename is: " + recordingListener.getName();

    if (conversionDialog != null && conversionDialog.isShowing()) {
      conversionDialog.dismiss();
      postImmersiveMode(uiHandler);
    }

    conversionDialog = ProgressDialog.show(this, getString(R.string.recording_conversion_title),
        getResources().getString(R.string.recording_conversion_progress) + "  0%", true);
  }

  /**
   * Shows the conversion percentage while the dialog exists.
   */
  @Override
  public final void onIndex(int position) {
    if (conversionDialog != null)
      conversionDialog.setMessage((new StringBuilder(String.valueOf(getResources().getString(R.string.recording_conversion_progress)))).append(" ").append(position)
          .append("%").toString());
  }

  /**
   * Ends conversion: closes the dialog, starts DelayedPlayRunnable with the .ogg name and the
   * shown message keys, stops a looping session timer and shows the success message.
   */
  @Override
  public final void onFinish() {
    String fileName = recordingListener.getName() + ".ogg";
    String projectName = AppSession.getInstance().project.getName();
    AppSession appSession = AppSession.getInstance();
    // A copy of the keys is handed to the runnable.
    HashSet recordings = new HashSet(appSession.shownMessages.keySet());

    if (conversionDialog != null && conversionDialog.isShowing()) {
      conversionDialog.dismiss();
    }

    postImmersiveMode(uiHandler);
    new Thread(new DelayedPlayRunnable(this, fileName, projectName, recordings)).start();

    try {
      if (AppSession.getInstance().isKeyboardPresent) {
        Thread.sleep(50L);
      }
    } catch (InterruptedException e) {

    }

    if (AppSession.getInstance().isLooping) {
      AppSession.getInstance().stopTimer();
    }

    String message = getResources().getString(R.string.recordingSuccess);

    // Non-premium users get a hint; with interstitials on, "$$" in it is replaced by the session
    // tempo.
    if (!isTablet) {
      if (!UserStatusHelper.hasInterstitialsOff(appStatus)) {
        message = (message + getResources().getString(R.string.recordingSuccessHint1)).replace("$$",
            "" + AppSession.getInstance().bpm);
      } else {
        message = message + getResources().getString(R.string.recordingSuccessHint2);
      }
    }

    showMessageDialog(getResources().getString(R.string.recordingSuccessTitle), message);
    showInterstitialWithTiming(true);
  }

  /**
   * Marks the session project changed and saves it.
   */
  final void saveProject() {
    UnitOfWork unitOfWork = new UnitOfWork(appStatus);
    unitOfWork.markChanged(AppSession.getInstance().project);
    unitOfWork.save();
  }

  /**
   * Knob values map to gain by squaring, so a knob at 0.5 gives 0.25.
   */
  @Override
  public final void onValueChanged(View knob, float floatValue) {
    if (knob == volumeKnob) {
      AppSession.getInstance().volumeGainDefault = (float) Math.pow(floatValue, 2.0);
    } else if (knob == masterVolumeKnob && AppSession.getInstance().project != null) {
      AppSession.getInstance().project.setMasterVolume((float) Math.pow(floatValue, 2.0));
    }
  }

  /**
   * A channel count of 2 only builds text; any other value shows the cache message as a long
   * toast.
   */
  @Override
  public final void onResult(LoopSettings loopSettings) {
    if (loopSettings.channelCount == 2) {
      String jobInfo = "BytesCached: " + loopSettings.barCount + ", unique samples: " + loopSettings.beatCount + ", uniqueNotes: "
          + loopSettings.endBar;
      String slotInfo = ", all samples: " + loopSettings.startBeat + ", allNotes: " + loopSettings.repeatCount;
    } else {
      Toast.makeText(this, getResources().getText(R.string.cacheprotection_message), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stops and releases every slot of every part in the project, not only the current one.
   */
  private static void refreshSlots() {
    if (AppSession.getInstance().project != null) {
      for (Part part : (List<Part>) AppSession.getInstance().project.getPartsAsList()) {
        for (Rack rack : (List<Rack>) part.getRacksAsList()) {
          for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
            slot.stop();
            slot.release();
          }
        }
      }
    }
  }

  /**
   * Deletes a saved slot and its variant actions, drops its cached data, resets its view and every
   * field to defaults, and deletes its rack when no saved slot remains; null or unsaved slots are
   * ignored.
   */
  final void clearSlot(Slot slot) {
    boolean emptyRack = true;

    if (slot == null || slot.getId() == null) {
      return;
    }

    UnitOfWork unitOfWork = new UnitOfWork(appStatus);
    slot.delete(unitOfWork, appStatus);
    Collections.sort(slot.getRack().getSlotsAsList(), Slot.barOrder);

    // remove the slot actions of this slot from the variants
    for (PartVariant partVariant : (List<PartVariant>) currentPart.getPartVariantsAsList()) {
      ListIterator slotIter = partVariant.getSlotActions().listIterator();

      while (slotIter.hasNext()) {
        SlotActionAssoc slotAction = (SlotActionAssoc) slotIter.next();

        // Actions are matched by id value, since the ids are boxed.
        if (slotAction.getSlotId().intValue() == slot.getId().intValue()) {
          slotAction.delete(unitOfWork);
          slotIter.remove();
        }
      }
    }

    unitOfWork.save();

    // The entries are deleted and detached from the slot now, so their cached PCM is dropped
    // (re-caching them needs their slot).
    if (slot.getSamplesInSlot() != null) {
      for (SampleInSlot sampleInSlot : (List<SampleInSlot>) slot.getSamplesInSlot()) {
        SampleCache.INSTANCE.clearSlotData(sampleInSlot);
      }
    }

    if (slot.getProgressPanel() != null) {
      slot.getProgressPanel().setVisibility(View.GONE);
    }
    slot.setButtonImage(R.drawable.btn_launch_key_empty_off);

    // In play mode the cleared slot's frame is hidden; in edit mode it shows the create icon.
    if (soundboardMode == 0) {
      ((FrameLayout) slot.getButtonGo().getParent()).setVisibility(View.INVISIBLE);
    }

    if (soundboardMode == 1) {
      slot.getImageView().setImageResource(R.drawable.create);
    }

    slot.getButtonText().setText("");
    slot.getButtonBarsText().setText("");
    slot.getButtonGo().setBackgroundColor(Color.parseColor("#808080"));
    slot.setName(null);
    slot.setBars(0F);
    slot.setBalance(0F);
    // After clearing the slot is unsaved with volume 1, no color, unlooped and zero sends, cuts
    // and bars.
    slot.setVolume(1F);
    slot.setColor(null);
    slot.setInstrumentGroup(0);
    slot.setLooped(false);
    slot.setFxChannel(0);
    slot.setStacked(false);
    slot.setFxSend(0F);
    slot.setReverbSend(0F);
    slot.setLowCut(0F);
    slot.setHighCut(0F);
    slot.setId(null);
    // A new empty sample list replaces the old one.
    slot.setSamplesInSlot(new ArrayList<SampleInSlot>());
    AppSession.getInstance().slot = null;
    Rack rack = slot.getRack();

    for (Slot rackSlot : (List<Slot>) rack.getSlotsAsList()) {
      if (rackSlot.getId() != null) {
        emptyRack = false;
      }
    }

    // The rack is deleted along with its link to the part, then reset to unsaved with an empty
    // name.
    if (emptyRack && rack.getId() != null) {
      UnitOfWork uow = new UnitOfWork(appStatus);
      uow.markDeleted(rack);
      uow.removeLink(new RelationLink(rack.getPart(), rack, "R_part_rack"));
      uow.save();
      rack.setId(null);
      rack.setName("");
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // The system UI flags are set again each time the window regains focus.
    if (hasFocus && !isPreKitKat && AppSession.getInstance().isKeyboardPresent) {
      getWindow().getDecorView().setSystemUiVisibility(5894);
    }
  }

  /**
   * Static bridge so helper classes can reset stack indexes.
   */
  static void resetSlotPanels(Part part) {
    resetStackIndexes(part);
  }

  private static void resetStackIndexes(Part part) {
    for (Rack rack : (List<Rack>) part.getRacksAsList()) {
      for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
        slot.resetStackIndex();
      }
    }
  }

  /**
   * Long press opens fx editors: the reverb button always edits part 0 at position 4 with fx id
   * 101; fx selectors edit the slot's channel (request 4), chorus selectors channel 5 or 6
   * (request 6). Returning false lets the platform continue its default long-press handling.
   */
  @Override
  public boolean onLongClick(View v) {
    Slot chorusSlot = null;
    boolean defaultBehaviour;

    if (v == reverbButton) {
      Part part = AppSession.getInstance().project.getPart(0);
      FxSetting fxSetting = part.getFxSettingForChannel(4);

      if (fxSetting == null) {
        fxSetting = new FxSetting();
        fxSetting.setPos(4);
        part.addFxSetting(fxSetting);
      }

      fxSetting.setFxId(101);
      AppSession.getInstance().fxSetting = fxSetting;
      AppSession.getInstance().slot = null;
      startActivityForResult(new Intent(this, FxSettingActivity.class), 4);
      defaultBehaviour = true;
    } else {
      Slot fxSlot;
      int channel;

      if (goButtonSlots.get(v) != null) {
        fxSlot = (Slot) goButtonSlots.get(v);
        channel = 1;
      } else if (button1Slots.get(v) != null) {
        fxSlot = (Slot) button1Slots.get(v);
        channel = 2;
      } else if (button2Slots.get(v) != null) {
        fxSlot = (Slot) button2Slots.get(v);
        channel = 3;
      } else {
        fxSlot = null;
        channel = 0;
      }

      if (fxSlot != null) {
        // The channel changes only when the selector is not already selected; the existing setting
        // is then edited or a new one with fx id 1 created.
        if (!v.isSelected()) {
          // select the slots current fx channel
          fxSlot.selectFxChannel(channel);

          if (fxSlot.getId() != null) {
            UnitOfWork unitOfWork = new UnitOfWork(appStatus);
            unitOfWork.markChanged(fxSlot);
            unitOfWork.save();
          }
        }

        FxSetting fxSetting = currentPart.getFxSettingForChannel(fxSlot.getFxChannel());

        if (fxSetting == null) {
          fxSetting = new FxSetting();
          fxSetting.setFxId(1);
          fxSetting.setPos(fxSlot.getFxChannel());
          currentPart.addFxSetting(fxSetting);
        }

        AppSession.getInstance().fxSetting = fxSetting;
        AppSession.getInstance().slot = fxSlot;
        startActivityForResult(new Intent(this, FxSettingActivity.class), 4);
        defaultBehaviour = true;
      } else {
        if (button3Slots.get(v) != null) {
          chorusSlot = (Slot) button3Slots.get(v);
          channel = 5;
        } else if (button4Slots.get(v) != null) {
          chorusSlot = (Slot) button4Slots.get(v);
          channel = 6;
        }

        if (chorusSlot != null) {
          // Unlike the fx path, the chorus change is saved without checking for a slot id.
          if (!v.isSelected()) {
            // select the slots current chorus mode
            chorusSlot.selectChorusMode(channel);
            UnitOfWork unitOfWork = new UnitOfWork(appStatus);
            unitOfWork.markChanged(chorusSlot);
            unitOfWork.save();
          }

          FxSetting fxSetting = currentPart.getFxSettingForChannel(channel);

          if (fxSetting == null) {
            fxSetting = new FxSetting();
            fxSetting.setPos(channel);

            if (channel == 5) {
              fxSetting.setFxId(2);
            } else {
              fxSetting.setFxId(3);
            }
            currentPart.addFxSetting(fxSetting);
          }

          AppSession.getInstance().fxSetting = fxSetting;
          AppSession.getInstance().slot = chorusSlot;
          startActivityForResult(new Intent(this, ChorusSettingActivity.class), 6);
          defaultBehaviour = true;
        } else {
          defaultBehaviour = false;
        }
      }
    }
    return defaultBehaviour;
  }

  /**
   * Stores the master section views and, with a project, sets them from the project and registers
   * the activity as their listener; without a project the views are stored but not wired.
   */
  public final void bindMasterControls(ImageButton reverbBtn, TextView lowCutLabel, SeekBar lowCutSeekBar, TextView highCutLabel,
      SeekBar highCutSeekBar, TextView reverbGainLabel, SeekBar reverbGainSeekBar) {
    this.reverbButton = reverbBtn;
    this.lowCutSeekBar = lowCutSeekBar;
    this.lowCutLabel = lowCutLabel;
    this.highCutSeekBar = highCutSeekBar;
    this.highCutLabel = highCutLabel;
    this.reverbGainLabel = reverbGainLabel;
    this.reverbGainSeekBar = reverbGainSeekBar;
    Project project = AppSession.getInstance().project;

    if (project != null) {
      if (project.isMasterReverbOn()) {
        reverbBtn.setImageResource(R.drawable.btn_launch_key_green);
      } else {
        reverbBtn.setImageResource(R.drawable.btn_launch_key_normal);
      }

      lowCutSeekBar.setProgress(SampleUtils.floatToPercentInt(project.getMasterLowCut()));
      lowCutLabel.setText(SampleUtils.masterLowCutLabel(this, lowCutSeekBar.getProgress()));
      highCutSeekBar.setProgress(SampleUtils.floatToPercentInt(project.getMasterHighCut()));
      highCutLabel.setText(SampleUtils.masterHighCutLabel(this, highCutSeekBar.getProgress()));
      reverbGainSeekBar.setProgress(SampleUtils.floatToPercentInt(project.getMasterReverbGain()));
      reverbGainLabel.setText(SampleUtils.reverbGainLabel(this, reverbGainSeekBar.getProgress()));
      reverbBtn.setOnClickListener(this);
      reverbBtn.setOnLongClickListener(this);
      lowCutSeekBar.setOnSeekBarChangeListener(this);
      highCutSeekBar.setOnSeekBarChangeListener(this);
      reverbGainSeekBar.setOnSeekBarChangeListener(this);
    }
  }

  /**
   * Opens the help overlay on the current page.
   */
  public void onOpenHelp(View v) {
    helpLayout.setVisibility(View.VISIBLE);
    showHelpPage();
  }

  public void onCloseHelp(View v) {
    helpLayout.setVisibility(View.GONE);
  }

  /**
   * Wraps from page 1 to the last page.
   */
  public void onHelpPrevPage(View v) {
    helpPage--;

    if (helpPage <= 0) {
      helpPage = helpPages.length;
    }
    showHelpPage();
  }

  /**
   * Wraps from the last page to page 1.
   */
  public void onHelpNextPage(View v) {
    helpPage++;

    if (helpPage > helpPages.length) {
      helpPage = 1;
    }
    showHelpPage();
  }

  private void showHelpPage() {
    helpText.setText(helpPages[helpPage - 1]);
    helpPager.setText(getResources().getString(R.string.page) + " " + helpPage + " " + getResources().getString(R.string.of) + " " + helpPages.length);
  }

  /**
   * Applies one of two system UI flag sets when not pre-KitKat and the keyboard flag is set: edit
   * mode for premium users gets the second set, all others the first; returns the decor view, or
   * null when nothing was applied.
   */
  @Override
  protected final View applyImmersiveMode() {
    View dView;

    if (!isPreKitKat && AppSession.getInstance().isKeyboardPresent && (!isTablet || soundboardMode != 1)) {
      dView = getWindow().getDecorView();
      dView.setSystemUiVisibility(5894);
    } else if (!isPreKitKat && AppSession.getInstance().isKeyboardPresent && isTablet && soundboardMode == 1) {
      dView = getWindow().getDecorView();
      dView.setSystemUiVisibility(1284);
    } else {
      dView = null;
    }
    return dView;
  }

  /**
   * Registers one slot's mixer views in the lookup maps; registering the same view again replaces
   * its slot.
   */
  public final void registerSlotViews(Slot slot, Button goButton, Button lightButton0, Button lightButton1, Button lightButton2, Button lightButton3,
      SeekBar volumeBar, SeekBar balanceBar, SeekBar reverbSendBar, SeekBar fxSendBar, SeekBar chorusBar) {
    this.goButtonSlots.put(goButton, slot);
    this.button1Slots.put(lightButton0, slot);
    this.button2Slots.put(lightButton1, slot);
    this.button3Slots.put(lightButton2, slot);
    this.button4Slots.put(lightButton3, slot);
    this.volumeBarSlots.put(volumeBar, slot);
    this.balanceBarSlots.put(balanceBar, slot);
    this.reverbSendBarSlots.put(reverbSendBar, slot);
    this.fxSendBarSlots.put(fxSendBar, slot);
    this.chorusBarSlots.put(chorusBar, slot);
  }

  /**
   * Empties all lookup maps before views are registered again.
   */
  public final void clearSlotMaps() {
    goButtonSlots.clear();
    button1Slots.clear();
    button2Slots.clear();
    button3Slots.clear();
    button4Slots.clear();
    volumeBarSlots.clear();
    balanceBarSlots.clear();
    reverbSendBarSlots.clear();
    fxSendBarSlots.clear();
    chorusBarSlots.clear();
  }

  /**
   * Used by callSuperBackPressed to reach the superclass back behaviour.
   */
  private void superOnBackPressed() {
    super.onBackPressed();
  }
}
