/*
 * Shows the user's instruments (multi-samples) of one type at a time, either from the local
 * database or from a paged community search, and lets the user preview, create, edit, copy,
 * delete, assign a sound file to, download and rate them, with coin and ad handling around
 * downloads. The field instrumentType picks which sample list and which view-to-position maps
 * every handler reads, and searchMode chooses between the local path (getSamplesForType,
 * refreshList) and the community path (startSearch, loadCommunityPage, showCommunityPage).
 * AppSession.multiSample carries the chosen instrument between the context menu, the edit dialogs,
 * the sound chooser result and other activities. Static helpers take the activity as an argument
 * and write its fields directly, such as the cached result pages, resultStatus and the reward
 * values.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import de.norrelia.ufxloops.library.ItemTypes;
import de.norrelia.ufxloops.library.ModelBase;
import de.norrelia.ufxloops.library.TrackModel;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.SamplePlayer;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.Paging;
import de.norrelia.ufxloops.model.SyncState;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the media completion, checkbox, Tapjoy currency and placement, and playback callbacks
 * itself, so this instance is registered directly as the listener. Most Tapjoy callbacks near the
 * end have empty bodies.
 */
public class MultiSampleChooserActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,CompoundButton.OnCheckedChangeListener, TJEarnedCurrencyListener,TJGetCurrencyBalanceListener,TJPlacementListener,de.norrelia.ufxloops.core.PlaybackCallback {
	// 1: drums, 2: melodic, 3: sampler, 4: percussive
	int instrumentType = 1;
	private TextView addLabel;
    private TextView selectSubtitle;
	/**
	 * Each play index map goes from a row's play button view to that row's Integer position in the
	 * matching sample list, or in currentResults in community mode. getSamplesForType clears all
	 * play and assign maps whenever it rebuilds the local lists.
	 */
	Map melodicPlayIndex = new HashMap();
	Map drumsPlayIndex = new HashMap();
	Map percussivePlayIndex = new HashMap();
	Map samplerPlayIndex = new HashMap();
	/**
	 * Assign index maps go from an assign button view to a position in the matching sample list
	 * and are read only by onAssignSoundClicked.
	 */
	Map melodicAssignIndex = new HashMap();
	Map drumsAssignIndex = new HashMap();
	Map percussiveAssignIndex = new HashMap();
	Map samplerAssignIndex = new HashMap();
	/**
	 * Detail maps go from a community row's detail view to a position in
	 * currentResults.getItems(). getSamplesForType does not clear them, and there is none for the
	 * sampler type.
	 */
	Map drumsDetailIndex = new HashMap();
	Map percussiveDetailIndex = new HashMap();
	Map melodicDetailIndex = new HashMap();
	
	private ImageButton addButton;
	private InputMethodManager inputMethodManager;
	private ListView multiSampleList;
	private Button samplerButton;
	private Button percussiveButton;
	private Button melodicButton;
	private Button drumsButton;
	private TextView resultsHits;
	/**
	 * Each list holds the last local query for its type after sorting and filtering. Positions in
	 * the index maps and in the context menu refer to these lists, so they must stay in step with
	 * the adapter that is showing them.
	 */
	List melodicSamples;
	List drumSamples;
	List percussiveSamples;
	List samplerSamples;
	private MediaPlayer mediaPlayer;
	ImageButton playingButton;
	private boolean loaded;
	private boolean coinsPending;
	private PlaybackHandler communityConnection;
	boolean rewardFlag;
	CheckBox communitySearchCheckBox;
	TextView loginInfo;
	boolean rewardEnabled;
	long rewardTime;
	int rewardValue;
	int searchMode; // 1: local, 2: community
	private Button moreInstrumentsButton;
	boolean reloadPending;
	private View dummyFocusView;
	// Community search paging
	int currentPage = 1;
	/**
	 * Number of community pages: ItemList.getTotalPages() divided by pageSize and rounded up, so a
	 * value of 95 with pageSize 40 gives 3.
	 */
	int pageCount = 1;
	int pageSize = 40;
	ItemList currentResults;
	/**
	 * First unfiltered community page cached per type; startSearch reuses it for page 1 with empty
	 * text. The static clear helpers reset these to force a new request. There is no cache for the
	 * sampler type.
	 */
	ItemList melodicResults;
	ItemList drumResults;
	ItemList percussiveResults;
	private Button searchButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	EditText searchField;
	/**
	 * Written by the static network helpers: -1 when no usable response came back, otherwise the
	 * index value of the response.
	 */
	int resultStatus;
	int resultValue;
	ProgressDialog progressDialog;
	private PeriodicRefreshThread sampleRefresher;
	private TextView helpText;
	private TextView helpPager;
	private int helpPage = 1;
	private String[] helpTexts;
	private View getMoreInstruments;
	private boolean fewMultiSamples;
	boolean premiumUser;
	private String searchText;
    MultiSample playingMultiSample;
	boolean landscape;
	public static List drumSearchTerms;
	private RelativeLayout bannerLayout;
	private AdView adView;
	boolean showBanner = true;
	private SamplePlayer audioPreviewer;
	/**
	 * Maps each community download button to its ModelBase so updateDownloadButtons can restyle
	 * it. A ConcurrentHashMap lets that loop run while entries are added or removed without a
	 * ConcurrentModificationException.
	 */
	Map downloadButtons = new ConcurrentHashMap();
	View tapjoyVideoLayout;
	TrackModel playingCommunitySample;
	private View helpLayout;
	int selectionMode;
	/**
	 * Fifteen slots; updateQuickSearch fills as many as the current tag array needs and hides the
	 * rest.
	 */
	private Button[] quickSearchButtons = new Button[15];
	FlowLayout quickSearchLayout;
	
	/**
	 * Posted two seconds after returning from shown Tapjoy content, in onResume.
	 */
	private Runnable coinsCheckTask = new MultiSampleDismissRunnable(this);
	Handler handler = new MultiSampleChooserHandler(this);
	
	static {
		drumSearchTerms = new ArrayList();
		drumSearchTerms.add("drums");
		drumSearchTerms.add("drumset");
		drumSearchTerms.add("diplodocus");
		drumSearchTerms.add("agressif");
		drumSearchTerms.add("hemip");
		drumSearchTerms.add("antagonist");
		drumSearchTerms.add("superfx");
		drumSearchTerms.add("gentle");
		drumSearchTerms.add("dropper");
		drumSearchTerms.add("aahs");
		
		drumSearchTerms.add("percussion");
		drumSearchTerms.add("perc");
		drumSearchTerms.add("hardsynth");
		
		drumSearchTerms.add("upright");
		drumSearchTerms.add("dancebass");
		drumSearchTerms.add("thebee");
		drumSearchTerms.add("voxdrop");
		drumSearchTerms.add("manthey");
		drumSearchTerms.add("planetx");
		
	}
	/**
	 * Quick search tags per type. Every array holds at most 15 entries, so it fits
	 * quickSearchButtons; drums and sampler both use genreTags.
	 */
	private static String[] melodicTags = new String[]{"bass","brass","guitar","lead","orchestral","organ","pad","piano","pluck","stab","strings","synth"};
	private static String[] genreTags = new String[]{"dance","dubstep","electro","heavy","hip hop","house","pop","rap","rock","techno","trance","trap"};
	private static String[] percussiveTags = new String[]{"acoustic","digital","latin"};

	/**
	 * These static setters let objects that hold the activity reset cached community pages, reward
	 * state or the reload flag without reaching into instance code paths.
	 */
	static void clearMelodicResults(MultiSampleChooserActivity activity) {
		activity.melodicResults = null;
	}

	static void clearDrumResults(MultiSampleChooserActivity activity) {
		activity.drumResults = null;
	}

	static void clearPercussiveResults(MultiSampleChooserActivity activity) {
		activity.percussiveResults = null;
	}

	static void clearResultValue(MultiSampleChooserActivity activity) {
		activity.resultValue = 0;
	}

	static void markReloadPending(MultiSampleChooserActivity activity) {
		activity.reloadPending = true;
	}

	static void clearRewardValue(MultiSampleChooserActivity activity) {
		activity.rewardValue = 0;
	}

	static void clearRewardFlag(MultiSampleChooserActivity activity) {
		activity.rewardFlag = false;
	}

	static void clearRewardEnabled(MultiSampleChooserActivity activity) {
		activity.rewardEnabled = false;
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and fullscreen flags are set before super.onCreate so the window starts in
		// the requested state.
		landscape = getIntent().getBooleanExtra("landscape", false);
		if (landscape) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		// premiumUser is read once here and again after a login result (request 1000); it decides
		// whether the banner ad is loaded.
		premiumUser = de.norrelia.ufxloops.core.UserStatusHelper.isPremium(appStatus);
		searchMode = 1;
		audioPreviewer = new SamplePlayer();
		selectionMode = getIntent().getIntExtra("SelectionMode", 0);
		inputMethodManager = (InputMethodManager) getSystemService("input_method");
        // requestWindowFeature must come before setContentView, otherwise Android throws;
        // setFeatureInt then installs the custom title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_multisample_chooser);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		resultsHits = (TextView) findViewById(R.id.results_hits);
		communitySearchCheckBox = (CheckBox) findViewById(R.id.communitySearchCheckBox2);
		communitySearchCheckBox.setOnCheckedChangeListener(this);
		moreInstrumentsButton = (Button) findViewById(R.id.buttonMultiSampleChooserlogin);
		moreInstrumentsButton.setText(this.getResources().getString(R.string.moreInstruments));
		// The "more instruments" button stays visible only when the session reports an ad as
		// loaded.
		if (!de.norrelia.ufxloops.core.AppSession.getInstance().isAdLoaded) {
			moreInstrumentsButton.setVisibility(View.GONE);
		}
		loginInfo = (TextView) findViewById(R.id.login_info);
		multiSampleList = (ListView) findViewById(R.id.multisamples_list);
		multiSampleList.setTextFilterEnabled(false);
		multiSampleList.setOnItemClickListener(new SampleItemClickListener(this));
		percussiveButton = ((Button) findViewById(R.id.button_percussive));
		melodicButton = ((Button) findViewById(R.id.button_melodic));
		drumsButton = (Button) findViewById(R.id.button_drums);
		samplerButton = (Button) findViewById(R.id.button_sampler);
		addButton = (ImageButton) findViewById(R.id.btn_add_multisample);
		addLabel = (TextView) findViewById(R.id.add_multisample_label);
        selectSubtitle = (TextView) findViewById(R.id.select_multisample_subtitle);
		getMoreInstruments = findViewById(R.id.get_more_instruments);
		// selectionMode 5, 4, 6 and 7 lock the screen to melodic, percussive, drums or sampler and
		// hide the type buttons; mode 5 also hides the add controls and mode 7 hides community
		// search. Any other value, including 0, shows drums, melodic and percussive with melodic
		// selected and the sampler hidden.
		if (selectionMode == 5) {
			drumsButton.setVisibility(View.GONE);
			percussiveButton.setVisibility(View.GONE);
			melodicButton.setVisibility(View.GONE);
			samplerButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addLabel.setVisibility(View.GONE);
			melodicButton.setSelected(true);
			instrumentType = 2;
		}
		else if (selectionMode == 4) {
			drumsButton.setVisibility(View.GONE);
			percussiveButton.setVisibility(View.GONE);
			melodicButton.setVisibility(View.GONE);
			samplerButton.setVisibility(View.GONE);
			percussiveButton.setSelected(true);
			instrumentType = 4;
		}
		else if (selectionMode == 6) {
			drumsButton.setVisibility(View.GONE);
			percussiveButton.setVisibility(View.GONE);
			melodicButton.setVisibility(View.GONE);
			samplerButton.setVisibility(View.GONE);
			drumsButton.setSelected(true);
			instrumentType = 1;
		}
		else if (selectionMode == 7) {
			drumsButton.setVisibility(View.GONE);
			percussiveButton.setVisibility(View.GONE);
			melodicButton.setVisibility(View.GONE);
			samplerButton.setVisibility(View.GONE);
			samplerButton.setSelected(true);
			instrumentType = 3;
			communitySearchCheckBox.setVisibility(View.GONE);
			moreInstrumentsButton.setVisibility(View.GONE);
		}
		else {
			samplerButton.setVisibility(View.GONE);
			melodicButton.setSelected(true);
			selectSubtitle.setVisibility(View.GONE);
			instrumentType = 2;
		}
	
		searchField = (EditText) findViewById(R.id.search);
		searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchButton = (Button) findViewById(R.id.button_search);
		prevButton = (ImageButton) findViewById(R.id.button_prev);
		nextButton = (ImageButton) findViewById(R.id.button_next);
		prevButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		dummyFocusView = findViewById(R.id.dummy_focussable);
	    registerForContextMenu(multiSampleList);
	    helpLayout = findViewById(R.id.helpLayout);
	    // Three help pages; updateHelpPage indexes this array with helpPage - 1, so helpPage stays
	    // within 1..3.
	    helpTexts = new String[3];
	    
	    helpTexts[0] = getResources().getString(R.string.multisamplechooser_help_1);
	    helpTexts[1] = getResources().getString(R.string.multisamplechooser_help_2);
	    helpTexts[2] = getResources().getString(R.string.multisamplechooser_help_3);
	    
	    helpText = (TextView)findViewById(R.id.helpText);
	    helpPager = (TextView)findViewById(R.id.helpPager);
	    bannerLayout = (RelativeLayout)findViewById(R.id.layout_banner);
	    tapjoyVideoLayout = findViewById(R.id.tapjoyvideoLayout);
		// Without a user token the Tapjoy video area is hidden from the start.
		if (de.norrelia.ufxloops.core.AppSession.getInstance().userToken == null) {
			tapjoyVideoLayout.setVisibility(View.GONE);
		}
	    // The banner is used only for non-premium users opening the chooser in browse mode
	    // (selectionMode 0); otherwise its layout is hidden.
	    if (!premiumUser && selectionMode == 0) {
			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdStatusListener(this));
			// The ad is loaded when the screen is wide, no user is logged in, no secondary ad is
			// ready, or a random draw passes the smoothing threshold. With smoothing 0.5 the
			// threshold is 0.6, so in the remaining case the ad loads on about 40% of openings.
			if (de.norrelia.ufxloops.core.AppSession.isWideScreen() || de.norrelia.ufxloops.core.AppSession.getInstance().userToken == null || 
					!de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady() || Math.random() >= de.norrelia.ufxloops.core.AppSession.getInstance().smoothing * 1.2) {
				adView.loadAd(adRequest);
			}
	    }
	    else {
	    	this.bannerLayout.setVisibility(View.GONE);
	    }
	    quickSearchLayout = (FlowLayout)findViewById(R.id.qsearch);
	    
	    searchField.setOnFocusChangeListener(new SearchFocusListener(this));
	    quickSearchButtons[0] = (Button)findViewById(R.id.q1);
	    quickSearchButtons[1] = (Button)findViewById(R.id.q2);
	    quickSearchButtons[2] = (Button)findViewById(R.id.q3);
	    quickSearchButtons[3] = (Button)findViewById(R.id.q4);
	    quickSearchButtons[4] = (Button)findViewById(R.id.q5);
	    quickSearchButtons[5] = (Button)findViewById(R.id.q6);
	    quickSearchButtons[6] = (Button)findViewById(R.id.q7);
	    quickSearchButtons[7] = (Button)findViewById(R.id.q8);
	    quickSearchButtons[8] = (Button)findViewById(R.id.q9);
	    quickSearchButtons[9] = (Button)findViewById(R.id.q10);
	    quickSearchButtons[10] = (Button)findViewById(R.id.q11);
	    quickSearchButtons[11] = (Button)findViewById(R.id.q12);
	    quickSearchButtons[12] = (Button)findViewById(R.id.q13);
	    quickSearchButtons[13] = (Button)findViewById(R.id.q14);
	    quickSearchButtons[14] = (Button)findViewById(R.id.q15);
	    // Must run after all fifteen buttons are looked up, because it writes to every slot.
	    updateQuickSearch();
	    if (landscape) {
	    	quickSearchLayout.setVisibility(View.VISIBLE);
	    }
	    // Passes whether the activity was opened to select an instrument (any selectionMode other
	    // than 0).
	    if (selectionMode != 0) {
	    	updateTutorialVisibility(true);
	    }
	    else {
	    	updateTutorialVisibility(false);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A fresh PlaybackHandler is made on every start; the old one is detached first so it no
		// longer points at this activity. onStop also detaches and nulls it.
		if (communityConnection != null) {
			communityConnection.clearTarget();
		}
		communityConnection = new PlaybackHandler(MultiSampleChooserActivity.this);
		
		// The search mode follows the checkbox, so a checked state restored by the system brings
		// back community mode.
		searchMode = communitySearchCheckBox.isChecked() ? 2 : 1;
		
		if (de.norrelia.ufxloops.core.AppSession.getInstance().userToken == null) {
			loginInfo.setText("");
			communitySearchCheckBox.setVisibility(View.GONE);
			if (selectionMode != 7) {
				if (de.norrelia.ufxloops.core.AppSession.getInstance().isAdLoaded) {
					moreInstrumentsButton.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			if (premiumUser) {
				loginInfo.setTextAppearance(this, R.style.premiumUserText);
			}
			// The inactive suffix is dropped when debug logging is on; the label shows display
			// name and coin balance.
			String inactiveString = " (" + getResources().getString(R.string.inactive) + ")";
			if (de.norrelia.ufxloops.core.AppSession.getInstance().isDebugLog) {
				inactiveString="";
			}
			loginInfo.setText(de.norrelia.ufxloops.core.AppSession.getInstance().getDisplayName() + inactiveString + ", " + de.norrelia.ufxloops.core.AppSession.getInstance().loadCount + " Coins");
			if (selectionMode != 7) {
				communitySearchCheckBox.setVisibility(View.VISIBLE);
			}
			moreInstrumentsButton.setVisibility(View.GONE);
		}
		// Clears the shared current instrument so a choice from an earlier visit is not reused by
		// menus or dialogs.
		de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = null;
		
		// The local list is rebuilt on every start. A community search runs only on the first
		// start (loaded false), so returning from another screen keeps the current community page.
		if (searchMode == 1) {
			refreshList();
		}
		else {
			if (!loaded) {
				startSearch(searchText, 1);
			}
		}
		
		loaded = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause cancels and nulls the refresher, so a new thread is started on each resume.
		if (sampleRefresher == null) {
			sampleRefresher = new PeriodicRefreshThread(this, (byte) 0);
			sampleRefresher.start();
		}
		// A new MediaPlayer is made on every resume because onPause releases the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		reloadPending = false;
		if (adView != null) {
			adView.resume();
		}
		if (Tapjoy.isConnected()) {
			// Keeps a Tapjoy placement requested and stored in the session whenever none is ready
			// yet.
			if (!AppSession.getInstance().isSecondaryAdReady()) {
				TJPlacement placement = new TJPlacement(this, "AutoPlayVideo", this);
				placement.requestContent();
				AppSession.getInstance().secondaryAd = placement;
			}
			if (!isFinishing()) {
				// After Tapjoy content was shown, the flag is reset, the earned-currency listener
				// is registered, and a progress dialog stays up while coinsCheckTask is posted two
				// seconds later.
				if (tapJoyContentShown) {
					tapJoyContentShown = false;
					if (Tapjoy.isConnected()) {
						Tapjoy.setEarnedCurrencyListener(this);
					}
					progressDialog = ProgressDialog.show(this, "TapJoy", getResources().getString(R.string.checkingCoins), true);
					handler.postDelayed(coinsCheckTask, 2000L);
				}
				else if (coinsPending) {
					coinsPending = false;
					if (AppSession.getInstance().loadCount < 50 && AppSession.getInstance().isSecondaryAdReady()) {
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
	 * Reloads the list for one type: query by type, sort by name, filter by searchText in place,
	 * then convert with collectListValues for the adapter. The stored list field keeps the
	 * filtered order so positions match the rows.
	 */
	private List getSamplesForType(int type) {
		List initList;
		// All play and assign maps are cleared because the positions they hold refer to the lists
		// being replaced.
		melodicPlayIndex.clear();
		melodicAssignIndex.clear();
		drumsPlayIndex.clear();
		drumsAssignIndex.clear();
		percussivePlayIndex.clear();
		percussiveAssignIndex.clear();
		samplerPlayIndex.clear();
		samplerAssignIndex.clear();
		if (type == 2) {
			melodicSamples = appStatus.query(de.norrelia.ufxloops.bo.MultiSample.class, "type=2");
			// Fewer than eight melodic instruments shows the "get more" hint and sets
			// fewMultiSamples. Nothing here clears that flag, so drums and percussive keep showing
			// the hint afterwards.
			if (melodicSamples.size() < 8) {
				getMoreInstruments.setVisibility(View.VISIBLE);
				fewMultiSamples = true;
			}
			else {
				getMoreInstruments.setVisibility(View.GONE);
			}
			Collections.sort(melodicSamples, MultiSample.nameComparator);
			filterByQuery(melodicSamples, searchText);
			initList = SampleUtils.collectListValues(melodicSamples);
		}
		else if (type == 1) {
			if (fewMultiSamples) {
				getMoreInstruments.setVisibility(View.VISIBLE);
			}
			drumSamples = appStatus.query(de.norrelia.ufxloops.bo.MultiSample.class, "type=1");
				Collections.sort(drumSamples, MultiSample.nameComparator);
				filterByQuery(drumSamples, searchText);
				initList = SampleUtils.collectListValues(drumSamples);
		}
		else if (type == 3) {
			// The sampler type never shows the "get more" hint.
			getMoreInstruments.setVisibility(View.GONE);
			samplerSamples = appStatus.query(de.norrelia.ufxloops.bo.MultiSample.class, "type=3");
			Collections.sort(samplerSamples, MultiSample.nameComparator);
			filterByQuery(samplerSamples, searchText);
			initList = SampleUtils.collectListValues(samplerSamples);
		}
		else {
			if (fewMultiSamples) {
				getMoreInstruments.setVisibility(View.VISIBLE);
			}
			percussiveSamples = appStatus.query(de.norrelia.ufxloops.bo.MultiSample.class, "type=4");
			Collections.sort(percussiveSamples, MultiSample.nameComparator);
			filterByQuery(percussiveSamples, searchText);
			initList = SampleUtils.collectListValues(percussiveSamples);
		}
		return initList;
	}
	
	/**
	 * Null or blank query keeps every item. Otherwise an item survives if the lowercased query is
	 * a substring of its name, description, styles or others field; for example "Pi" keeps an item
	 * named "Grand Piano". Items are removed through the iterator, so the caller's list is changed
	 * in place.
	 */
	private static void filterByQuery(List samples, String query) {
		if (query == null || query.trim().length() == 0) {
			return;
		}
		query = query.trim().toLowerCase(Locale.ENGLISH);
		for (ListIterator it=samples.listIterator();it.hasNext();) {
			MultiSample sample = (MultiSample)it.next();
			if (!((sample.getName() != null && sample.getName().toLowerCase(Locale.ENGLISH).contains(query)) || 
					(sample.getDescription() != null && sample.getDescription().toLowerCase(Locale.ENGLISH).contains(query)) ||
					(sample.getStyles() != null && sample.getStyles().toLowerCase(Locale.ENGLISH).contains(query)) ||
					(sample.getOthers() != null && sample.getOthers().toLowerCase(Locale.ENGLISH).contains(query)))) {
				it.remove();
			}
		}
	}
	
	/**
	 * Prev is disabled on page 1. Next is disabled when currentPage is at or past pageCount, which
	 * also covers a pageCount of 0 when no results came back.
	 */
	final void updatePageButtons() {
		if (currentPage == 1) {
			prevButton.setEnabled(false);
			prevButton.setBackgroundResource(R.drawable.btn_orange_disabled);
		}
		else {
			prevButton.setEnabled(true);
			prevButton.setBackgroundResource(R.drawable.btn_orange);
		}
		if (currentPage >= pageCount) {
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.btn_orange_disabled);
		}
		else {
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.btn_orange);
		}
	}
	
    final void refreshList() {
		List initList;
		// Community download buttons no longer apply once the local adapter replaces the rows.
		downloadButtons.clear();
		multiSampleList.setAdapter(new MultiSampleListAdapter(this, this, initList=getSamplesForType(instrumentType)));
		// The hit count comes from the filtered list of the current type, so it reflects the
		// active search text.
		int count = instrumentType == 2 ? melodicSamples.size() : instrumentType == 1 ? drumSamples.size() : instrumentType == 3 ? samplerSamples.size() : percussiveSamples.size();
        resultsHits.setText(" " + count);

	}

	/**
	 * The search field and searchText are cleared on every click. Clicking the type already
	 * selected does nothing more, so its list is not reloaded.
	 */
	public void onPercussiveClicked(View view) {
		searchField.setText("");
		searchText = "";
		if (instrumentType != 4) {
			percussiveButton.setSelected(true);
			instrumentType = 4;
			melodicButton.setSelected(false);
			drumsButton.setSelected(false);
			samplerButton.setSelected(false);
			updateQuickSearch();
			if (searchMode == 1) {
				refreshList();
			}
			else {
				// With empty text and page 1, startSearch can reuse the cached first page for this
				// type instead of calling the server.
				startSearch(searchText, 1);
			}
		}
	}
	
	public void onDrumsClicked(View view) {
		searchField.setText("");
		searchText = "";
		if (instrumentType != 1) {
			drumsButton.setSelected(true);
			instrumentType = 1;
			melodicButton.setSelected(false);
			percussiveButton.setSelected(false);
			samplerButton.setSelected(false);
			updateQuickSearch();
			if (searchMode == 1) {
				refreshList();
			}
			else {
				startSearch(searchText, 1);
			}
		}
	}
	
	public void onSamplerClicked(View view) {
		searchField.setText("");
		searchText = "";
		if (instrumentType != 3) {
			samplerButton.setSelected(true);
			instrumentType = 3;
			melodicButton.setSelected(false);
			percussiveButton.setSelected(false);
			drumsButton.setSelected(false);
			updateQuickSearch();
			if (searchMode == 1) {
				refreshList();
			}
			else {
				startSearch(searchText, 1);
			}
		}
	}
	
	public void onMelodicClicked(View view) {
		searchField.setText("");
		searchText = "";
		if (instrumentType != 2) {
			melodicButton.setSelected(true);
			instrumentType = 2;
			percussiveButton.setSelected(false);
			drumsButton.setSelected(false);
			samplerButton.setSelected(false);
			updateQuickSearch();
			if (searchMode == 1) {
				refreshList();
			}
			else {
				startSearch(searchText, 1);
			}
		}
	}
	
	public void onAddMultiSample(View view) {
		showEditDialog(0);
	}
	
	/**
	 * Mode 0 creates a new instrument, mode 1 edits AppSession.multiSample in place (the same
	 * object is saved), and mode 2 prepares a new object that becomes a copy of it when saved.
	 * Modes 1 and 2 need AppSession.multiSample to be set.
	 */
	private void showEditDialog(int mode) {
		LayoutInflater factory = (LayoutInflater)getSystemService("layout_inflater");
		final View textEntryView = factory.inflate(R.layout.edit_multisample_dialog, null);
		EditText nameField = (EditText)textEntryView.findViewById(R.id.multiname_edit);
		EditText descField = (EditText)textEntryView.findViewById(R.id.multidesc_edit);
		MultiSample multiSample=mode==1 ? de.norrelia.ufxloops.core.AppSession.getInstance().multiSample : new MultiSample();
		// New instruments and copies are marked with origin 1 and take the type currently shown,
		// not the type of the original.
		if (mode == 0 || mode == 2) {
			multiSample.setOrigin(1);
			multiSample.setType(this.instrumentType);
		}
		if (mode == 2) {
			// A copy points at the original's refId if it has one, otherwise at its unique id, so
			// a copy of a copy still refers to the first instrument.
			multiSample.setRefId(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getRefId() != null ? de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getRefId() : de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getUniqueId());
		}
		String title;
		if (mode == 0) {
			switch (instrumentType) {
			case 1: title = getResources().getString(R.string.create_drums_instrument); break;
			case 2: title = getResources().getString(R.string.create_melodic_instrument); break;
			case 3: title = getResources().getString(R.string.create_sampler_instrument); break;
			case 4: title = getResources().getString(R.string.create_percussion_instrument); break;
			// For a type outside 1..4 the dialog is built with a null title.
			default: title = null;
			}
		}
		else if (mode == 1){
			title = getResources().getString(R.string.edit_instrument);
			nameField.setText(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getName());
			descField.setText(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getDescription());
		}
		else {
			title = getResources().getString(R.string.copy_instrument);
			nameField.setText(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getName());
			descField.setText(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getDescription());
		}
		new ConfirmDialogBuilder(this,popupTheme).setTitle(title).setView(textEntryView).setPositiveButton("Ok", new SaveSampleClickListener(this, nameField, descField, multiSample, mode)).setNegativeButton("Cancel", new ClearSampleDialogListener(this)).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getId() == R.id.multisamples_list) {
			// The context menu exists only for local rows; community rows get no menu.
			if (searchMode != 1) {
				return;
			}
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			
			if (instrumentType == 2) {
				// The long-pressed row becomes the shared current instrument that the menu actions
				// then work on.
				de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)melodicSamples.get(info.position);
			}
			else if (instrumentType == 4) {
				de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)percussiveSamples.get(info.position);
			}
			else if (instrumentType == 1) {
				de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)drumSamples.get(info.position);
			}
			else if (instrumentType == 3) {
				de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)samplerSamples.get(info.position);
			}
			menu.setHeaderTitle(de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getName());
		    String[] menuItems = getResources().getStringArray(R.array.multisamplelist_options);
		    // Origin 3 marks an instrument as downloaded. Downloaded ones get only menu items 0, 3
		    // and 4; all others get every item except 0. With five options the first case gives 0,
		    // 3, 4 and the second gives 1 to 4.
		    boolean downloadedSample = de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getOrigin() == 3;
		    for (int i = 0; i<menuItems.length; i++) {
		    	if (!downloadedSample || i == 3 || i==4 || i == 0) {
		    		if (downloadedSample || i != 0) {
		    			menu.add(0, i, i, menuItems[i]);
		    		}
		    	}
		    }
		}
		else {
			return;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids 0 and 1 both open the edit activity, which reads AppSession.multiSample set when the
		// menu was built.
		if (id == 1 || id == 0) {
			startActivity(new Intent(this, MultiSampleEditActivity.class));
		} else if (id == 2) {
			showEditDialog(1);
		} else if (id == 3) {
			showEditDialog(2);
		} else if (id == 4) {
			de.norrelia.ufxloops.bo.MultiSample multiSample = de.norrelia.ufxloops.core.AppSession.getInstance().multiSample;
			openSoundChooser();
		} else if (id == 5) {
            new AlertDialog.Builder(this, this.popupTheme).setTitle(getResources().getString(R.string.delete_instrument)).setMessage(getResources().getString(R.string.delete_instrument_confirm1)+" "+de.norrelia.ufxloops.core.AppSession.getInstance().multiSample.getName()+" "+getResources().getString(R.string.delete_instrument_confirm2)).setPositiveButton(getResources().getString(R.string.ok), new ConfirmSampleDialogListener(this)).setNegativeButton(getResources().getString(R.string.cancel), new MultiSampleDeleteCancelListener(this)).show();
		}
		// Returning true marks the selection as handled.
		return true;
	}

	// Mode 0/1: save a new or edited instrument, mode 2: save a copy of the current instrument
	static void saveMultiSample(MultiSampleChooserActivity activity, MultiSample sample, int mode) {
		UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
		boolean saved;
		// Modes 0 and 1 only mark the given object changed and save it. Any mode other than 0, 1
		// or 2 saves nothing and leads to the not-saved toast.
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				// Notes and their samples are loaded before copyTo so the copy gets the full note
				// set inside the same unit of work.
				AppSession.getInstance().multiSample.loadSampleNotes(activity.appStatus);
				for (SampleNote sampleNote : (List<SampleNote>) AppSession.getInstance().multiSample.getSampleNotes()) {
					sampleNote.resolveSample(activity.appStatus);
				}
				MultiSample original = AppSession.getInstance().multiSample;
				DatabaseHelper dataStore = activity.appStatus;
				original.copyTo(sample, unitOfWork);
				saved = unitOfWork.save();
				// After saving, the original drops its loaded notes again.
				AppSession.getInstance().multiSample.setSampleNotes(null);
			}
			else {
				saved = false;
			}
		}
		else {
			unitOfWork.markChanged(sample);
			saved = unitOfWork.save();
		}
		if (!saved) {
			Toast.makeText(activity, R.string.m_notsaved, Toast.LENGTH_SHORT).show();
		}
		// The list is reloaded whether or not the save worked.
		activity.refreshList();
	}

	/**
	 * Deletes the instrument, its notes and every link to notes, slots and patterns in one unit of
	 * work, then offers to delete samples that nothing refers to any more.
	 */
	static void deleteMultiSample(MultiSampleChooserActivity activity, MultiSample sample) {
		Map candidateSamples = new HashMap();
		UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
		unitOfWork.markDeleted(sample);
		sample.loadSampleNotes(activity.appStatus);
		for (SampleNote sampleNote : (List<SampleNote>) sample.getSampleNotes()) {
			unitOfWork.markDeleted(sampleNote);
			unitOfWork.removeLink(new RelationLink(sample, sampleNote, "R_multiSample_sampleNote"));
			sampleNote.resolveSample(activity.appStatus);
			if (sampleNote.getSample() != null) {
				Sample noteSample = sampleNote.getSample();
				unitOfWork.removeLink(new RelationLink(sampleNote, noteSample, "R_sampleNote_sample"));
				// Only melodic instruments (type 2) add type 1 samples as candidates. Keying by
				// unique id collapses a sample used by several notes into one entry.
				if (sample.getType() == 2 && noteSample.getType() == 1) {
					candidateSamples.put(noteSample.getUniqueId(), noteSample);
				}
			}
		}
		for (SampleInSlot slot : (List<SampleInSlot>) activity.appStatus.queryRelated(sample, "R_sampleInSlot_multiSample", SampleInSlot.class)) {
			unitOfWork.removeLink(new RelationLink(slot, sample, "R_sampleInSlot_multiSample"));
		}
		for (Pattern pattern : (List<Pattern>) activity.appStatus.queryRelated(sample, "R_multiSample_pattern", Pattern.class)) {
			unitOfWork.removeLink(new RelationLink(sample, pattern, "R_multiSample_pattern"));
		}
		// The save runs before the reference checks below, so links removed here no longer count
		// as uses.
		unitOfWork.save();
		SampleCache.INSTANCE.evictMultiSample(sample);
		Set keys = candidateSamples.keySet();
		List unreferencedSamples = new ArrayList();
		// Collect samples that are no longer used by any note or slot
		for (String key : (Set<String>) keys) {
			Sample noteSample = (Sample) candidateSamples.get(key);
			// Samples with origin 3 are never offered. A sample counts as unreferenced when it has
			// no note and no slot relation; for example, two candidates where one is still used by
			// a slot leave a count of 1.
			if (noteSample.getOrigin() != 3) {
				List notes = activity.appStatus.queryRelated(noteSample, "R_sampleNote_sample", SampleNote.class);
				List slots = activity.appStatus.queryRelated(noteSample, "R_sampleInSlot_sample", SampleInSlot.class);
				if (notes.size() == 0 && slots.size() == 0) {
					unreferencedSamples.add(noteSample);
				}
			}
		}
		if (unreferencedSamples.size() > 0) {
			// The count replaces the "$$" placeholder in the confirmation text.
			String message = activity.getResources().getString(R.string.delete_unref_samples_confirm).replace("$$", "" + unreferencedSamples.size());
			new AlertDialog.Builder(activity, activity.popupTheme).setTitle(activity.getResources().getString(R.string.delete_unref_samples)).setMessage(message).setPositiveButton(activity.getResources().getString(R.string.ok), new ImportSamplesClickListener(activity, unreferencedSamples)).setNegativeButton(activity.getResources().getString(R.string.cancel), new UnusedSamplesCancelListener(activity)).show();
		}
		activity.refreshList();
	}
	
	public void onAssignSoundClicked(View view) {
		// If the view is in no map for the current type, the previously shared instrument is kept,
		// which may be null after onStart.
		if (instrumentType == 2 && melodicAssignIndex.get(view) != null) {
			de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)melodicSamples.get(((Integer)melodicAssignIndex.get(view)).intValue());
		}
		else if (instrumentType == 1 && drumsAssignIndex.get(view) != null){
			de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)drumSamples.get(((Integer)drumsAssignIndex.get(view)).intValue());
		}
		else if (instrumentType == 4 && percussiveAssignIndex.get(view) != null){
			de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)percussiveSamples.get(((Integer)percussiveAssignIndex.get(view)).intValue());
		}
		else if (instrumentType == 3 && samplerAssignIndex.get(view) != null) {
			de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = (MultiSample)samplerSamples.get(((Integer)samplerAssignIndex.get(view)).intValue());
		}
		MultiSample multiSample = de.norrelia.ufxloops.core.AppSession.getInstance().multiSample;
		openSoundChooser();
	}
	
	public void onPlayMultiSample(View view) {
		MultiSample sample = null;
		if (instrumentType == 2 && melodicPlayIndex.get(view) != null) {
			sample = (MultiSample)melodicSamples.get(((Integer)melodicPlayIndex.get(view)).intValue());
		}
		else if (instrumentType == 1 && drumsPlayIndex.get(view) != null){
			sample = (MultiSample)drumSamples.get(((Integer)drumsPlayIndex.get(view)).intValue());
		}
		else if (instrumentType == 4 && percussivePlayIndex.get(view) != null){
			sample = (MultiSample)percussiveSamples.get(((Integer)percussivePlayIndex.get(view)).intValue());
		}
		else if (instrumentType == 3 && samplerPlayIndex.get(view) != null){
			sample = (MultiSample)samplerSamples.get(((Integer)samplerPlayIndex.get(view)).intValue());
		}
		if (sample == null) {
			return;
		}
		ImageButton button = (ImageButton)view;
		// Without a sound file the row is only refreshed, so it can show that nothing is assigned.
		if (sample.getSoundFile() == null) {
			refreshList();
			return;
		}
		boolean file;
		if (sample.getSoundFile() == null) {
			file = false;
		}
		else if (!new File(sample.getSoundFile()).exists()) {
			file = false;
			// Clear orphaned reference to sound file
			UnitOfWork unitOfWork = new UnitOfWork(appStatus);
			sample.setSoundFile("");
			unitOfWork.markChanged(sample);
			unitOfWork.save();
		}
		else {
			file = true;
		}
		if (!file) {
			// Update button images, should be ok for initial case without sound yet
			refreshList();
			return;
		}
		String fileName = sample.getSoundFile();
		try {
			// Clicking the button that is currently playing stops playback and switches it back to
			// the play icon. Exceptions from a player in an unusable state are ignored, and the
			// code falls through to start playback.
			if (mediaPlayer.isPlaying() && button == playingButton) {
				mediaPlayer.stop();
				playingButton = null;
				button.setImageResource(R.drawable.button_play_big);
				return;
			}
		}
		catch (Exception e) {
			
			// Ignore
		}

		try {
			// reset is needed before setDataSource on a player that was used before. prepare runs
			// synchronously on the UI thread, and any failure leaves the button icons unchanged.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fileName);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Only one row shows the stop icon at a time; the previous one is switched back first.
			if (playingButton != null) {
				playingButton.setImageResource(R.drawable.button_play_big);
			}
			button.setImageResource(R.drawable.button_stop_big);
			playingButton = button;
			playingMultiSample = sample;
		}
		catch (Exception e) {
		}
	}
	
	private void openSoundChooser() {
		// The first call only shows an info dialog and stores the soundassign flag. Later calls
		// open the file chooser limited to .ogg and .wav files, starting in the liveRecordings
		// folder, with request code 5.
		if (getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("soundassign", false)) {
			Intent intent = new Intent(this, FileChooserActivity.class);
			intent.putExtra("SELECTION_MODE", 4);
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("FORMAT_FILTER", new String[] { ".ogg",".wav" });
			intent.putExtra("START_PATH", de.norrelia.ufxloops.core.SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings");
			startActivityForResult(intent, 5);
		}
		else {
			getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("soundassign", true).commit();
			
			String message = this.getResources().getString(R.string.assignSoundMessage);
			
			(new ConfirmDialogBuilder(this, dialogTheme)).setTitle(R.string.assignSoundTitle).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), new AssignSoundInfoDismissListener(this)).show();

		}
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// The refresher is cancelled and nulled so onResume starts a new one.
		if (sampleRefresher != null) {
			sampleRefresher.cancel();
			sampleRefresher = null;
		}
		if (audioPreviewer != null) {
			audioPreviewer.stop();
			audioPreviewer.release();
		}
		// The player may already be released or in a bad state; errors are ignored because
		// onResume makes a new one.
		try {
			mediaPlayer.release();
		}
		catch (Exception e) {}
		
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 5)
		{
			if (resultCode == RESULT_OK) {				
				// Request 5 is the sound chooser. The chosen path is stored on the shared current
				// instrument and saved at once.
				String fileName = data.getStringExtra("RESULT_PATH");

				if (fileName != null && de.norrelia.ufxloops.core.AppSession.getInstance().multiSample != null) {
					MultiSample sample = de.norrelia.ufxloops.core.AppSession.getInstance().multiSample;
					sample.setSoundFile(fileName);
					de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(appStatus);
					unitOfWork.markChanged(sample);
					unitOfWork.save();
				}
			}
		}
		else if (requestCode == 1000) {
			if (de.norrelia.ufxloops.core.AppSession.getInstance().userToken == null) {
				communitySearchCheckBox.setVisibility(View.GONE);
				moreInstrumentsButton.setVisibility(View.VISIBLE);
			}
			else {
				communitySearchCheckBox.setVisibility(View.VISIBLE);
				moreInstrumentsButton.setVisibility(View.GONE);
				this.loaded = true;
				coinsPending = true;
				this.premiumUser = de.norrelia.ufxloops.core.UserStatusHelper.isPremium(appStatus);
				if (this.premiumUser && bannerLayout != null) {
					bannerLayout.setVisibility(View.GONE);
				}
				communitySearchCheckBox.setChecked(true);
			}
		}
	}
	
	
	@Override
	public void onCompletion(MediaPlayer player) {
		if (playingButton != null) {
			playingButton.setImageResource(R.drawable.button_play_big);
			playingButton = null;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == communitySearchCheckBox) {
			if (isChecked) {
				// Community search needs Wi-Fi, or a mobile connection on a non-tablet; a tablet
				// on mobile data alone gets the Wi-Fi-only notice.
				if (!de.norrelia.ufxloops.core.AppSession.getInstance().isWifiConnected(this) && (!de.norrelia.ufxloops.core.AppSession.getInstance().isNetworkConnected(this) || de.norrelia.ufxloops.core.AppSession.getInstance().isTablet)) {
					if (!de.norrelia.ufxloops.core.AppSession.getInstance().isNetworkConnected(this)) {
						showTurnNetworkOnInfo();
					}
					else {
						showWifiOnlyInfo();
					}
					// Unchecking here fires this listener again with isChecked false, which runs
					// the switch back to local mode.
					communitySearchCheckBox.setChecked(false);
					return;
				}
				searchMode = 2;
				startSearch(searchText, 1);
			}
			else {
				// Back to local mode: stop the community preview and show the Tapjoy video area
				// only when a banner may show or the screen is wide, an ad is ready and a user is
				// logged in.
				audioPreviewer.stop();
				if (showBanner || de.norrelia.ufxloops.core.AppSession.getInstance().isWideScreen()) {
					if (de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady() && de.norrelia.ufxloops.core.AppSession.getInstance().userToken != null) {
						this.tapjoyVideoLayout.setVisibility(View.VISIBLE);
					}
					else {
						this.tapjoyVideoLayout.setVisibility(View.GONE);
					}
				}
				else {
					this.tapjoyVideoLayout.setVisibility(View.GONE);
				}
				if (selectionMode == 0) {
					showTutorialIfAllowed();
				}
				searchMode = 1;
				prevButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				addLabel.setVisibility(View.VISIBLE);
				searchField.setText("");
				searchText = "";
				if (de.norrelia.ufxloops.core.AppSession.getInstance().userToken == null) {
					if (de.norrelia.ufxloops.core.AppSession.getInstance().isAdLoaded) {
						moreInstrumentsButton.setVisibility(View.VISIBLE);
					}
					communitySearchCheckBox.setVisibility(View.GONE);
				}
				if (selectionMode != 0) {
	                selectSubtitle.setVisibility(View.VISIBLE);
				}
				refreshList();
			}
		}
	}
	
	@Override
	public final void onTick() {
		// Acts only in community mode with a playing row: restores its icon and clears both
		// playing references.
		if (searchMode == 2 && audioPreviewer != null && playingButton != null) {
			playingButton.setImageResource(R.drawable.button_play_big);
			playingButton = null;
			playingCommunitySample = null;
			playingMultiSample = null;
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Detaches the playback handler and drops it; onStart makes a new one.
		communityConnection.clearTarget();
		communityConnection = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onStop has usually nulled the handler already, hence the null check.
		if (communityConnection != null) {
			communityConnection.clearTarget();
			communityConnection = null;
		}
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
	}
	
	@Override
	public final void onPlay(double position, StepSequence stepSequence) {
		
	}
	
	/**
	 * Puts the current community page in the list. The hit text reads as the total from
	 * getTotalPages, then "page X of Y". Download buttons are cleared because the new adapter
	 * creates its own rows.
	 */
	final void showCommunityPage() {
		if ((showBanner || de.norrelia.ufxloops.core.AppSession.getInstance().isWideScreen()) && de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady()) {
			this.tapjoyVideoLayout.setVisibility(View.VISIBLE);
		}
		if (tutorialLayout != null) {
			tutorialLayout.setVisibility(View.GONE);
		}
			
		downloadButtons.clear();
		getMoreInstruments.setVisibility(View.GONE);
		if (currentResults != null) {
			StringBuilder resultText = new StringBuilder();
			resultText.append(" ").append(currentResults.getTotalPages()).append(" / ").append(getResources().getString(R.string.page)).append(" ").append(currentPage).append(" ").append(getResources().getString(R.string.of)).append(" ").append(pageCount);
	        resultsHits.setText(resultText.toString());
	        multiSampleList.setAdapter(new CommunitySampleListAdapter(this,this,currentResults.getItems()));
		}
	}
	
	private void startSearch(String text, int page) {
		// Page 1 with empty text reuses a cached first page for drums, percussive or melodic and
		// skips the network. Sampler has no cache and always goes to the server.
		if (page == 1 && (text == null || "".equals(text.trim()))) {
			currentPage = 1;
			if (instrumentType == 1 && drumResults != null) {
				currentResults = drumResults;
				// For example, a total of 95 with pageSize 40 gives ceil(2.375) = 3 pages.
				this.pageCount = (int) Math.ceil((double)this.currentResults.getTotalPages() / pageSize);
				showPageControls();
				updatePageButtons();
				showCommunityPage();
				return;
			}
			if (instrumentType == 4 && percussiveResults != null) {
				currentResults = percussiveResults;
				this.pageCount = (int) Math.ceil((double)this.currentResults.getTotalPages() / pageSize);
				showPageControls();
				this.updatePageButtons();
				showCommunityPage();
				return;
			}
			if (instrumentType == 2 && melodicResults != null) {
				currentResults = melodicResults;
				this.pageCount = (int) Math.ceil((double)this.currentResults.getTotalPages() / pageSize);
				showPageControls();
				this.updatePageButtons();
				showCommunityPage();
				return;
			}
		}
		// The dialog can be cancelled by the back key but not by touching outside; the cancel
		// listener is given the activity. The load runs on MultiSampleLoadThread, not on the UI
		// thread.
		progressDialog = ProgressDialog.show(MultiSampleChooserActivity.this, "", getResources().getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new UncheckOnCancelListener(this));
		new MultiSampleLoadThread(this, text, page).start();
	}

	/**
	 * Fills currentResults and resultStatus for one page. A null result or index 12 sets -1, and
	 * index 99 skips all further handling. Sorting is by rating, highest first.
	 */
	static void loadCommunityPage(MultiSampleChooserActivity activity, String text, PositionHolder progress, int page) {
		activity.currentResults = ApiClient.getInstance().search(ItemTypes.instrumentType, text, "rating desc", progress, activity.pageSize, page);
		if (activity.currentResults != null && activity.currentResults.getIndex() != 12) {
			activity.resultStatus = activity.currentResults.getIndex();
			if (activity.resultStatus != 99) {
				// Cache the unfiltered first page per instrument type
				if (activity.currentResults.getItems() != null && page == 1 && "".equals(text.trim())) {
					if (activity.instrumentType == 1) {
						activity.drumResults = activity.currentResults;
					}
					else if (activity.instrumentType == 4) {
						activity.percussiveResults = activity.currentResults;
					}
					else if (activity.instrumentType == 2) {
						activity.melodicResults = activity.currentResults;
					}
				}
				if (activity.currentResults.getItems() != null) {
					// currentPage is updated only when items came back, so a failed page keeps the
					// previous page number.
					activity.pageCount = (int) Math.ceil((double) activity.currentResults.getTotalPages() / activity.pageSize);
					activity.currentPage = page;
					// Skip instruments that are already stored locally
					ListIterator it = activity.currentResults.getItems().listIterator();
					while (it.hasNext()) {
						String cacheKey = ((TrackModel) ((Map) it.next()).get("this")).cacheKey;
						if (activity.appStatus.queryFirst(MultiSample.class, cacheKey) != null) {
							it.remove();
						}
					}
				}
			}
		}
		else {
			activity.resultStatus = -1;
		}
	}
	
	public void onCommunityPlayMultiSample(View view) {
		Integer index = null;
		if (instrumentType == 1) {
			index = (Integer)this.drumsPlayIndex.get(view);
		}
		else if (instrumentType == 2) {
			index = (Integer)this.melodicPlayIndex.get(view);
		}
		else if (instrumentType == 4) {
			index = (Integer)this.percussivePlayIndex.get(view);
		}
		// Sampler rows have no community play map, so the lookup stays null and nothing plays; an
		// index past the item count is ignored.
		if (index == null || currentResults.getItems().size() <= index) {
			return;
		}
		TrackModel playSample = (TrackModel)((Map)currentResults.getItems().get(index)).get("this");
		// The previous preview is always stopped first. Clicking the sample already playing
		// therefore just stops it and clears the reference.
		audioPreviewer.stop();
		if (this.playingButton != null) {
			playingButton.setImageResource(R.drawable.button_play_big);
		}
		if (playingCommunitySample == playSample) {
			playingCommunitySample = null;
		}
		else {
			this.playingCommunitySample = playSample;
			playingButton = (ImageButton)view;
			playingButton.setImageResource(R.drawable.button_stop_big);
			audioPreviewer.setListener(communityConnection);
			audioPreviewer.play(playSample.fileName);
		}
	}
	
	 
	 
	public void onCommunityDetailsClicked(View view) {
		ModelBase model = (ModelBase)downloadButtons.get(view);
		// A button whose model is in the recording cache stands for an instrument already stored
		// locally. In a selection mode its notes and samples are loaded, then the activity returns
		// RESULT_OK; in browse mode it opens the editor.
		if (model != null && model.isInRecordingCache()) {
			MultiSample multiSample = (MultiSample)appStatus.queryFirst(MultiSample.class, model.cacheKey);
			if (multiSample != null) {
				de.norrelia.ufxloops.core.AppSession.getInstance().multiSample = multiSample;
				if (selectionMode != 0) {
		        	AppSession.getInstance().multiSample.loadSampleNotes(appStatus);
		        	// Add sound file paths
		        	for (SampleNote sampleNote : (List<SampleNote>) AppSession.getInstance().multiSample.getSampleNotes()) {
		        		sampleNote.resolveSample(appStatus);
		        	}
					Intent returnIntent = getIntent();
					setResult(RESULT_OK,returnIntent);
					finish();
				}
				else {
					startActivity(new Intent(this, MultiSampleEditActivity.class));
				}
			}
			return;
		}
		Integer index = null;
		if (instrumentType == 1) {
			index = (Integer)drumsDetailIndex.get(view);
		}
		else if (instrumentType == 2) {
			index = (Integer)melodicDetailIndex.get(view);
		}
		else if (instrumentType == 4) {

			index = (Integer)percussiveDetailIndex.get(view);
		}
		if (index == null || currentResults.getItems().size() <= index) {
			return;
		}
		final TrackModel sample = (TrackModel)((Map)currentResults.getItems().get(index)).get("this");
		// The length field is used as the price in coins. If it is above the balance, no download
		// dialog is shown: with an ad ready the user is offered a video, otherwise only a notice.
		if (sample.length > de.norrelia.ufxloops.core.AppSession.getInstance().loadCount) {
			de.norrelia.ufxloops.core.AppSession.getInstance().isExportReady = true;
			String message = this.getResources().getString(R.string.insufficientCoins);
			if (de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady()) {
				message = this.getResources().getString(R.string.insufficientCoins2);
			}
			else if (de.norrelia.ufxloops.core.AppSession.getInstance().hasUserEmail()) {
				message = message +" " + this.getResources().getString(R.string.registerformorecoins);
			}
			if (de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady()) {
				message = message +" " + this.getResources().getString(R.string.watchVideoQuestion);
			}
			if (de.norrelia.ufxloops.core.AppSession.getInstance().isSecondaryAdReady()) {
				new ConfirmDialogBuilder(this,dialogTheme).setTitle("uFXloops").setMessage(message).setPositiveButton(getResources().getString(R.string.ok), new ShowTapjoyVideoClickListener(this)).setNegativeButton(getResources().getString(R.string.nothanks), new MultiSampleVideoDeclineListener(this)).show();
			}
			else {
				new ConfirmDialogBuilder(this,dialogTheme).setTitle("uFXloops").setMessage(message).setPositiveButton(getResources().getString(R.string.ok), new MultiSampleNoCoinsDismissListener(this)).show();
			}
		}
		else {
			LayoutInflater factory = (LayoutInflater)getSystemService("layout_inflater");
			final View textEntryView = factory.inflate(R.layout.download_sample_dialog, null);
			EditText commentField = (EditText)textEntryView.findViewById(R.id.rating_comment);
			RatingBar ratingBar = (RatingBar)textEntryView.findViewById(R.id.ratingBar);
			TextView downloadInfo = (TextView)textEntryView.findViewById(R.id.download_info);
			TextView priceInfo = (TextView)textEntryView.findViewById(R.id.price_info);
			TextView ratingLabel = (TextView)textEntryView.findViewById(R.id.rating_label);
			TextView ratingCommentLabel = (TextView)textEntryView.findViewById(R.id.ratingcomment_label);
			downloadInfo.setText(sample.description);
			// A price of 0 is shown as free.
			if (sample.length > 0) {
				priceInfo.setText(getResources().getString(R.string.price) + ": " + sample.length + " Coins");
			}
			else {
				priceInfo.setText(getResources().getString(R.string.price) + ": " + getResources().getString(R.string.forfree));
			}
			// When enabled is set, the rating widgets are hidden and the rate-only button below is
			// left out.
			if (sample.enabled) {
				ratingLabel.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
				ratingCommentLabel.setVisibility(View.GONE);
				commentField.setVisibility(View.GONE);
			}
			 
			AlertDialog.Builder builder = new ConfirmDialogBuilder(this,popupTheme).setTitle(getResources().getString(R.string.title_download)).
							setView(textEntryView).setNeutralButton(getResources().getString(R.string.download), new DownloadSampleClickListener(this, commentField, ratingBar, view, sample)).setNegativeButton(getResources().getString(R.string.cancel), new MultiSampleDownloadCancelListener(this));
			if (!sample.enabled) {
				builder.setPositiveButton(getResources().getString(R.string.rateOnly), new RateAndDownloadClickListener(this, commentField, ratingBar, sample));
			}
			builder.show();
		}
	}
	
	public void onCommunityPrevPage(View view) {
		// Paging stays within 1..pageCount and keeps the current searchText.
		if (currentPage > 1) {
			startSearch(searchText, currentPage - 1);
		}
	}
	
	public void onCommunityNextPage(View view) {
		if (currentPage < pageCount) {
			startSearch(searchText, currentPage + 1);
		}
	}
	
	public void onLogin(View view) {
		// Does nothing when a user is already logged in or the session's isAutoSave flag is false.
		if (de.norrelia.ufxloops.core.AppSession.getInstance().userToken != null || !de.norrelia.ufxloops.core.AppSession.getInstance().isAutoSave) {
			return;
		}
		if (!de.norrelia.ufxloops.core.AppSession.getInstance().isWifiConnected(this) && (!de.norrelia.ufxloops.core.AppSession.getInstance().isNetworkConnected(this) || de.norrelia.ufxloops.core.AppSession.getInstance().isTablet)) {
			if (!de.norrelia.ufxloops.core.AppSession.getInstance().isNetworkConnected(this)) {
				showTurnNetworkOnInfo();
			}
			else {
				showWifiOnlyInfo();
			}
			return;
		}
		Intent intent = new Intent(this, CommunityActivity.class);
		// Both branches send return true. The first time without a user name, the
		// returnFromCommunity preference is also stored.
		boolean returnedToEditor = getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("returnFromCommunity", false);
		if (de.norrelia.ufxloops.core.AppSession.getInstance().hasUserName() || returnedToEditor) {
			intent.putExtra("return", true);
		}
		else {
			intent.putExtra("return", true);
			this.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("returnFromCommunity", true).commit();
		}
		// Request 1000 is handled in onActivityResult.
		startActivityForResult(intent, 1000);
	}

	/**
	 * Buys the instrument through ApiClient. Index 0 means success: the response's page size
	 * becomes the session coin balance and its page count goes to resultValue; null gives -1.
	 */
	static void downloadInstrument(MultiSampleChooserActivity activity, int id) {
		Paging result = ApiClient.getInstance().buyProduct(ItemTypes.instrumentType, id);
		if (result == null) {
			activity.resultStatus = -1;
		}
		else {
			activity.resultStatus = result.getIndex();
			if (activity.resultStatus != 99 && result != null && result.getIndex() == 0) {
				AppSession.getInstance().loadCount = result.getPageSize();
				activity.resultValue = result.getPageCount();
			}
		}
	}

	static void rateInstrument(int id, float rating, String comment) {
		ApiClient.getInstance().rateProduct(ItemTypes.instrumentType, id, rating, comment);
	}
	
	public void onSearch(View view) {
		// Hides the keyboard. In portrait the quick search row is hidden, and the focus moves to
		// the dummy view so the search field loses focus.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
		if (!landscape) {
			quickSearchLayout.setVisibility(View.GONE);
		}
		searchText = searchField.getText().toString();
		dummyFocusView.requestFocus();
		if (searchMode == 2) {
			startSearch(searchText, 1);
		}
		else {
			refreshList();
		}
	}
	
	public void onOpenHelp(View view) {
		helpLayout.setVisibility(View.VISIBLE);
		updateHelpPage();
	}
	
	public void onCloseHelp(View view) {
		helpLayout.setVisibility(View.GONE);
	}
	
	public void onHelpPrevPage(View view) {
		// Help pages wrap around: back from page 1 goes to page 3, and onHelpNextPage goes from 3
		// to 1.
		helpPage--;
		if (helpPage <= 0) {
			helpPage = helpTexts.length;
		}
		updateHelpPage();
	}

	public void onHelpNextPage(View view) {
		helpPage++;
		if (helpPage > helpTexts.length) {
			helpPage = 1;
		}
		updateHelpPage();
	}
	
	private void updateHelpPage() {
		helpText.setText(helpTexts[helpPage-1]);
		helpPager.setText(getResources().getString(R.string.page)+" "+helpPage+" "+getResources().getString(R.string.of)+" "+helpTexts.length);
	}
	
	/**
	 * Community mode shows paging and hides the add controls and subtitle, and it re-enables the
	 * search button and field.
	 */
	final void showPageControls() {
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
		addLabel.setVisibility(View.GONE);
		selectSubtitle.setVisibility(View.GONE);
		this.searchButton.setBackgroundResource(R.drawable.btn_orange);
		searchButton.setEnabled(true);
		searchField.setEnabled(true);
	}
	
	public void clearSearch(View v) {
		searchField.setText("");
		onSearch(v);
	}
	
	public void onQuickSearchClicked(View v) {
		// Puts the tag text in the field, then runs the normal search path, which reads it back
		// from the field.
		searchField.setText(((Button)v).getText());
		onSearch(v);
	}

	/**
	 * Each button gets one of three states: disabled "loading" while its model is in the sample
	 * cache, "open" or "select" (depending on selectionMode) once it is in the recording cache,
	 * and "download" otherwise. Buttons whose model is null are left as they are.
	 */
	static void updateDownloadButtons(MultiSampleChooserActivity activity) {
		for (Button button : (Set<Button>) activity.downloadButtons.keySet()) {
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
					}
					else {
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

	private void updateQuickSearch() {
		String[] quickSearches;
		if (instrumentType == 2) {
			quickSearches = melodicTags;
		}
		else if (instrumentType == 1) {
			quickSearches = genreTags;
		}
		else if (instrumentType == 4) {
			quickSearches = percussiveTags;
		}
		else {
			quickSearches = genreTags;
		}
		// Fills the first buttons with tags and hides the rest; percussive shows buttons 0 to 2
		// and hides 3 to 14.
		for (int i=0; i<quickSearches.length; i++) {
			if (i < quickSearchButtons.length) {
				quickSearchButtons[i].setVisibility(View.VISIBLE);
				quickSearchButtons[i].setText(quickSearches[i]);
			}
		}
		for (int i=quickSearches.length; i<quickSearchButtons.length; i++) {
			quickSearchButtons[i].setVisibility(View.GONE);
		}
	}

	/**
	 * The Tapjoy placement and balance callbacks are required by the interfaces and have empty
	 * bodies; coins are handled in onEarnedCurrency.
	 */
	@Override
	public void onContentDismiss(TJPlacement placement) {
		
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
	}

	@Override
	public void onRewardRequest(TJPlacement placement,
			TJActionRequest request, String itemId, int quantity) {
	}

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {

	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {

	}

	@Override
	public void onEarnedCurrency(String currencyName, int amount) {
		// Only positive amounts are claimed, and the claim runs on RefreshCoinsThread.
		if (amount > 0) {
			String info = "User earned " + currencyName + " " + amount;

			new RefreshCoinsThread(this, amount).start();
		}
	}

	/**
	 * Claims earned coins on the server. Only status 0 adds the amount to the local balance and
	 * copies the retry count, sync time and flags into the reward fields; a null reply gives -1.
	 */
	static void addEarnedCoins(MultiSampleChooserActivity activity, int amount) {
		SyncState result = ApiClient.getInstance().claimReward(amount);
		if (result != null) {
			activity.resultStatus = result.getIndex();
			if (activity.resultStatus == 0) {
				AppSession.getInstance().loadCount = AppSession.getInstance().loadCount + amount;
				AppSession.getInstance().adAttempts = result.getRetryCount();
				activity.rewardValue = amount;
				activity.rewardTime = result.getLastSyncTime();
				activity.rewardFlag = result.isDirty();
				activity.rewardEnabled = result.isSynced();
			}
		}
		else {
			activity.resultStatus = -1;
		}
	}

}
