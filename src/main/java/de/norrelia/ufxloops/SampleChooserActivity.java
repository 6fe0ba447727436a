/*
 * Lets the user browse, search, filter, preview and pick audio samples, switching between the
 * local library (searchMode 1) and paged results from the community server (searchMode 2). Local
 * samples are read from the database once and cached on AppSession. Later starts merge
 * AppSession's lists of new, deleted and changed samples in syncSamples, and applyFilters then
 * narrows the list by search text, type index and the hide check boxes. Community pages are
 * fetched on background threads through loadPage and searchCommunity, and purchases, ratings,
 * likes and coin rewards go to ApiClient through static helpers. Scroll position and search text
 * are saved in AppSession.slotSettings under list id 1 on stop and restored on start.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SearchableList;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.ResponseMapper;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SamplePlayer;
import de.norrelia.ufxloops.core.SlotQueue;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.TextRange;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.library.ItemTypes;
import de.norrelia.ufxloops.library.ModelBase;
import de.norrelia.ufxloops.library.SampleModel;
import de.norrelia.ufxloops.model.JsonModel;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.Paging;
import de.norrelia.ufxloops.model.SyncState;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationIdPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicNameValuePair;

public class SampleChooserActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener, TJPlacementListener, SearchableList, PlaybackCallback {
	
    public static final String[] sampleKeywords = {"slow", "fast", "high", "low", "uplifter", "downlifter", 
		"sweep", "riser", "impact", "scratch", "wobble", "growl", "reverse", "drop", "heavy", "hard", 
		"soft", "feedback", "noise", "electro", "laser", "space", "weapon", "gun", "shot", "sonar", "horn", "bell", "sirene" };

    /**
     * Set from UserStatusHelper in onCreate and again after a login in onActivityResult; when true
     * the banner layout is hidden and no banner ad is requested.
     */
    boolean premiumUser; 
	
	View tapjoyVideoLayout;
	
	/**
	 * Set once the community list has been loaded or a login has returned, so onStart does not
	 * start a second community load when no local samples are cached.
	 */
	private boolean communityLoaded;
	/**
	 * Reward state filled from the server's reply by creditEarnedCoins after a successful claim,
	 * and reset one field at a time through the static clear helpers below.
	 */
	int lastRewardAmount;
	long rewardTimestamp;
	boolean rewardAvailable;
	boolean rewardCompleted;
	/**
	 * Set by onActivityResult after a login; onResume consumes it once to decide whether to offer
	 * the more-coins dialog.
	 */
	private boolean pendingCoinsCheck;
	
	/**
	 * Read from the SelectionMode intent extra. Value 1 means a sample is picked for the caller,
	 * which gets its unique id back as the result; any other value opens the chosen sample in the
	 * editor.
	 */
	int selectionMode;
	
	/**
	 * First visible row and its pixel offset, captured by saveListState and reapplied by
	 * refreshSampleList; these are also the values behind the SearchableList getters and setters.
	 */
	private int savedListIndex;
	private int savedListTop;
	
	/**
	 * Last status from a server call: the search reply index, the reward claim index, or -1 when
	 * no usable reply arrived.
	 */
	int resultCode;
	int balanceCount;
	
	TextView loginInfo;
	ProgressDialog progressDialog;
	ImageButton prevPageButton;
	ImageButton nextPageButton;
	private Button filterButton;
	private View localFilterLayout;
	private View communityFilterLayout;
	private CheckBox hideProjectSamplesBox;
	private CheckBox hideInstrumentSamplesBox;
	private CheckBox exclDownloadedBox;
	private CheckBox excludeDislikedBox;
	private CheckBox showOnlyLikedBox;
	private RelativeLayout bannerLayout;
	private InputMethodManager inputMethodManager;
	private Spinner sampleFilterSpinner;
	private Spinner communityFilterSpinner;
	
	private AdView adView;
	
	private ListView sampleList;
	
	/**
	 * Full local sample list, the same object as AppSession.samplesList, so adding or removing
	 * entries here changes the session's cached list too.
	 */
	private List samples;
	/**
	 * Local samples keyed by unique id, the same map object as AppSession.settings; syncSamples
	 * uses it to skip duplicates and searchCommunity uses it to spot results that are already
	 * downloaded.
	 */
	Map samplesById;
	
	/**
	 * Copy of samples left after applyFilters; the positions stored for local rows index into this
	 * list, so it has to match the adapter that is currently shown.
	 */
	List filteredSamples;
	
	ImageButton createSampleButton;
	TextView createSampleLabel;
	private View dummyFocusView;
	private View helpLayout;
	private String[] helpTexts;
	private TextView helpText;
	private TextView helpPager;
	
	/**
	 * Started in onResume only when null and stopped and nulled in onPause, so at most one
	 * instance runs while the activity is in the foreground.
	 */
	private PeriodicUpdateThread refreshThread;
	
	/**
	 * Engine returned by AppSession.obtainEngine for local previews; it is reset when switching to
	 * community mode and in onTick.
	 */
	private SlotQueue audioPlayer;
	/**
	 * Receives playback callbacks for both players; a new one is made in each onStart, and its
	 * target is cleared in onStop and onDestroy before the reference is dropped.
	 */
	private PlaybackHandler previewTask;
	/**
	 * Button that currently shows the stop image for the running preview, in either mode; null
	 * when nothing is previewing.
	 */
	ImageButton currentPlayButton;
	
	private Button searchButton;
	private Button moreSoundsButton;
	/** Search mode: 1=Local samples, 2=online community samples. */
	int searchMode;
	private TextView searchLabel;
	EditText searchField;
	CheckBox communitySearchBox;
	/**
	 * Local and community samples currently previewing, at most one of each, paired with
	 * currentPlayButton.
	 */
	Sample playingSample;
	SampleModel playingCommunitySample;
	private SamplePlayer communityPlayer;
	
	/**
	 * Current community page; each item is a map whose "this" entry holds the SampleModel, and
	 * stored row positions index into getItems().
	 */
	ItemList searchResult;
	
	/**
	 * Row widget to list position maps; click handlers look up the clicked view here to find the
	 * sample. thumbDownByLike and thumbUpByDislike pair each like button with its dislike button
	 * and the reverse.
	 */
	Map selectButtonPositions = new HashMap();
	
	Map playButtonPositions = new HashMap();
	
	Map thumbDownByLike = new HashMap();
	Map likePositions = new HashMap();
	Map thumbUpByDislike = new HashMap();
	Map dislikePositions = new HashMap();
	
	private TextView resultsHits;
	
	/**
	 * Search text last applied; onSearch compares it with the field so an unchanged search does
	 * not refilter or reload, and it is saved and restored with the list state.
	 */
	public CharSequence lastSearchText = "";
	/**
	 * While true, onItemSelected ignores spinner events, so selections set by the code itself do
	 * not trigger a refresh or a page load.
	 */
	Boolean suppressListener = false;

	/**
	 * In community mode the first spinner selection event only clears this flag instead of loading
	 * page 1.
	 */
	private boolean skipFirstSelection = true;
	
	/**
	 * Community paging: pages are 1-based, pageCount is recomputed from each search reply, and
	 * pageSize is the number of items asked for per request.
	 */
	int currentPage = 1;
	int pageCount = 1;
	int pageSize = 80;
	/**
	 * 1-based index into helpTexts; the help pager wraps between 1 and helpTexts.length.
	 */
	private int helpPage = 1;
	/**
	 * Lazy set of database ids of samples used in the current project's slots, built by
	 * isSampleInProject and dropped in selectSample.
	 */
	Map usedSampleIds;
	
	/**
	 * Download button to community model map; as a ConcurrentHashMap its iterators are weakly
	 * consistent, so updateDownloadButtons can walk it while entries change without a
	 * ConcurrentModificationException.
	 */
	Map downloadButtons = new ConcurrentHashMap();
	
	/**
	 * Read in refreshCommunityList and in the community check box handler: while true, or on wide
	 * screens, the reward video layout may be shown.
	 */
	boolean initialLoad = true;

	/**
	 * Posted 2000 ms after returning from reward content in onResume; uiHandler runs it on the
	 * thread that created the activity.
	 */
	private Runnable coinsCheckRunnable = new DismissProgressTask(this);

	Handler uiHandler = new SampleChooserHandler(this);

	/**
	 * Static helpers that reset the reward and balance fields; each sets a single field to zero or
	 * false.
	 */
	static void clearBalanceCount(SampleChooserActivity activity) {
		activity.balanceCount = 0;
	}

	static void clearLastRewardAmount(SampleChooserActivity activity) {
		activity.lastRewardAmount = 0;
	}

	static void clearRewardAvailable(SampleChooserActivity activity) {
		activity.rewardAvailable = false;
	}

	static void clearRewardCompleted(SampleChooserActivity activity) {
		activity.rewardCompleted = false;
	}
	
    /**
     * Reads the launch extras, stores the type filter index in the shared PlaybackSettings, binds
     * the views, requests the banner ad and sets up both spinners and the help texts.
     * suppressListener stays true until the end of onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressListener = true;
        premiumUser = UserStatusHelper.isPremium(appStatus);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchMode = 1;
        communityPlayer = new SamplePlayer();
        
        selectionMode = getIntent().getIntExtra("SelectionMode", 0);
		int filterIndex = getIntent().getIntExtra("typeFilter", -1);
        PlaybackSettings filterSettings = AppSession.getInstance().appConfig;
        if (filterSettings == null) {
        	filterSettings = new PlaybackSettings();
			AppSession.getInstance().appConfig = filterSettings;        	
        }

		// Either branch leaves the index equal to filterIndex; a missing extra gives -1, meaning
		// no type filter.
		if (filterIndex != -1) {
			filterSettings.setIndex(filterIndex);
		} else {
			filterSettings.setIndex(-1);
		}
        
        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // applies the title layout after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sample_chooser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		searchLabel = (TextView) findViewById(R.id.search_label);
		searchButton = (Button) findViewById(R.id.button_search);
		
		searchField = (EditText) findViewById(R.id.search);
		searchField.setOnEditorActionListener(new SampleSearchActionListener(this));
		
		resultsHits = (TextView) findViewById(R.id.results_hits);
		
		communitySearchBox = (CheckBox) findViewById(R.id.communitySearchCheckBox);
		communitySearchBox.setOnCheckedChangeListener(this);
		
		moreSoundsButton = (Button) findViewById(R.id.buttonSampleChooserlogin);
		moreSoundsButton.setText(getResources().getString(R.string.moreSounds));
		// Without a loaded ad the more-sounds button starts hidden; onStart and the community
		// check box handler may show it again.
		if (!AppSession.getInstance().isAdLoaded) {
			moreSoundsButton.setVisibility(View.GONE);
		}
		
		sampleList = (ListView)findViewById(R.id.samples_list);
		sampleList.setTextFilterEnabled(false);
		sampleList.setOnItemClickListener(new SampleChooserItemClickListener(this));
		
		dummyFocusView = findViewById(R.id.dummy_focussable);
		
		createSampleButton = (ImageButton) findViewById(R.id.btn_create_sample);
		prevPageButton = (ImageButton) findViewById(R.id.button_prev);
		nextPageButton = (ImageButton) findViewById(R.id.button_next);
		prevPageButton.setVisibility(View.GONE);
		nextPageButton.setVisibility(View.GONE);
		createSampleLabel = (TextView) findViewById(R.id.create_sample_label);
		// Selection mode hides the create controls; browsing mode clears any list state saved
		// under id 1, so a browsing session starts at the top with no search text.
		if (selectionMode == 1) {
			createSampleButton.setVisibility(View.INVISIBLE);
			createSampleLabel.setVisibility(View.INVISIBLE);
		} else {
			AppSession.getInstance().clearSlotSetting(getSearchableListId());
		}
		
		// Displays login state and coins balance
		loginInfo = (TextView) findViewById(R.id.login_info);
		
		sampleFilterSpinner = (Spinner) findViewById(R.id.samplefiltertype_spinner);
		communityFilterSpinner = (Spinner) findViewById(R.id.csamplefiltertype_spinner);
		filterButton = (Button) findViewById(R.id.button_filter);
		localFilterLayout = findViewById(R.id.localFilterLayout);
		communityFilterLayout = findViewById(R.id.communityFilterLayout);
		hideProjectSamplesBox = (CheckBox) findViewById(R.id.hideprojectsamples_checkbox);
		hideInstrumentSamplesBox = (CheckBox) findViewById(R.id.hideinstrumentsamples_checkbox);
		// The hide boxes take their state from AppSession's isRecording and isPlaying flags, which
		// onCheckedChanged writes back, so the choice carries over to later instances.
		hideProjectSamplesBox.setChecked(AppSession.getInstance().isRecording);
		hideInstrumentSamplesBox.setChecked(AppSession.getInstance().isPlaying);
		hideProjectSamplesBox.setOnCheckedChangeListener(this);
		hideInstrumentSamplesBox.setOnCheckedChangeListener(this);
		exclDownloadedBox = (CheckBox) findViewById(R.id.excl_dl_cb);
		// The three community filter boxes mirror the active, locked and dirty flags of the shared
		// PlaybackSettings, which onCheckedChanged sets before reloading page 1.
		if (!filterSettings.isActive()) {
			// reset value for active search
			exclDownloadedBox.setChecked(false);
		}
		exclDownloadedBox.setOnCheckedChangeListener(this);        
		excludeDislikedBox = (CheckBox) findViewById(R.id.exclude_disliked);
		if (filterSettings.isLocked()) {
			// set value to active search
			excludeDislikedBox.setChecked(true);
		}
		excludeDislikedBox.setOnCheckedChangeListener(this);        
		showOnlyLikedBox = (CheckBox) findViewById(R.id.show_only_liked);
		if (filterSettings.isDirty()) {
			// set value to active search
			showOnlyLikedBox.setChecked(true);
		}
		showOnlyLikedBox.setOnCheckedChangeListener(this);
		if (AppSession.getInstance().appConfig == null) {
			AppSession.getInstance().appConfig = new PlaybackSettings();
		}
    
		bannerLayout = (RelativeLayout) findViewById(R.id.layout_banner);
		tapjoyVideoLayout = findViewById(R.id.tapjoyvideoLayout);
		// Without a user token the reward video layout is hidden from the start.
		if (AppSession.getInstance().userToken == null) {
			tapjoyVideoLayout.setVisibility(View.GONE);
		}
		if (premiumUser) {
			bannerLayout.setVisibility(View.GONE);
		} else {		
			adView = (AdView) findViewById(R.id.adView);
	
	        // Create an ad request.
	        AdRequest adRequest = new AdRequest.Builder().build();
	        // The banner is requested unless all four hold: not a wide screen, a user token, a
	        // ready secondary ad, and a random draw below smoothing. With smoothing 0.3 and the
	        // first three met, a draw of 0.2 skips the banner and 0.5 loads it, so about 70% of
	        // starts load it.
	        adView.setAdListener(new SampleChooserAdListener(this));
	        // Start loading the ad in the background.
	        if (AppSession.isWideScreen() || (AppSession.getInstance().userToken == null) || !AppSession.getInstance().isSecondaryAdReady()
	        		|| !(Math.random() < AppSession.getInstance().smoothing)) {
	        	adView.loadAd(adRequest);
	        }
		}
        
        String[] values = getResources().getStringArray(R.array.samplefiltertype_options);
        
        // set up spinner adapter
        ArrayAdapter<String> adapter = new StyledSpinnerAdapter(this, this, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one adapter; position 0 is the all-types entry, so a spinner
        // position equals the filter index plus one.
        sampleFilterSpinner.setAdapter(adapter);
        sampleFilterSpinner.setSelection(0);
        
		communityFilterSpinner.setAdapter(adapter);		
		communityFilterSpinner.setSelection(0);
		
		sampleFilterSpinner.setOnItemSelectedListener(this);
		communityFilterSpinner.setOnItemSelectedListener(this);

		helpLayout = findViewById(R.id.helpLayout);
		helpTexts = new String[3];
		helpTexts[0] = getResources().getString(R.string.samplechooser_help_1);
		helpTexts[1] = getResources().getString(R.string.samplechooser_help_2);
		helpTexts[2] = getResources().getString(R.string.samplechooser_help_3);

		helpText = (TextView) findViewById(R.id.helpText);
		helpPager = (TextView) findViewById(R.id.helpPager);
		
		if (selectionMode == 1) {
			updateTutorialVisibility(true);
		} else {
			updateTutorialVisibility(false);
		}
		
		setupSystemUiListener();
    }
    
    /**
     * Runs on every return to the screen: recreates the preview handler, restores the mode, list
     * state and login info, then loads local samples, loads the community list once, or merges
     * pending sample changes into the cache and redraws the current mode.
     */
    @Override
    public void onStart() {
    super.onStart();
    	if (previewTask!=null) {
    		previewTask.clearTarget();
    	}
        previewTask = new PlaybackHandler(this);
        searchMode = communitySearchBox.isChecked() ? 2 : 1;
        searchLabel.setFocusableInTouchMode(true);
        searchLabel.requestFocus();
        
        // State saved by saveListState under id 1; in browsing mode it is absent on the first
        // start because onCreate clears it. setLastSearchString also writes the text into the
        // search field.
        TextRange state = (TextRange) AppSession.getInstance().slotSettings.get(getSearchableListId());
        if (state!=null) {
        	setListIndex(state.start);
        	setListTop(state.end);
        	setLastSearchString(state.text);
        }
        if (AppSession.getInstance().userToken == null) {
        	loginInfo.setText("");
        	communitySearchBox.setVisibility(View.GONE);
        	if (AppSession.getInstance().isAdLoaded) {
        		moreSoundsButton.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (premiumUser) {
        		loginInfo.setTextAppearance(this, R.style.premiumUserText);
        	}
        	String inactiveSuffix = " (" + getResources().getString(R.string.inactive) + ")";
        	// The inactive suffix is left off only when isDebugLog is set.
        	String userActiveSuffix = AppSession.getInstance().isDebugLog ? "" : inactiveSuffix;
            loginInfo.setText(AppSession.getInstance().getDisplayName() + userActiveSuffix + ", " + AppSession.getInstance().loadCount + " Coins");
        	communitySearchBox.setVisibility(View.VISIBLE);
        	moreSoundsButton.setVisibility(View.GONE);
        }    	
        samples = AppSession.getInstance().samplesList;
        samplesById = AppSession.getInstance().settings;
        // the type filter may have been changed on the filter screen
        sampleFilterSpinner.setSelection(AppSession.getInstance().appConfig.getIndex() + 1);
        // Three cases: with no cache in local mode, samples load from the database on a thread
        // behind a dialog; with no cache in community mode, the community list loads once; with a
        // cache, pending changes are merged first so the redraw shows them.
        if ((samples==null)&&(searchMode == 1)) {
			// An earlier dialog is dismissed first so only one progress dialog is left showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
	        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
	        new LoadSamplesThread(this).start();
        } else if ((samples==null)&&(searchMode == 2)) {
        	if (!communityLoaded) {
	        	refreshCommunityList();
	        	communityLoaded = true;
        	}
        } else if (samples!=null) {
            syncSamples();
    		if (searchMode == 1) {
            	refreshSampleList();
    		} else {
            	refreshCommunityList();
    		}
        }
        suppressListener = false;
    }

	/**
	 * Saves the scroll state before leaving and clears AppSession.sample, which selectSample
	 * otherwise sets before starting the same editor.
	 */
	public void onCreateSample(View v) {
		saveListState();
		AppSession.getInstance().sample = null;
		Intent intent = new Intent(this, SampleEditActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Toggles the filter panel; the button's selected state records whether it is open, and
	 * onBackPressed closes it through this method. Opening publishes samples to
	 * AppSession.sampleList, and in local mode it also starts SampleFilterActivity, whose type
	 * change onStart picks up.
	 */
	public void onFilterSample(View v) {
		if (filterButton.isSelected()) {
			filterButton.setSelected(false);
			localFilterLayout.setVisibility(View.GONE);
			communityFilterLayout.setVisibility(View.GONE);
		} else {
			filterButton.setSelected(true);
			AppSession.getInstance().sampleList = samples;
			if (searchMode == 1) {
				localFilterLayout.setVisibility(View.VISIBLE);
				startActivity(new Intent(this, SampleFilterActivity.class));
				} else {
					communityFilterLayout.setVisibility(View.VISIBLE);
				}
		}
	}

	/**
	 * Rebuilds the local list from the cached samples through loadSampleList(true), which reruns
	 * applyFilters, then reapplies the saved scroll. A savedListTop of 0 skips the restore; index
	 * 12 with top -30 scrolls row 12 into view 30 px above the top.
	 */
	final void refreshSampleList() {
		downloadButtons.clear();
		updateFilterButtonText();
		SampleChooserAdapter searchAdapter = new SampleChooserAdapter(this, this, loadSampleList(true));
		sampleList.setAdapter(searchAdapter);
		if (savedListTop != 0) {
			sampleList.setSelectionFromTop(savedListIndex, savedListTop);
		}
		resultsHits.setText(" " + filteredSamples.size());
	}
	
	/**
	 * Maps the type index to the button label: -1 ALL, 0 PERC, 1 MELO, 2 LOOP, 3 FX, 4 VOIC; any
	 * other value keeps ALL. A missing PlaybackSettings is created and stored first.
	 */
	private void updateFilterButtonText() {
        PlaybackSettings filterSettings = AppSession.getInstance().appConfig;
        if (filterSettings == null) {
	        filterSettings = new PlaybackSettings();
			AppSession.getInstance().appConfig = filterSettings;
        }
    	String filterText = "ALL";
    	if (-1 != filterSettings.getIndex()) {
    		if (filterSettings.getIndex() == 0) {
    			filterText = "PERC";
    		} else if (1 == filterSettings.getIndex()) {
    			filterText = "MELO";
    		} else if (2 == filterSettings.getIndex()) {
    			filterText = "LOOP";
    		} else if (4 == filterSettings.getIndex()) {
    			filterText = "VOIC";
    		} else if (3 == filterSettings.getIndex()) {
    			filterText = "FX";
    		}
    	}
		filterButton.setText("Filter: " + filterText);
	}

	/**
	 * Redraws the community page from searchResult without fetching; with no result yet only the
	 * video layout, tutorial and download map are touched. The label shows getTotalPages() first,
	 * then the page label, currentPage, the of label and pageCount.
	 */
	final void refreshCommunityList() {
		if (initialLoad || AppSession.isWideScreen()) {
	        if (AppSession.getInstance().isSecondaryAdReady()) {
	        	tapjoyVideoLayout.setVisibility(View.VISIBLE);
	        }
		}
		if (tutorialLayout != null) {
			tutorialLayout.setVisibility(View.GONE);
		}
		downloadButtons.clear();
		updateFilterButtonText();
		if (searchResult!=null) {
			StringBuilder pageLabel = new StringBuilder();
			pageLabel.append(" ").append(searchResult.getTotalPages()).append(" / ").append(getResources().getString(R.string.page));
			pageLabel.append(" ").append(currentPage).append(" ").append(getResources().getString(R.string.of));
			pageLabel.append(" ").append(pageCount);
			resultsHits.setText(pageLabel.toString());

			SampleListAdapter resultsAdapter = new SampleListAdapter(this, this, searchResult.getItems());
			sampleList.setAdapter(resultsAdapter);
		}
	}

	/**
	 * Static entry point that reloads from the database (useCache false) and returns the filtered
	 * list.
	 */
	static List loadSamples(SampleChooserActivity activity) {
		return activity.loadSampleList(false);
	}

	/**
	 * Returns the filtered local samples, reloading them from the database first unless cached ones are to be used.
	 * 
	 * @param useCache Whether to use the existing record list.
	 */
	private List loadSampleList(boolean useCache) {
		// With useCache false the database is read again and AppSession's cached list and map are
		// replaced; in both cases the filters are applied afterwards.
		if (!useCache) {
			DatabaseHelper.noOp();
			samples = appStatus.query(Sample.class, null);
			ListIterator li = samples.listIterator();
			while (li.hasNext()) {
				Sample sample = (Sample) li.next();
				
				// samples with the reserved filename "mmj" are not listed
				if ("mmj".equals(sample.getFilename())) {
					li.remove();
				} else {
					sample.loadCategories(appStatus);
				}
			}

			// Relation pairs become lookups keyed by sample unique id: for R_sample_recording the
			// pair's name holds the sample side, for the other two relations its value does, hence
			// the swapped put arguments.
			samplesById = new HashMap();
			Map recordingMap = new HashMap();
			for (Iterator it = appStatus.queryRelationPairs("R_sample_recording").iterator(); it.hasNext();) {
				RelationIdPair mapEntry = (RelationIdPair) it.next();
				recordingMap.put(mapEntry.name, mapEntry.value);
			}
			List loadedRecordings = appStatus.query(Recording.class, null);
			Map tempRecordingMap = new HashMap();
			
			for (Iterator it = loadedRecordings.iterator(); it.hasNext();) {
				Recording recording = (Recording) it.next();
				tempRecordingMap.put(recording.getUniqueId(), recording);
			}

			Map tempSample2SlotMap = new HashMap();
			for (Iterator it = appStatus.queryRelationPairs("R_sampleInSlot_sample").iterator(); it.hasNext();) {
				RelationIdPair mapEntry = (RelationIdPair) it.next();
				tempSample2SlotMap.put(mapEntry.value, mapEntry.name);
			}

			Map tempSample2NoteLines = new HashMap();
			for (Iterator it = appStatus.queryRelationPairs("R_sampleNote_sample").iterator(); it.hasNext();) {
				RelationIdPair mapEntry = (RelationIdPair) it.next();
				tempSample2NoteLines.put(mapEntry.value, mapEntry.name);
			}

			// Links each sample to its Recording and sets usedInSlot and usedInInstrument when a
			// relation row points at it; a sample with no recording row gets no setRecording call.
			for (Iterator it = samples.iterator(); it.hasNext();) {
				Sample sample = (Sample) it.next();
				String recordingUUID = (String) recordingMap.get(sample.getUniqueId());
				if (recordingUUID != null) {
					sample.setRecording((Recording) tempRecordingMap.get(recordingUUID));
				} else {
					String report = "Could not find Recording for Sample: " + sample.getName();
				}
				if (tempSample2SlotMap.get(sample.getUniqueId()) != null) {
					sample.usedInSlot = true;
				}
				if (tempSample2NoteLines.get(sample.getUniqueId()) != null) {
					sample.usedInInstrument = true;
				}
				samplesById.put(sample.getUniqueId(), sample);
			}

			DatabaseHelper.noOpAlt();
			
			// Stored on the session so later onStart calls read them back instead of querying
			// again.
			AppSession.getInstance().samplesList = samples;
			AppSession.getInstance().settings = samplesById;
		}
		applyFilters();
		return SampleUtils.collectListValues(filteredSamples);
	}
	
	/**
	 * Builds filteredSamples from a copy of samples, removing each sample that fails the search
	 * text, the type index or a hide option; samples itself is not changed. Empty or blank search
	 * text keeps every sample on the text test.
	 */
	@SuppressWarnings("unchecked")
	private void applyFilters() {
		// Unique ids of samples used in the current project's slots, collected only when a project
		// exists and the project box is checked; otherwise the map stays empty.
		Map projectSamplesMap = new HashMap();
		if (AppSession.getInstance().project != null) {
			if (hideProjectSamplesBox.isChecked()) {
				Object[] parts = AppSession.getInstance().project.getPartsAsList().toArray();
				for (int i = 0; i < parts.length; i++) {
					Part part = (Part) parts[i];
					
					Object[] slotObjs = part.getRacksAsList().toArray();
					for (int j = 0; j < slotObjs.length; j++) {
						Rack rack = (Rack) slotObjs[j];

						Object[] slots = rack.getSlotsAsList().toArray();
						for (int k = 0; k < slots.length; k++) {
							Slot slot = (Slot) slots[k];
							
							Object[] slotSamples = slot.getSamplesInSlot().toArray();
							for (int l = 0; l < slotSamples.length; l++) {
								SampleInSlot slotSample = (SampleInSlot) slotSamples[l];
								if (slotSample.getSample() != null) {
										projectSamplesMap.put(slotSample.getSample().getUniqueId(), "");
								}
							}
						}
					}
				}
			}
		}
		
		if (samples != null) {
			filteredSamples = new ArrayList(samples);
		} else {
			filteredSamples = new ArrayList();
		}
		boolean allWordsMatch = false;
		boolean fullStringMatch = false;
		boolean searchMatch = false;
		boolean[] textMatches = null;
		String[] searchTerms = null;
		String searchString = null;
		// Text is trimmed and lower-cased. One term needs the whole text as a substring of some
		// field; several terms, split on single spaces, each need to appear in at least one field.
		// Example: "hard kick" keeps a sample named "kick 3" described as "hard hit".
		if ((lastSearchText != null) && (lastSearchText.toString().trim().length() != 0)) {
			searchString = lastSearchText.toString().trim().toLowerCase(Locale.ENGLISH);
			searchTerms = searchString.split(" ");
			if (searchTerms.length == 1) {
				fullStringMatch = true;
			} else {
				textMatches = new boolean[searchTerms.length];
			}
		} else {
			searchMatch = true;
		}
		for (ListIterator it = filteredSamples.listIterator();it.hasNext();) {
			Sample sample = (Sample) it.next(); 
			// textMatches is shared by all samples, so it is reset for each one.
			if (!searchMatch) {
				boolean match = false;
				if (!fullStringMatch) {
					for (int i = 0; i < textMatches.length; i++) {
						textMatches[i] = false;
					}
				}
				
				if (sample.getName() != null) {
					String name = sample.getName().toLowerCase(Locale.ENGLISH);
					if (!fullStringMatch) {
						for (int i = 0; i < searchTerms.length; i++) {					
							if (name.contains(searchTerms[i])) {
								textMatches[i] = true;
							}
						}
					} else {
						if (name.contains(searchString)) {
							match = true;
						}
					}
				}

				if ((!match) && (sample.getDescription() != null)) {
					String description = sample.getDescription().toLowerCase(Locale.ENGLISH);
					if (fullStringMatch) {
						if (description.contains(searchString)) {
							match = true;
						}						
					} else {
						for (int i = 0; i < searchTerms.length; i++) {					
							if (description.contains(searchTerms[i])) {
								textMatches[i] = true;
							}
						}
					}
				}

				// Category text is compared as returned, without lower-casing.
				if ((!match) && (sample.getCategoriesString() != null)) {
					String categoryString = sample.getCategoriesString();
					if (fullStringMatch) {
						if (categoryString.contains(searchString)) {
							match = true;
						}						
					} else {
						for (int i = 0; i < searchTerms.length; i++) {					
							if (categoryString.contains(searchTerms[i])) {
								textMatches[i] = true;
							}
						}
					}
				}
				// percussion samples can also be found by the name of their drum note
				if (!match && (sample.getType() == 0  
						&& sample.getNoteKey() >= 35 && sample.getNoteKey() <= 82 )) {
					// Only type 0 samples with a note key from 35 to 82 inclusive are looked up in
					// MultiSample.noteNames.
					String keyString = (String) MultiSample.noteNames.get(sample.getNoteKey());
					keyString = keyString.toLowerCase(Locale.ENGLISH);
					if (fullStringMatch) {
						if (keyString.contains(searchString)) {
							match = true;
						}						
					} else {
						for (int i = 0; i < searchTerms.length; i++) {					
							if (keyString.contains(searchTerms[i])) {
								textMatches[i] = true;
							}
						}
					}
				}

				// With one term the sample needs a match; with several, every entry in textMatches
				// must be true, or the sample is removed.
				if (fullStringMatch) {
					if (!match) {
						it.remove();
						continue;
					}
				} else {
					allWordsMatch = true;
					for (int i = 0; i < textMatches.length; i++) {
						if (!textMatches[i]) {
							allWordsMatch = false;
							break;
						} 
					}
					if (!allWordsMatch) {
				        it.remove();
				        continue;
					} 
				}
			}
			// Type filter: index -1 keeps all types, any other index keeps only samples whose type
			// equals it.
			PlaybackSettings filterSettings = AppSession.getInstance().appConfig;
			if (filterSettings!=null) {
				
				if ((filterSettings.getIndex()!=-1)&&(sample.getType()!=filterSettings.getIndex())) {
					it.remove();
					continue;
				}
			}
			// When the project box is checked, removes a sample used in some slot that is not
			// among the current project's samples; with no project the map is empty, so every
			// sample used in a slot is removed.
			if (sample.usedInSlot && hideProjectSamplesBox.isChecked() && projectSamplesMap.get(sample.getUniqueId()) == null) {
				it.remove();
				continue;
			}
			
			// Samples referenced by an instrument note are removed when the instrument box is
			// checked.
			if (sample.usedInInstrument && hideInstrumentSamplesBox.isChecked()) {
				it.remove();
				continue;
			}
			
		}
	}

	/**
	 * Static entry point to selectSample.
	 */
	static void openSample(SampleChooserActivity activity, Sample sample) {
		activity.selectSample(sample);
	}
	
    /**
     * Drops usedSampleIds so the next isSampleInProject call rebuilds it. Selection mode puts the
     * unique id into the launching intent and returns it with RESULT_OK; otherwise the sample is
     * stored in AppSession and the editor opens.
     */
    private void selectSample(Sample sample) {
		usedSampleIds = null;
		if (selectionMode == 1) {
			getIntent().putExtra("sampleUniqueId", sample.getUniqueId());
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			AppSession.getInstance().sample = sample;
			Intent intent = new Intent(this, SampleEditActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Toggles the community preview: any running preview stops and its button resets; tapping the
	 * playing sample again leaves playback stopped, any other sample plays its file and its button
	 * shows stop.
	 */
	public void onCommunityPlaySample(View view) {
		Integer position = (Integer) playButtonPositions.get(view);
		if ((position != null) && (searchResult.getItems().size() > position.intValue())) {
			Map item = (Map) searchResult.getItems().get(position);
			SampleModel sampleModel = (SampleModel) item.get("this");
			communityPlayer.stop();
			if (currentPlayButton != null) {
				currentPlayButton.setImageResource(R.drawable.button_play_big);
			}
			if (playingCommunitySample == sampleModel) {
				// clicked on current sample  
				playingCommunitySample = null;
			} else {
				playingCommunitySample = sampleModel;
				currentPlayButton = (ImageButton) view;
				currentPlayButton.setImageResource(R.drawable.button_stop_big);
				communityPlayer.setListener(previewTask);
		        communityPlayer.play(sampleModel.fileName);
			}
		}
	}
	
	/**
	 * Toggles a local preview. Tempo comes from the sample, falling back to 120 when its bpm is 0
	 * or below, or from the slot's part in selection mode; a sample at 0 bpm outside selection
	 * mode previews at 120.
	 */
	public void onPlaySample(View view) {
		Integer position = (Integer) playButtonPositions.get(view);
		if ((position != null) && (filteredSamples.size() > position.intValue())) {
			Sample sample = (Sample) filteredSamples.get(position);
			double sampleBpm = 120.0;
			if (sample.getBpm()>0.0) {
				sampleBpm = sample.getBpm();
			}
	
			if ((selectionMode == 1) && (AppSession.getInstance().slot != null)) {
				// use the part's tempo when selecting a sample for a slot
				audioPlayer = AppSession.getInstance().obtainEngine(AppSession.getInstance().slot.getRack().getPart().getBpm());
			} else {
				audioPlayer = AppSession.getInstance().obtainEngine(sampleBpm);
			}
	
			// disable play button of previous sample
			if ((currentPlayButton != null) && (playingSample != null)){
				currentPlayButton.setImageResource(R.drawable.button_play_big);
			}
	
			// check if sample can be queued. If success set to 'stop' image
			if (audioPlayer.tryRemove(sample, true)) {
				if ((currentPlayButton != null) && (playingSample != null)){
					audioPlayer.removeComponent(playingSample);
					playingSample.clearPcmCache();
				}
				// In selection mode, a running engine is left playing so the preview follows the
				// part's tempo; a stopped one is reset.
				if ((selectionMode!=1) || audioPlayer.isTransportStopped()) {
					audioPlayer.reset();
				}
	
				currentPlayButton = (ImageButton) view;
				playingSample = sample;
	
				currentPlayButton.setImageResource(R.drawable.button_stop_big);
				audioPlayer.setListener(previewTask);
				sample.disableLooping();
				sample.loadPcmCache();
				audioPlayer.queueSlot(sample);
				audioPlayer.startPlayback(AppSession.getInstance().playbackRate, false);
	
			} else if (audioPlayer.isWaitingToStart(sample) || audioPlayer.isActivelyQueued(sample) || audioPlayer.isStopping(sample)) {
				if ((selectionMode == 1) && !audioPlayer.isTransportStopped()) { 
					audioPlayer.removeComponent(sample);
				} else {
					audioPlayer.reset();
				}
				sample.clearPcmCache();
				currentPlayButton = null;
				playingSample = null;
			}
		}
	}

	/**
	 * Page buttons stay within 1 to pageCount; a tap past either end does nothing.
	 */
	public void onCommunityPrevPage(View view) {
		if (currentPage > 1) {
			loadPage(currentPage - 1);
		}
	}
	
	public void onCommunityNextPage(View view) {
		if (currentPage < pageCount) {
			loadPage(currentPage + 1);
		}
	}
	
	/**
	 * Download button handler. A result already stored locally opens or returns that sample by its
	 * cacheKey. Otherwise the price in length is compared with the coin count loadCount: too few
	 * coins shows a notice, offering the reward video when one is ready, and enough coins shows
	 * the download dialog.
	 */
	public void onCommunityDetailsSample(View view) {
		ModelBase model = (ModelBase) downloadButtons.get(view);
		if (model!=null && model.isInRecordingCache()) {
			Sample sample = (Sample) appStatus.queryFirst(Sample.class, model.cacheKey);
			if (sample != null) {
				selectSample(sample);
			}
		} else {
			Integer position = (Integer) selectButtonPositions.get(view);
			if ((position != null) && (searchResult.getItems().size() > position.intValue())) {
				Map item = (Map) searchResult.getItems().get(position);
				SampleModel sampleModel = (SampleModel) item.get("this");
				// Example: a price of 30 with 20 coins shows the notice, while a price of 0 passes
				// whenever loadCount is 0 or more.
				if (sampleModel.length > AppSession.getInstance().loadCount) {
					AppSession.getInstance().isExportReady = true;
					String alertMessage = getResources().getString(R.string.insufficientCoins);
					if (AppSession.getInstance().isPrimaryAdShown) { 
						alertMessage = getResources().getString(R.string.insufficientCoins2);
					} else if (AppSession.getInstance().hasUserEmail()) {
						alertMessage += " " + getResources().getString(R.string.registerformorecoins);
					}
					if (AppSession.getInstance().isSecondaryAdReady()) {
						alertMessage += " " + getResources().getString(R.string.watchVideoQuestion);
					}
					if (AppSession.getInstance().isSecondaryAdReady()) {
						new ConfirmDialogBuilder(this, dialogTheme)
							.setTitle("uFXloops")
							.setMessage(alertMessage)
					        .setPositiveButton(getResources().getString(R.string.ok), new TapJoyVideoClickListener(this))
					        .setNegativeButton(getResources().getString(R.string.nothanks), new SampleChooserVideoDeclineListener(this))
					        .show();
					} else {
						new ConfirmDialogBuilder(this, dialogTheme)
							.setTitle("uFXloops")
							.setMessage(alertMessage)
					        .setPositiveButton(getResources().getString(R.string.ok), new SampleChooserDismissListener(this))
					        .show();
					}
				} else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogContent = inflater.inflate(R.layout.download_sample_dialog, null);
					EditText comment = (EditText) dialogContent.findViewById(R.id.rating_comment);
					RatingBar rating = (RatingBar) dialogContent.findViewById(R.id.ratingBar);
					TextView downloadInfo = (TextView) dialogContent.findViewById(R.id.download_info);
					TextView priceInfo = (TextView) dialogContent.findViewById(R.id.price_info);
					TextView ratingLabel = (TextView) dialogContent.findViewById(R.id.rating_label);
					TextView commentLabel = (TextView) dialogContent.findViewById(R.id.ratingcomment_label);
					downloadInfo.setText(sampleModel.description);
					if (sampleModel.length > 0) {
						priceInfo.setText(getResources().getString(R.string.price) + ": " + sampleModel.length + " Coins");
					} else {
						priceInfo.setText(getResources().getString(R.string.price) + ": " + getResources().getString(R.string.forfree));
					}

					// Models with enabled set get no rating fields and no rate-only button,
					// leaving only download and cancel.
					if (sampleModel.enabled) {
						ratingLabel.setVisibility(View.GONE);
						rating.setVisibility(View.GONE);
						commentLabel.setVisibility(View.GONE);
						comment.setVisibility(View.GONE);
					}
					AlertDialog.Builder dialogBuilder = new ConfirmDialogBuilder(this, popupTheme).setTitle(getResources().getString(R.string.title_download))
							.setView(dialogContent)
							.setNeutralButton(getResources().getString(R.string.download), new DownloadConfirmListener(this, comment, rating, view, sampleModel))
							.setNegativeButton(getResources().getString(R.string.cancel), new SampleChooserCloseListener(this));
					if (!sampleModel.enabled) {
						dialogBuilder.setPositiveButton(getResources().getString(R.string.rateOnly), new RatingConfirmListener(this, comment, rating, sampleModel));
					}
					dialogBuilder.show();
				}
			}
		}
	}

	/**
	 * Local select button: the stored position indexes filteredSamples, and a position past its
	 * end is ignored.
	 */
	public void onSelectSample(View view) {
		Integer position = (Integer) selectButtonPositions.get(view);
		if ((position != null) && (filteredSamples.size() > position.intValue())) {
			Sample sample = (Sample) filteredSamples.get(position.intValue());
			selectSample(sample);
		}
	}
	
    /**
     * Saves the list state, stops and frees any local preview, and detaches the preview handler,
     * which onStart replaces. The community player is stopped in onPause instead.
     */
    @Override
    public void onStop() {
    super.onStop();
    	saveListState();
		if (audioPlayer != null && playingSample != null) {			
			audioPlayer.removeComponent(playingSample);
			playingSample.clearPcmCache();
			playingSample = null;
		}
		previewTask.clearTarget();
		previewTask = null;
    }

	/**
	 * Releases the ad view and, outside selection mode, discards the saved list state, so only
	 * selection mode keeps its position between instances.
	 */
	@Override
	public void onDestroy() {
		if (previewTask != null) {
			previewTask.clearTarget();
			previewTask = null;
		}
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		if (selectionMode != 1) {
			AppSession.getInstance().clearSlotSetting(getSearchableListId());
		}
		super.onDestroy();
	}

    /**
     * Playback callback. In local mode it resets the engine and, if a button shows stop, sets
     * every play button back to play and forgets the preview. In community mode the player is left
     * running and only the buttons and playingCommunitySample are reset.
     */
    @Override
    public final void onTick() {
    	if ((searchMode == 1) && audioPlayer!=null) {
    		audioPlayer.reset();
    		if (currentPlayButton != null) {
	    		for (Iterator it = playButtonPositions.keySet().iterator(); it.hasNext();) {
		    		ImageButton button = (ImageButton) it.next();
		    		button.setImageResource(R.drawable.button_play_big);
	    		}
	    		currentPlayButton = null;
	    		playingSample = null;
    		}
    	} else if ((searchMode == 2) && (communityPlayer != null)) {
    		// only the play button images are reset here
    		if (currentPlayButton != null) {
	    		for (Iterator it = playButtonPositions.keySet().iterator(); it.hasNext();) {
		    		ImageButton button = (ImageButton) it.next();
		    		button.setImageResource(R.drawable.button_play_big);
	    		}
	    		currentPlayButton = null;
	    		playingCommunitySample = null;
    		}
    	}
	}
	
	/**
	 * Pauses the ad, stops the refresh thread so onResume starts a new one, and stops and releases
	 * the community player.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		if (refreshThread != null) {
			refreshThread.requestStop();
			refreshThread = null;
		}
		if (communityPlayer != null) {
			communityPlayer.stop();
			communityPlayer.release();
		}
		super.onPause();
	}
	
	/**
	 * Restarts the refresh thread and the ad; when Tapjoy is connected it requests the
	 * AutoPlayVideo placement if no secondary ad is ready and stores it as the session's secondary
	 * ad.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (refreshThread == null) {
			refreshThread = new PeriodicUpdateThread(this, (byte) 0);
			refreshThread.start();
		}
		if (adView != null) {
			adView.resume();
		}
		if (Tapjoy.isConnected()) {
			if (!AppSession.getInstance().isSecondaryAdReady()) {
				TJPlacement p2 = new TJPlacement(this, "AutoPlayVideo", this);
				p2.requestContent();
				AppSession.getInstance().secondaryAd = p2;
			}
			if (!isFinishing()) {
				// After reward content was shown, the earned currency listener is set and
				// coinsCheckRunnable runs 2 seconds later behind a progress dialog.
				if (tapJoyContentShown) {
					tapJoyContentShown = false;
					if (Tapjoy.isConnected()) {
						Tapjoy.setEarnedCurrencyListener(this);
					}
					progressDialog = ProgressDialog.show(this, "TapJoy", getResources().getString(R.string.checkingCoins), true);
					uiHandler.postDelayed(coinsCheckRunnable, 2000L);
				} else if (pendingCoinsCheck) {
					pendingCoinsCheck = false;
					if (AppSession.getInstance().loadCount < 25 && AppSession.getInstance().isSecondaryAdReady()) {
						if (!AppSession.isWideScreen()) {
							if (getSharedPreferences("uFXloops", 0).getBoolean("FIRST_COINS_BALANCE", false)) {
								showMoreCoinsDialog();
							}
						}
					}
				}
			}
		}
	}
    
    /**
     * Toggles like on a community row: the model's hidden flag holds the like state and selected
     * holds the dislike state. Liking clears the dislike and resets the paired thumb-down image;
     * SampleUpdateThread starts on each toggle, setting or clearing.
     */
    public void onLikeClicked(View view) {
		ImageView likeButton = (ImageView) view;
		Integer position = (Integer) likePositions.get(view);
		ImageView dislikeButton = (ImageView) thumbDownByLike.get(view);
		if ((position != null) && (dislikeButton != null) && (searchResult.getItems().size() > position.intValue())) {
			Map item = (Map) searchResult.getItems().get(position);
			SampleModel sampleModel = (SampleModel) item.get("this");
			if (sampleModel != null) {
				if (sampleModel.hidden) {
					sampleModel.hidden = false;
					likeButton.setImageResource(R.drawable.thumbup);
				} else {
					sampleModel.hidden = true;
					sampleModel.selected = false; // should never be both selected and hidden
					likeButton.setImageResource(R.drawable.thumbup_selected);
					dislikeButton.setImageResource(R.drawable.thumbdown);
				}
				new SampleUpdateThread(this, sampleModel).start();				
			}
		}
	}

	/**
	 * Mirror of onLikeClicked: selected is the dislike flag and setting it clears hidden;
	 * SampleDeleteThread starts on each toggle, setting or clearing.
	 */
	public void onDislikeClicked(View view) {
		ImageView dislikeButton = (ImageView) view;
		Integer position = (Integer) dislikePositions.get(view);
		ImageView likeButton = (ImageView) thumbUpByDislike.get(view);
		if ((position != null) && (likeButton != null) && (searchResult.getItems().size() > position.intValue())) {
			Map item = (Map) searchResult.getItems().get(position);
			SampleModel sampleModel = (SampleModel) item.get("this");
			if (sampleModel != null) {
				if (sampleModel.selected) {
					sampleModel.selected = false;
					dislikeButton.setImageResource(R.drawable.thumbdown);
				} else {
					sampleModel.selected = true;
					sampleModel.hidden = false;
					dislikeButton.setImageResource(R.drawable.thumbdown_selected);
					likeButton.setImageResource(R.drawable.thumbup);
				}
				new SampleDeleteThread(this, sampleModel).start();				
			}
		}
	}

	@Override
	public final void onPlay(double pos, StepSequence synthGrid) { }
	
	/**
	 * Back first closes an open filter panel; only the next press leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (filterButton.isSelected()) {
			onFilterSample(filterButton);
		} else {
			super.onBackPressed();
		}
	}

	/** Returns whether the sample is used in a slot of the current project; the ids are collected once. */
	static boolean isSampleInProject(SampleChooserActivity activity, Sample sample) {
		// Ids are compared by getId, not unique id; the set stays cached until selectSample drops
		// it, so a later project change shows only after that reset.
		if (activity.usedSampleIds == null) {
			activity.usedSampleIds = new HashMap();
			if (AppSession.getInstance().project != null) {
				for (Iterator parts = AppSession.getInstance().project.getPartsAsList().iterator(); parts.hasNext();) {
					Part part = (Part) parts.next();
					for (Iterator racks = part.getRacksAsList().iterator(); racks.hasNext();) {
						Rack rack = (Rack) racks.next();
						for (Iterator slots = rack.getSlotsAsList().iterator(); slots.hasNext();) {
							Slot slot = (Slot) slots.next();
							for (Iterator it = slot.getSamplesInSlot().iterator(); it.hasNext();) {
								SampleInSlot slotSample = (SampleInSlot) it.next();
								if (slotSample.getSample() != null && slotSample.getSample().getId() != null) {
									activity.usedSampleIds.put(slotSample.getSample().getId(), slotSample.getSample().getId());
								}
							}
						}
					}
				}
			}
		}
		return activity.usedSampleIds.get(sample.getId()) != null;
	}

	/**
	 * Captures the first visible row and its top offset (0 with no rows) and stores them with the
	 * search text as a TextRange under list id 1 in AppSession.slotSettings, where onStart reads
	 * them back.
	 */
	private void saveListState() {
		savedListIndex = sampleList.getFirstVisiblePosition();
		View v = sampleList.getChildAt(0);
		savedListTop = (v == null) ? 0 : v.getTop();
		Map settings = AppSession.getInstance().slotSettings;
		Integer listId = Integer.valueOf(getSearchableListId());
		TextRange state = new TextRange();
		state.start = getListIndex();
		state.end = getListTop();
		state.text = getLastSearchString();
		settings.put(listId, state);		
	}
	
	/**
	 * Fixed key under which this list's state is saved in AppSession.slotSettings.
	 */
	@Override
	public int getSearchableListId() {
		return 1;
	}

	@Override
	public int getListTop() {
		return savedListTop;
	}

	@Override
	public int getListIndex() {
		return savedListIndex;
	}

	@Override
	public CharSequence getLastSearchString() {
		return lastSearchText;
	}

	@Override
	public void setListTop(int top) {
		savedListTop = top;
	}

	@Override
	public void setListIndex(int index) {
		savedListIndex = index;
	}

	/**
	 * Also fills the search field so the visible text matches the applied one.
	 */
	@Override
	public void setLastSearchString(CharSequence lastSearchString) {
		lastSearchText = lastSearchString;
		searchField.setText(lastSearchString);
	}

	/**
	 * Single listener for all check boxes. Community search without Wi-Fi is refused when no
	 * network is up or on tablets; the box is then unchecked, which re-enters here with false and
	 * runs the local branch.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == communitySearchBox) {
			if (isChecked) {
				if (!AppSession.isWifiConnected(this)) {
					if (!AppSession.isNetworkConnected(this)) {
						showTurnNetworkOnInfo();
						communitySearchBox.setChecked(false);
						return;
					}
					if (AppSession.getInstance().isTablet) {
						showWifiOnlyInfo();
						communitySearchBox.setChecked(false);
						return;
					}
				}
				// Entering community mode resets the local engine, copies the local spinner
				// position to the community spinner and loads page 1.
				if (audioPlayer != null) {
					audioPlayer.reset();
				}
				searchMode = 2;
				localFilterLayout.setVisibility(View.GONE);
				if (filterButton.isSelected()) {
					communityFilterLayout.setVisibility(View.VISIBLE);
				} else {
					communityFilterLayout.setVisibility(View.GONE);
				}
				suppressListener = true;
				communityFilterSpinner.setSelection(sampleFilterSpinner.getSelectedItemPosition());				
				loadPage(1);
			} else {
				// Leaving community mode stops the community player, restores the local controls,
				// merges pending sample changes, copies the spinner position back, clears the
				// search text and redraws the local list.
				communityPlayer.stop();
	        	if (initialLoad || AppSession.isWideScreen()) {
			        if (AppSession.getInstance().isSecondaryAdReady() && (AppSession.getInstance().userToken != null)) {
			        	tapjoyVideoLayout.setVisibility(View.VISIBLE);
			        } else {
			        	tapjoyVideoLayout.setVisibility(View.GONE);
			        }
	        	} else {
		        	tapjoyVideoLayout.setVisibility(View.GONE);
	        	}
	    		if (selectionMode != 1) {
	    			showTutorialIfAllowed();
	    		}
				searchMode = 1;
				prevPageButton.setVisibility(View.GONE);
				nextPageButton.setVisibility(View.GONE);
				createSampleButton.setVisibility(View.VISIBLE);
				createSampleLabel.setVisibility(View.VISIBLE);
				communityFilterLayout.setVisibility(View.GONE);
				if (filterButton.isSelected()) {
					localFilterLayout.setVisibility(View.VISIBLE);
				} else {
					localFilterLayout.setVisibility(View.GONE);
				}
				if (AppSession.getInstance().userToken == null) {
		        	if (AppSession.getInstance().isAdLoaded) {
		        		moreSoundsButton.setVisibility(View.VISIBLE);
		        	}
		        	communitySearchBox.setVisibility(View.GONE);
				}
				syncSamples();
				suppressListener = true;
				sampleFilterSpinner.setSelection(communityFilterSpinner.getSelectedItemPosition());
				setLastSearchString("");
				refreshSampleList();
				suppressListener = false;
			}
		} else if (buttonView == hideProjectSamplesBox  && (searchMode == 1)) {
			AppSession.getInstance().isRecording = hideProjectSamplesBox.isChecked();
			refreshSampleList();
		} else if (buttonView == hideInstrumentSamplesBox  && (searchMode == 1)) {
			AppSession.getInstance().isPlaying = hideInstrumentSamplesBox.isChecked();
			refreshSampleList();
		} else if (buttonView == exclDownloadedBox  && (searchMode == 2)) {
			AppSession.getInstance().appConfig.setActive(buttonView.isChecked());
			loadPage(1);
		} else if (buttonView == excludeDislikedBox  && (searchMode == 2)) {
			AppSession.getInstance().appConfig.setLocked(buttonView.isChecked());
			loadPage(1);
		} else if (buttonView == showOnlyLikedBox  && (searchMode == 2)) {
			AppSession.getInstance().appConfig.setDirty(buttonView.isChecked());
			loadPage(1);
		}
	}
	
	/**
	 * Shows a cancelable progress dialog and loads the page on a background thread; lastSearchText
	 * takes the field text now, so onSearch sees no change until the text is edited.
	 */
	private void loadPage(int page) {
		lastSearchText = searchField.getText().toString();
		currentPage = page;
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new SampleLoadCancelListener(this));
		new SampleLoadThread(this, page).start();
	}

	/** Runs the community search for the given page and marks results that are already stored locally. */
	static void searchCommunity(SampleChooserActivity activity, String searchText, PlaybackSettings filterSettings, int page) {
		// Both reset to 1 first, so a failed or refused search leaves one page of one. resultCode
		// becomes -1 for no reply or index 12, and index 99 leaves the items unprocessed.
		activity.currentPage = 1;
		activity.pageCount = 1;
		activity.searchResult = ApiClient.getInstance().search("sample", searchText, "rating desc", filterSettings, activity.pageSize, page);
		if (activity.searchResult != null && activity.searchResult.getIndex() != 12) {
			activity.resultCode = activity.searchResult.getIndex();
			if (activity.resultCode != 99 && activity.searchResult.getItems() != null) {
				// pageCount rounds up getTotalPages() divided by pageSize: 170 with 80 per page
				// gives 3, and 160 gives 2.
				activity.pageCount = (int) Math.ceil((double) activity.searchResult.getTotalPages() / activity.pageSize);
				activity.currentPage = page;
				boolean excludeDownloaded;
				if (AppSession.getInstance().appConfig != null && AppSession.getInstance().appConfig.isActive()) {
					excludeDownloaded = true;
				} else {
					excludeDownloaded = false;
				}
				// Each result already known locally, by cacheKey in samplesById or among
				// AppSession.samples, is removed when excludeDownloaded is on and marked visible
				// otherwise.
				ListIterator it = activity.searchResult.getItems().listIterator();
				while (it.hasNext()) {
					ModelBase model = (SampleModel) ((Map) it.next()).get("this");
					if (excludeDownloaded && activity.samplesById.containsKey(model.cacheKey)) {
						it.remove();
						continue;
					}
					if (activity.samplesById.containsKey(model.cacheKey)) {
						model.visible = true;
					}
					if (AppSession.getInstance().samples != null) {
						for (Iterator it2 = AppSession.getInstance().samples.iterator(); it2.hasNext();) {
							Sample sample = (Sample) it2.next();
							if (sample.getUniqueId().equals(model.cacheKey)) {
								if (excludeDownloaded) {
									it.remove();
									break;
								}
								model.visible = true;
								break;
							}
						}
					}
				}
			}
		} else {
			activity.resultCode = -1;
		}
	}

	/**
	 * On reply index 0 the session coin count and balanceCount take the reply's page size and page
	 * count fields.
	 */
	static void requestDownload(SampleChooserActivity activity, int sampleId) {
		Paging result = ApiClient.getInstance().buyProduct(ItemTypes.sampleType, sampleId);
		if (result != null && result.getIndex() == 0) {
			AppSession.getInstance().loadCount = result.getPageSize();
			activity.balanceCount = result.getPageCount();
		}
	}

	/**
	 * Sends the rating and comment for the sample id; the reply is not read.
	 */
	static void submitRating(int sampleId, float rating, String comment) {
		ApiClient.getInstance().rateProduct(ItemTypes.sampleType, sampleId, rating, comment);
	}

	/**
	 * Posts the sample id as primaryKey to api/toggleLike and maps the reply to a JsonModel that
	 * is not kept.
	 */
	static void toggleLike(int sampleId) {
		ApiClient client = ApiClient.getInstance();
		List params = new ArrayList();
		params.add(new BasicNameValuePair("primaryKey", "" + sampleId));
		ResponseMapper.mapResponse(client.postRequest("api/toggleLike", params, true), JsonModel.class);
	}

	/**
	 * Same request as toggleLike, sent to api/toggleDislike.
	 */
	static void toggleDislike(int sampleId) {
		ApiClient client = ApiClient.getInstance();
		List params = new ArrayList();
		params.add(new BasicNameValuePair("primaryKey", "" + sampleId));
		ResponseMapper.mapResponse(client.postRequest("api/toggleDislike", params, true), JsonModel.class);
	}

	/**
	 * Opens the community login only without a user token and with isAutoSave set, under the same
	 * network rules as the community check box. Both branches set the return extra; the first also
	 * stores returnFromCommunity, so it is taken only until that preference is set.
	 */
	public void onLogin(View view) {
		if (AppSession.getInstance().userToken == null && AppSession.getInstance().isAutoSave) {
			if (!AppSession.isWifiConnected(this)) {
				if (!AppSession.isNetworkConnected(this)) {
					showTurnNetworkOnInfo();
					return;
				}
				if (AppSession.getInstance().isTablet) {
					showWifiOnlyInfo();
					return;
				}
			}
			Intent intent = new Intent(this, CommunityActivity.class);
			boolean returnedFromCommunity = getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("returnFromCommunity", false);
			if (!AppSession.getInstance().hasUserName() && !returnedFromCommunity) {
				intent.putExtra("return", true);
				getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("returnFromCommunity", true).commit();
			} else {
				intent.putExtra("return", true);
			}
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Ignores the codes and reacts to the login state: with a token it checks the community box,
	 * which runs onCheckedChanged, and queues the coins check for onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppSession.getInstance().userToken == null) {
        	communitySearchBox.setVisibility(View.GONE);
        	moreSoundsButton.setVisibility(View.VISIBLE);
		} else {
			communitySearchBox.setVisibility(View.VISIBLE);
			moreSoundsButton.setVisibility(View.GONE);
			communityLoaded = true;
			pendingCoinsCheck = true;
			communitySearchBox.setChecked(true);
	        premiumUser = UserStatusHelper.isPremium(appStatus);
	        if (premiumUser && bannerLayout != null) {
	        	bannerLayout.setVisibility(View.GONE);
	        }			
		}
	}
	
	/**
	 * Hides the keyboard and moves focus to a dummy view. Community mode reloads page 1 only when
	 * the text differs from lastSearchText; local mode stores the new text and refilters.
	 */
	public void onSearch(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		dummyFocusView.requestFocus();
		if (searchMode == 2) {
			if (!lastSearchText.equals(searchField.getText().toString())) {
				loadPage(1);
			}
		} else {
			CharSequence searchString = searchField.getText().toString();
			if ((lastSearchText == null) || !lastSearchText.equals(searchString.toString())) {
				lastSearchText = searchString.toString();
				refreshSampleList();				
			}
		}
	}
	
	/**
	 * Merges AppSession's pending lists into samples and samplesById, then clears all three lists
	 * so each change is applied once. New samples need both ids and an unknown unique id;
	 * deletions and edits match by database id.
	 */
	private void syncSamples() {
		// Add newly created samples
		Sample sample;
		for (Iterator it = AppSession.getInstance().samples.iterator(); it.hasNext();) {
			sample = (Sample) it.next();
			if ((sample.getId() != null) && (sample.getUniqueId() != null) && (samplesById.get(sample.getUniqueId()) == null)) {
				samples.add(sample);
				samplesById.put(sample.getUniqueId(), sample);
				sample.clearPcmCache();
				sample.setSamplePanel(null);
			}
		}
		
		// Remove deleted samples
		for (Iterator it = AppSession.getInstance().deletedSamples.iterator(); it.hasNext();) {
			sample = (Sample) it.next();
			Sample sampleFromList;
			if (sample.getId() != null) {
				// The loop does not stop at the first match, so every entry with that id is
				// removed.
				for (ListIterator it2 = samples.listIterator(); it2.hasNext();) {
					sampleFromList = (Sample) it2.next();
					if (sampleFromList.getId().equals(sample.getId())) {
						it2.remove();
						samplesById.remove(sample.getUniqueId());
					}
				}
			}
		}
		
		// Apply changes of modified samples
		for (Iterator it = AppSession.getInstance().loadedSamplesList.iterator(); it.hasNext();) {
			sample = (Sample) it.next();
			Sample sampleFromList;
			if (sample.getId() != null) {
				for (Iterator it2 = samples.iterator(); it2.hasNext();) {
					sampleFromList = (Sample) it2.next();
					if (sampleFromList.getId().equals(sample.getId())) {
						// Copies the fields one by one onto the listed object, which stays the
						// same object that samplesById holds.
						sampleFromList.setBpm(sample.getBpm());
						sampleFromList.setCategories(sample.getCategories());
						sampleFromList.setDefaultBars(sample.getDefaultBars());
						sampleFromList.setEndPosSec(sample.getEndPosSec());
						sampleFromList.setForceMonoMode(sample.getForceMonoMode());
						sampleFromList.setLastChangedAt(sample.getLastChangedAt());
						sampleFromList.setName(sample.getName());
						sampleFromList.setNoteKey(sample.getNoteKey());
						sampleFromList.setNormalized(sample.isNormalized());
						sampleFromList.setNumChannels(sample.getNumChannels());
						sampleFromList.setOrigin(sample.getOrigin());
						sampleFromList.setRate(sample.getRate());
						sampleFromList.setRealEndMarkerPos(sample.getRealEndMarkerPos());
						sampleFromList.setRealStartMarkerPos(sample.getRealStartMarkerPos());
						sampleFromList.setRecording(sample.getRecording());
						sampleFromList.refreshCachedAuthor();
						sampleFromList.setStartPosSec(sample.getStartPosSec());
						sampleFromList.setDescription(sample.getDescription());
						sampleFromList.setType(sample.getType());
						sampleFromList.setUploadedAt(sample.getUploadedAt());
						sampleFromList.setUploadStatus(sample.getUploadStatus());
						break;
					}
				}
			}
		}
		AppSession.getInstance().loadedSamplesList.clear();
		AppSession.getInstance().samples.clear();
		AppSession.getInstance().deletedSamples.clear();
	}

	/**
	 * Spinner handler: position minus one becomes the type index, so position 3 gives 2 (LOOP).
	 * Local mode refilters; community mode loads page 1, except on the first event, which only
	 * clears skipFirstSelection.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		synchronized (suppressListener) {
			if (suppressListener) {
				return;
			}
		}
		pos = pos - 1;
		PlaybackSettings filterSettings = AppSession.getInstance().appConfig;
		if (filterSettings != null) {
			filterSettings.setIndex(pos);
			if (searchMode == 1) {
				refreshSampleList();
			} else {
				if (skipFirstSelection) {
					skipFirstSelection = false;
					return;
				} else {
					loadPage(1);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onNothingSelected(AdapterView parent) { }
	
	/**
	 * Reapplies the immersive flags each time focus returns, only when isPreKitKat is false and
	 * isKeyboardPresent is set.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !isPreKitKat && AppSession.getInstance().isKeyboardPresent) {
			getWindow().getDecorView().setSystemUiVisibility(
							   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							   
							   // hide status bar if possible
							   |
							   View.SYSTEM_UI_FLAG_FULLSCREEN
							   
							   // hide nav bar
							   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							   
							   // enable sticky immersive mode
							   | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							  );
		}
	}

	public void onOpenHelp(View v) {
		helpLayout.setVisibility(View.VISIBLE);
		updateHelpText();
	}
	
	public void onCloseHelp(View v) {
		helpLayout.setVisibility(View.GONE);
	}

	/**
	 * With three texts, going back from page 1 wraps to 3 and going forward from 3 wraps to 1.
	 */
	public void onHelpPrevPage(View v) {
		helpPage--;
		if (helpPage <= 0) {
			helpPage = helpTexts.length;
		}
		updateHelpText();
	}

	public void onHelpNextPage(View v) {
		helpPage++;
		if (helpPage > helpTexts.length) {
			helpPage = 1;
		}
		updateHelpText();
	}
	
	private void updateHelpText() {
		helpText.setText(helpTexts[helpPage-1]);
		helpPager.setText(getResources().getString(R.string.page) + " " + helpPage + " " + getResources().getString(R.string.of) + " " + helpTexts.length);
	}

	/**
	 * Empties the field, then runs onSearch, which acts only if the applied text was not already
	 * empty.
	 */
	public void clearSearch(View v) {
		searchField.setText("");
		onSearch(v);
	}

	/**
	 * Puts the button's label into the field; community mode always reloads page 1, while local
	 * mode refilters only if the text changed.
	 */
	public void onQuickSearchClicked(View v) {
		searchField.setText(((Button) v).getText());
		if (searchMode == 2) {
			loadPage(1);
		} else {
			onSearch(v);
		}
	}

	/** Updates the download buttons according to the state of their community samples. */
	static void updateDownloadButtons(SampleChooserActivity activity) {
		// Three states from the model: in the sample cache gives a disabled loading button, in the
		// recording cache gives open (selection mode 0) or select, and otherwise download.
		for (Iterator it = activity.downloadButtons.keySet().iterator(); it.hasNext();) {
			Button button = (Button) it.next();
			ModelBase model = (ModelBase) activity.downloadButtons.get(button);
			if (model != null) {
				if (model.isInSampleCache()) {
					button.setEnabled(false);
					button.setBackgroundResource(R.drawable.btn_green_disabled);
					button.setText(activity.getResources().getString(R.string.loading));
					continue;
				}
				if (model.isInRecordingCache()) {
					button.setEnabled(true);
					if (activity.selectionMode == 0) {
						button.setText(activity.getResources().getString(R.string.open));
					} else {
						button.setText(activity.getResources().getString(R.string.select));
					}
					button.setBackgroundResource(R.drawable.btn_green);
					continue;
				}
				button.setEnabled(true);
				button.setText(activity.getResources().getString(R.string.download));
				button.setBackgroundResource(R.drawable.btn_green);
			}
		}
	}

	/**
	 * The placement and balance callbacks are required by the Tapjoy interfaces and do nothing
	 * here.
	 */
	@Override
	public void onRequestSuccess(TJPlacement p) { }

	@Override
	public void onRequestFailure(TJPlacement p, TJError arg1) { }

	@Override
	public void onContentReady(TJPlacement p) { }

	@Override
	public void onContentShow(TJPlacement p) { }
	
	@Override
	public void onContentDismiss(TJPlacement p) { }

	@Override
	public void onPurchaseRequest(TJPlacement p, TJActionRequest r, String s) { }

	@Override
	public void onRewardRequest(TJPlacement p, TJActionRequest r, String s, int i) { }

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) { }

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) { }

	/**
	 * A positive earned amount is credited on a background thread; zero or less is ignored.
	 */
	@Override
	public void onEarnedCurrency(String s, int amount) {
		if (amount > 0) {
			String message = "User earned " + s + " " + amount;
            new BackgroundRefreshThread(this, amount).start();
		}
	}

	/** Credits the earned coins at the community server and stores the reward state. */
	static void creditEarnedCoins(SampleChooserActivity activity, int amount) {
		// On reply index 0 the amount is added to the coin count and the reward fields are taken
		// from the reply; any other index only sets resultCode, and no reply sets -1.
		SyncState result = ApiClient.getInstance().claimReward(amount);
		if (result != null) {
			activity.resultCode = result.getIndex();
			if (activity.resultCode == 0) {
				AppSession.getInstance().loadCount = AppSession.getInstance().loadCount + amount;
				AppSession.getInstance().adAttempts = result.getRetryCount();
				activity.lastRewardAmount = amount;
				activity.rewardTimestamp = result.getLastSyncTime();
				activity.rewardAvailable = result.isDirty();
				activity.rewardCompleted = result.isSynced();
			}
		} else {
			activity.resultCode = -1;
		}
	}
}
