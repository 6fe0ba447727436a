/*
 * Lets the user browse, play, create, edit, import, export and share locally stored projects, and
 * search, preview, buy and download community projects, in one ListView whose content depends on
 * listMode, toggled by communityCheckBox. onCreate binds the views, onStart picks the mode and
 * fills the list, and onResume builds a fresh MediaPlayer and refresh thread that onPause releases
 * again. Row buttons map back to list positions through the index maps, and most actions work on
 * the current project held in the AppSession singleton. exportMidi must fill midiChannels and
 * patternsByPart before writeMidiFiles reads them.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import de.norrelia.ufxloops.library.MixModel;
import de.norrelia.ufxloops.library.ModelBase;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.bo.SlotActionAssoc;
import de.norrelia.ufxloops.export.LoopPackInfo;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.Paging;
import de.norrelia.ufxloops.model.SyncState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity is its own listener for media completion, playback ticks, the community checkbox
 * and the Tapjoy callbacks, and passes itself where those listeners are set. Of the Tapjoy
 * callbacks, only onEarnedCurrency has a body.
 */
public class ProjectChooserActivity extends BaseActivity 
				implements
				MediaPlayer.OnCompletionListener, 
				PlaybackCallback, 
				CompoundButton.OnCheckedChangeListener,
				TJEarnedCurrencyListener, 
				TJGetCurrencyBalanceListener,
				 TJPlacementListener 
{
    /**
     * Holds the local projects sorted by name and filtered by searchQuery in reloadProjects.
     * Positions stored in projectButtonIndex and assignButtonIndex index into this filtered list,
     * not the full table.
     */
    List projects;
    /**
     * Read in onCreate and read again when login returns with request 1000. It hides the banner
     * and unlocks export, MIDI export and an unlimited number of own projects.
     */
    boolean premiumUser;
    /**
     * Also lifts the own-project limit that onAddProject checks.
     */
    private boolean ownProjectsUnlimited;
    private Button moreProjectsButton;
    /**
     * Started in onResume only when null, and stopped and set to null in onPause, so at most one
     * is started per resume.
     */
    private CommunityButtonRefreshThread rotationTimer;
    /**
     * Community paging state. currentPage is 1-based, pageCount is computed in searchCommunity,
     * and pageSize is the item count requested per page.
     */
    int currentPage = 1;
    int pageCount = 1;
    int pageSize = 40;
    InputMethodManager inputMethodManager;
    ListView projectsList;
    private String searchQuery;
    CheckBox communityCheckBox;
    /**
     * 1 shows local projects and 2 shows community results. It follows the checkbox in onStart and
     * is set in onCheckedChanged.
     */
    int listMode;
    /**
     * Set by the static server helpers: -1 when no usable reply came back, otherwise the reply's
     * index as returned.
     */
    int lastResultCode;
    private View helpLayout;
    private String[] helpTexts;
    /**
     * 1-based index into helpTexts; it wraps at both ends in onHelpPrevPage and onHelpNextPage.
     */
    private int helpPage = 1;
    /**
     * Number of stored projects with origin 1, recounted on every reloadProjects.
     */
    private int ownProjectCount;
    View getMoreProjectsView;
    boolean projectLoaded;
    int coinsEarned;
    boolean bonusAvailable;
    long bonusTime;
    boolean extraBonusAvailable;
    int purchaseCode;
    TextView loginInfo;
    ProgressDialog progressDialog;
    private boolean communityLoaded;
    ImageButton nextButton;
    ImageButton prevButton;
    /**
     * Last community search reply. searchCommunity removes some items from it, and in community
     * mode projectButtonIndex and communityButtonIndex index into its item list.
     */
    ItemList communityResult;
    /**
     * The row button currently showing the stop icon. It is shared by local playback through
     * mediaPlayer and community preview through previewPlayer.
     */
    ImageButton playingButton;
    Project playingProject;
    private de.norrelia.ufxloops.core.SamplePlayer previewPlayer;
    /**
     * Maps a row's play button to a position. In local mode the position refers to projects, in
     * community mode to communityResult items.
     */
    Map projectButtonIndex = new HashMap();  
    Map assignButtonIndex = new HashMap();  
    Map communityButtonIndex = new HashMap();
    ImageButton addProjectButton;
    TextView addProjectLabel;
    TextView resultsHits;
    EditText searchField;
    Button searchButton;
    private View dummyFocusView;
    /**
     * Maps detail buttons to their entries. It is cleared whenever the list is rebuilt and walked
     * by updateCommunityButtons to refresh button states.
     */
    Map communityDetailButtons = new ConcurrentHashMap();
    Map communityInstrumentButtons = new ConcurrentHashMap();
    LoopPackInfo importResult;
    private TextView helpText;
    private TextView helpPager;
	/**
	 * Posted with a 2000 ms delay in onResume after Tapjoy content has been shown.
	 */
	private Runnable coinsCheckTask = new ProgressDismissTask(this);
	Handler handler = new ProjectChooserHandler(this);
	/**
	 * Set after a successful login and used once in onResume to decide whether to offer more
	 * coins.
	 */
	private boolean coinsCheckPending;
	private RelativeLayout bannerLayout;
	private MediaPlayer mediaPlayer;
	private AdView adView;
	/**
	 * Supplies the texts for the first 13 of the 15 quick search buttons; onCreate hides the
	 * remaining buttons.
	 */
	private static String[] quickSearchTerms = new String[]{"dance", "dubstep", "edm", "electro", "heavy", "hip hop", "house", "pop", "rap", "rock", "techno", "trance", "trap"};
	private Button[] quickSearchButtons = new Button[15];
	FlowLayout quickSearchLayout;
	View tapjoyVideoLayout;
	/**
	 * Maps each part to the list of patterns to export. exportMidi fills it and writeMidiFiles
	 * reads it.
	 */
	Map patternsByPart = new HashMap();
	/**
	 * Maps each multisample to a 0-based channel, filled by exportMidi. A pattern whose
	 * multisample has no entry produces no track in writeMidiFiles.
	 */
	Map midiChannels = new HashMap();
	/**
	 * Together with the wide-screen state, decides whether tapjoyVideoLayout stays visible in
	 * onCheckedChanged and showCommunityResults.
	 */
	boolean firstRun = true;
	private PlaybackHandler communityLoader;
	/**
	 * The item being previewed. It is compared by reference, so a second press on the same item
	 * only stops the preview.
	 */
	MixModel playingCommunityItem;
	Boolean mixedFlag = false;

	/**
	 * Each of these static helpers changes exactly one field of the given activity.
	 */
	static void resetPurchaseCode(ProjectChooserActivity activity) {
		activity.purchaseCode = 0;
	}

	static void markProjectLoaded(ProjectChooserActivity activity) {
		activity.projectLoaded = true;
	}

	static void resetCoinsEarned(ProjectChooserActivity activity) {
		activity.coinsEarned = 0;
	}

	static void clearBonusAvailable(ProjectChooserActivity activity) {
		activity.bonusAvailable = false;
	}

	static void clearExtraBonusAvailable(ProjectChooserActivity activity) {
		activity.extraBonusAvailable = false;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Premium and interstitial state are read once here. Only premiumUser is refreshed later,
        // when login returns in onActivityResult.
        premiumUser = de.norrelia.ufxloops.core.UserStatusHelper.isPremium(appStatus);
        ownProjectsUnlimited = de.norrelia.ufxloops.core.UserStatusHelper.hasInterstitialsOff(appStatus);
        listMode = 1;
        previewPlayer = new de.norrelia.ufxloops.core.SamplePlayer();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Android requires the custom title feature to be requested before setContentView and
		// setFeatureInt to be called after it; otherwise title_layout is not applied.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_project_chooser);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

	    
	    communityCheckBox = (CheckBox) findViewById(R.id.communitySearchCheckBox3);
	    communityCheckBox.setOnCheckedChangeListener(this);
	    
	    moreProjectsButton = (Button) findViewById(R.id.buttonProjectChooserlogin);
	    moreProjectsButton.setText(getResources().getString(R.string.moreProjects));
	    // The more-projects button is offered only when AppSession reports an ad as loaded.
	    if (!AppSession.getInstance().isAdLoaded)
	    {
	    	moreProjectsButton.setVisibility(View.GONE);
	    }
	    addProjectButton = (ImageButton) findViewById(R.id.btn_add_project);
	    addProjectLabel = (TextView) findViewById(R.id.add_project_label);
	    resultsHits = (TextView) findViewById(R.id.results_hits);
	    searchField = (EditText) findViewById(R.id.search);
	    searchField.setOnEditorActionListener(new ProjectSearchActionListener(this));
	    
	    searchButton = (Button) findViewById(R.id.button_search);
	    prevButton = (ImageButton) findViewById(R.id.button_prev);
	    nextButton = (ImageButton) findViewById(R.id.button_next);
	    prevButton.setVisibility(View.GONE);
	    nextButton.setVisibility(View.GONE);
	    
	    dummyFocusView = findViewById(R.id.dummy_focussable);
	    
	    loginInfo = (TextView) findViewById(R.id.login_info);
	    projectsList = (ListView) findViewById(R.id.projects_list);
	    projectsList.setTextFilterEnabled(false);
	    projectsList.setOnItemClickListener(new ProjectItemClickListener(this));
	    this.registerForContextMenu(projectsList);
	    getMoreProjectsView = findViewById(R.id.get_more_projects);
	    bannerLayout = (RelativeLayout) findViewById(R.id.layout_banner);
	    tapjoyVideoLayout = findViewById(R.id.tapjoyvideoLayout);
	    // Without a user token the video reward panel stays hidden.
	    if (AppSession.getInstance().userToken == null)
	    {
	    	tapjoyVideoLayout.setVisibility(View.GONE);
	    }
	    
	    if (premiumUser)
	    {
	    	bannerLayout.setVisibility(View.GONE);
	    }
	    else
	    {
	    	adView = (AdView) this.findViewById(R.id.adView);
	        // Initiate a generic request to load it with an ad
	        AdRequest adRequest = new AdRequest.Builder().build();
	    	adView.setAdListener(new ProjectChooserAdListener(this));
	    	// The banner is loaded unless all four of these hold: the screen is not wide, a user
	    	// token exists, the secondary ad is ready, and a random draw falls below smoothing
	    	// times 1.2. With smoothing 0.5 and the other three holding, the banner is skipped
	    	// with probability 0.6.
	    	if (AppSession.getInstance().isWideScreen() || AppSession.getInstance().userToken == null || !AppSession.getInstance().isSecondaryAdReady() || !(Math.random() < (AppSession.getInstance().smoothing * 1.2)))
	    	{
	    		adView.loadAd(adRequest);
	    	}
	    }

	    helpLayout = findViewById(R.id.helpLayout);
	    // Four help pages; refreshHelpPage shows one at a time.
	    helpTexts = new String[4];
	    helpTexts[0] = getResources().getString(R.string.projectchooser_help_1);
	    helpTexts[1] = getResources().getString(R.string.projectchooser_help_2);
	    helpTexts[2] = getResources().getString(R.string.projectchooser_help_3);
	    helpTexts[3] = getResources().getString(R.string.projectchooser_help_4);
	    helpText = (TextView) findViewById(R.id.helpText);
	    helpPager = (TextView) findViewById(R.id.helpPager);
	    
	    quickSearchLayout = (FlowLayout) findViewById(R.id.qsearch);
	    searchField.setOnFocusChangeListener(new ProjectSearchFocusListener(this));
	    
	    quickSearchButtons[0] = (Button) findViewById(R.id.q1);
	    quickSearchButtons[1] = (Button) findViewById(R.id.q2);
	    quickSearchButtons[2] = (Button) findViewById(R.id.q3);
	    quickSearchButtons[3] = (Button) findViewById(R.id.q4);
	    quickSearchButtons[4] = (Button) findViewById(R.id.q5);
	    quickSearchButtons[5] = (Button) findViewById(R.id.q6);
	    quickSearchButtons[6] = (Button) findViewById(R.id.q7);
	    quickSearchButtons[7] = (Button) findViewById(R.id.q8);
	    quickSearchButtons[8] = (Button) findViewById(R.id.q9);
	    quickSearchButtons[9] = (Button) findViewById(R.id.q10);
	    quickSearchButtons[10] = (Button) findViewById(R.id.q11);
	    quickSearchButtons[11] = (Button) findViewById(R.id.q12);
	    quickSearchButtons[12] = (Button) findViewById(R.id.q13);
	    quickSearchButtons[13] = (Button) findViewById(R.id.q14);
	    quickSearchButtons[14] = (Button) findViewById(R.id.q15);
	    
	    // The bound check keeps the loop inside the button array if more terms than buttons are
	    // defined.
	    for (int i = 0; i < quickSearchTerms.length; i++)
	    {
	    	if (i < quickSearchButtons.length)
	    	{
		    	quickSearchButtons[i].setVisibility(View.VISIBLE);
	    		quickSearchButtons[i].setText(quickSearchTerms[i]);
	    	}
	    }
	    
	    // Hides the buttons beyond the number of terms; with 13 terms and 15 buttons, that is the
	    // last two.
	    for (int i = quickSearchTerms.length; i < quickSearchButtons.length; i++)
	    {
	    	quickSearchButtons[i].setVisibility(View.GONE);
	    }
	    this.updateTutorialVisibility(false);
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // The previous handler is cleared before a new one is created. That new handler is the one
        // onCommunityPlayProject hands to previewPlayer.
        if (communityLoader != null)
        {
        	communityLoader.clearTarget();
        }
        communityLoader = new PlaybackHandler(this);
    	// The mode follows the checkbox, which may still be checked from an earlier visit.
    	listMode = communityCheckBox.isChecked() ? 2 : 1;
        // Without a token, the account line is emptied and the community checkbox hidden. With a
        // token, the display name and coin balance are shown and the more-projects button is
        // hidden.
        if (AppSession.getInstance().userToken == null)
        {
        	loginInfo.setText("");
        	communityCheckBox.setVisibility(View.GONE);
        	if (AppSession.getInstance().isAdLoaded)
        	{
        		moreProjectsButton.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	if (premiumUser) loginInfo.setTextAppearance(this, R.style.premiumUserText);
        	String inactive = " (" + getResources().getString(R.string.inactive) + ")";
        	// The inactive suffix is dropped when isDebugLog is set.
        	if (AppSession.getInstance().isDebugLog) inactive = "";
        	loginInfo.setText(AppSession.getInstance().getDisplayName() + inactive + ", " + AppSession.getInstance().loadCount + " Coins");
            communityCheckBox.setVisibility(View.VISIBLE);
            moreProjectsButton.setVisibility(View.GONE);
        }
        // Local mode reloads the list on every start. Community mode loads page 1 only if
        // communityLoaded is still false, and the flag is set after either branch, so later starts
        // keep the results already shown.
        if (listMode == 1)
        {
            refreshProjectList();
        }
        else
        {
            // in community mode, load projects only once
          if (!communityLoaded)  this.loadCommunityPage(searchQuery, 1);
        }
        communityLoaded = true;
        if (AppSession.getInstance().isMuted)
        {
            AppSession.getInstance().isMuted = false;
        }
        // The download hint is shown at most once. It requires no known user id or email,
        // launchCount above 2 and a loaded ad, and the preference flag is written before the
        // dialog opens.
        if (AppSession.getInstance().userId == null && AppSession.getInstance().userEmail == null && AppSession.getInstance().launchCount > 2 && AppSession.getInstance().isAdLoaded)
        {
			if (!getSharedPreferences("uFXloops", MODE_PRIVATE).getBoolean("DOWNLOAD_DIALOG", false))
			{
				getSharedPreferences("uFXloops", MODE_PRIVATE).edit().putBoolean("DOWNLOAD_DIALOG", true).commit();
				showMessageDialog("uFXloops Community", getResources().getString(R.string.downloadinfo));
			}
        }
    }
	
    @Override
    public void onResume() {
    	super.onResume();
        // onPause releases the player, so every resume creates a new one, with this activity as
        // completion listener.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        // Restarts the refresh thread that onPause stopped and cleared.
        if (rotationTimer == null)
        {
        	rotationTimer = new CommunityButtonRefreshThread(this, (byte) 0);
        	rotationTimer.start();
        }
        // Every resume stops the engine, resets the shared sample cache, clears the selection and
        // sets projectLoaded back to false before the list is used again.
        AppSession.getInstance().stopEngine();
        de.norrelia.ufxloops.core.SampleCache.INSTANCE.reset();
        AppSession.getInstance().clearSelection();
        projectLoaded = false;
        System.gc();
        if (adView != null) adView.resume();
        // When Tapjoy is connected and no secondary ad is ready, a new placement is requested and
        // stored in AppSession.secondaryAd.
        if (Tapjoy.isConnected())
        {
            if (!AppSession.getInstance().isSecondaryAdReady())
            {
            	TJPlacement secondaryAd = new TJPlacement(this, "AutoPlayVideo", this);
                secondaryAd.requestContent();
                AppSession.getInstance().secondaryAd = secondaryAd;
            }
            if (!this.isFinishing())
            {
                // After Tapjoy content was shown, a progress dialog stays up while coinsCheckTask
                // runs 2000 ms later. Otherwise a check left pending by login may offer more
                // coins. That requires a balance below 100, a ready secondary ad, a screen that is
                // not wide and the FIRST_COINS_BALANCE flag.
                if (tapJoyContentShown)
                {
                	tapJoyContentShown = false;
                    if (Tapjoy.isConnected()) Tapjoy.setEarnedCurrencyListener(this);
                	progressDialog = ProgressDialog.show(this, "TapJoy", getResources().getString(R.string.checkingCoins), true);
                	handler.postDelayed(coinsCheckTask, 2000);
                }
                else if (coinsCheckPending)
                {
        			coinsCheckPending = false;
                	// maybe show prompt to ask user to get more coins
        			if (AppSession.getInstance().loadCount < 100 && AppSession.getInstance().isSecondaryAdReady() && !AppSession.getInstance().isWideScreen())
        			{
        				if (getSharedPreferences("uFXloops", MODE_PRIVATE).getBoolean("FIRST_COINS_BALANCE", false)) showMoreCoinsDialog();
        			}
                }
            }
        }
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu is built only for the local list. Opening it makes the pressed project
		// the session's current project, and every menu action then works on that project.
		if (v.getId() == R.id.projects_list && listMode == 1) {

			// add menu items for context menu
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int listPosition = info.position;
			AppSession.getInstance().setProject((Project) this.projects.get(listPosition));
	    	Project project = AppSession.getInstance().project;
			menu.setHeaderTitle(project.getName());
			String[] menuItems = getResources().getStringArray(
					R.array.projectlist_options);
			// Menu ids equal their index in projectlist_options, and onContextItemSelected
			// switches on them: 0 edit, 1 copy, 2 assign sound, 3 export, 4 MIDI, 5 share, 6
			// delete.
			for (int i = 0; i < menuItems.length; i++) {
				// Share is added only when all of these hold: an email is set, isDebugLog is true,
				// trial is not allowed, the project is own or pro is unlocked, its upload status
				// is 0 or 2 or pro is unlocked, it is not modified, and it is not a demo while pro
				// is locked.
				if (i==5)
				{
                    if (AppSession.getInstance().userEmail != null && AppSession.getInstance().userEmail.trim().length() != 0 && AppSession.getInstance().isDebugLog && !AppSession.getInstance().isTrialAllowed()
		    		&& (project.getOrigin() == 1 || AppSession.getInstance().isProUnlocked)
		    		&& (project.getUploadStatus() == 0 || project.getUploadStatus() == 2 || AppSession.getInstance().isProUnlocked)
		    		&& (!project.modified)
		    		&& !(project.getName() != null && project.getName().startsWith("uFXLoops Demo") && !AppSession.getInstance().isProUnlocked)
		    	    )
                    {
                        // show share only for own releases, or if user is logged into uFXloops...
                        // if it is an update, user must be logged into uFXloops...
                        
                        if (project.getRefId() != null)
                        {
                            // For a project that refers to another, share is also withheld when
                            // the referenced project is missing or not own, unless pro is
                            // unlocked. The continue skips the add.
                            Project refProject = (Project) appStatus.queryFirst(Project.class, project.getRefId());
                            if (refProject == null)
                            {
                                // orphaned release
                                if (!AppSession.getInstance().isProUnlocked) continue;
                            }
                            else if (refProject.getOrigin() != 1 && !AppSession.getInstance().isProUnlocked) continue;
                        }
						menu.add(0, i, i, menuItems[i]);
                    }
					continue;
				}
		    	menu.add(0, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Edit dialog. The spinners are limited so the grid cannot be made smaller than what is in
		// use.
		if (item.getItemId() == 0) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View innerView = inflater.inflate(
					R.layout.edit_project_dialog, null);
			final EditText projectName = (EditText) innerView
					.findViewById(R.id.projectname_edit);
			final EditText projectDescription = (EditText) innerView
					.findViewById(R.id.projectdesc_edit);
			final Spinner gridCountX = (Spinner) innerView.findViewById(R.id.gridx);
			final Spinner gridCountY = (Spinner) innerView.findViewById(R.id.gridy);
			final List gridListX = new ArrayList();
			final List gridListY = new ArrayList();
			int minX = 0;
			int minY = 0;
			final Project project = AppSession.getInstance().project;
			// Parts, racks and slots are loaded to find the highest rack number (minY) and highest
			// rack position (minX) among racks that have slots. resetParts is called once the scan
			// is done.
			project.readParts(appStatus);
			for (Part p : (List<Part>) project.getPartsAsList()) {
				p.loadRacks(appStatus);
				for (Rack r : (List<Rack>) p.getRacksAsList()) {
					r.readSlots(appStatus);
					if (r.getSlotsAsList().size() > 0)
					{
						if (r.getRackNo() > minY) minY = r.getRackNo();
						for (Slot s : (List<Slot>) r.getSlotsAsList())
						{
							if (s.getRackPos() > minX) minX = s.getRackPos();
						}
					}
				}
			}
		    project.resetParts();
			// Column choices run from minX + 1 to 6 and row choices from minY + 1 to 5; for minX 2
			// the column list is 3 to 6.
			for (int i = minX + 1; i <= 6; i++) gridListX.add("" + i);
			for (int i = minY + 1; i <= 5; i++) gridListY.add("" + i);
			ArrayAdapter adapterX = new ArrayAdapter(
					this, android.R.layout.simple_spinner_item, gridListX);
			adapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gridCountX.setAdapter(adapterX);
			// The spinner position is the grid size minus 1 minus the minimum. With minX 2 and
			// gridX 4 the index is 1, which is the entry "4".
			if (project.getGridX() > 0 && project.getGridX() < 7) gridCountX.setSelection(project.getGridX() - 1 - minX);
			ArrayAdapter adapterY = new ArrayAdapter(
					this, android.R.layout.simple_spinner_item, gridListY);
			adapterY.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gridCountY.setAdapter(adapterY);
			if (project.getGridY() > 0 && project.getGridY() < 6) gridCountY.setSelection(project.getGridY() - 1 - minY);
			projectName.setText(AppSession.getInstance().project.getName());
			projectDescription.setText(AppSession.getInstance().project
					.getDescription());
			new ConfirmDialogBuilder(this,
							popupTheme)
					.setTitle(
							getResources().getString(R.string.edit_project))
					.setView(innerView)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new ProjectEditSaveListener(this, projectName, gridCountX, gridCountY, project, projectDescription))
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							null).show();
		} else if (item.getItemId() == 1) {
			// Passing null puts onAddProject into copy mode.
			this.onAddProject(null);
		} else if (item.getItemId() == 5) {
		       // upload project?
	         this.onShare(((Project) AppSession.getInstance().project));
		} else if (item.getItemId() == 2) {
	         // Assign a sound. The chooser returns as request 5, and the path is stored on the
	         // session's current project.
	         Project project = AppSession.getInstance().project;
	         this.openLiveRecordingChooser();
		} else if (item.getItemId() == 6) {
			new AlertDialog.Builder(this, popupTheme)
			.setTitle(
					getResources().getString(R.string.delete_project))
			.setMessage(
					getResources().getString(R.string.delete_project_confirm1)
							+ " "
							+ AppSession.getInstance().project.getName() + " "
							+ getResources().getString(R.string.delete_project_confirm2))
			.setPositiveButton(
					getResources().getString(R.string.ok),
					new DeleteProjectConfirmListener(this))
			.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DeleteProjectCancelListener(this)).show();
		} else if (item.getItemId() == 3) {
			// Export is reserved for premium users; everyone else gets a message and the menu
			// event is consumed.
			if (!premiumUser)
			{
				showMessageDialog(getResources().getString(R.string.export_only_premium_title), getResources().getString(R.string.export_only_premium_message));
				return true;
			}
	        // While isDirty is set, the export is refused with a wait message.
	        if (AppSession.getInstance().isDirty) {
	             showMessageDialog("Please wait", "Raw2 Conversion is still in progress - this will convert sample files. Please wait until the conversion is finished, so the exported project has the new files.");
			}
	        else
	        {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View innerView = inflater.inflate(
						R.layout.export_project_dialog, null);
				// Option 1 is the default. The listener receives options 2 to 4 to work out which
				// option was chosen.
				RadioButton option1 = (RadioButton) innerView.findViewById(R.id.option1);
				option1.setChecked(true);
				RadioButton option2 = (RadioButton) innerView.findViewById(R.id.option2);
				RadioButton option3 = (RadioButton) innerView.findViewById(R.id.option3);
				RadioButton option4 = (RadioButton) innerView.findViewById(R.id.option4);
				new AlertDialog.Builder(this, popupTheme)
				.setTitle(
						getResources().getString(R.string.title_export_project)
								+ " "
								+ AppSession.getInstance().project.getName())
				.setView(innerView)
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new ChoiceIndexListener(this, option2, option3, option4))
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						null).show();
	        }
		} else if (item.getItemId() == 4) {
			// MIDI export is reserved for premium users as well.
			if (!premiumUser)
			{
				showMessageDialog(getResources().getString(R.string.midi_only_premium_title), getResources().getString(R.string.midi_only_premium_message));
				return true;
			}
			this.exportMidi();
		}
		// Every item is reported as handled.
		return true;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		// No managed dialogs; every dialog in this class is built and shown directly.
		return null;
	}

	public void onAddProject(View view) {
    	// Without premium or the unlimited flag, a project can be added only while fewer than 6
    	// own projects exist, so at most 6 can be reached this way.
    	if (premiumUser || ownProjectsUnlimited || ownProjectCount < 6)
    	{
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View innerView = inflater.inflate(
					R.layout.edit_project_dialog, null);
			final EditText projectName = (EditText) innerView
					.findViewById(R.id.projectname_edit);
			final EditText projectDescription = (EditText) innerView
					.findViewById(R.id.projectdesc_edit);
			final Spinner gridCountX = (Spinner) innerView.findViewById(R.id.gridx);
			final Spinner gridCountY = (Spinner) innerView.findViewById(R.id.gridy);
			final TextView gridCountXLabel = (TextView) innerView.findViewById(R.id.gridbuttonsx_label);
			final TextView gridCountYLabel = (TextView) innerView.findViewById(R.id.gridbuttonsy_label);
			final List gridListX = new ArrayList();
			final List gridListY = new ArrayList();
			// Column choices are 1 to 6 and row choices 1 to 5. Selection index 3 preselects 4 for
			// both.
			gridListX.add("1");
			gridListX.add("2");
			gridListX.add("3");
			gridListX.add("4");
			gridListX.add("5");
			gridListX.add("6");
			gridListY.add("1");
			gridListY.add("2");
			gridListY.add("3");
			gridListY.add("4");
			gridListY.add("5");
			ArrayAdapter adapterX = new ArrayAdapter(
					this, android.R.layout.simple_spinner_item, gridListX);
			adapterX.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gridCountX.setAdapter(adapterX);
			gridCountX.setSelection(3);
			ArrayAdapter adapterY = new ArrayAdapter(
					this, android.R.layout.simple_spinner_item, gridListY);
			adapterY.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gridCountY.setAdapter(adapterY);
			gridCountY.setSelection(3);
			// A null view means the call came from the context menu's copy item. The grid fields
			// are hidden, and name and description come from the current project, with " Backup"
			// appended to the name.
			if (view == null)
			{
				gridCountX.setVisibility(View.GONE);
				gridCountXLabel.setVisibility(View.GONE);
				gridCountY.setVisibility(View.GONE);
				gridCountYLabel.setVisibility(View.GONE);
			}
			// The new project object and the view go to the save listener, which can tell create
			// from copy by the view.
			final Project project = new Project();
			if (view == null)
			{
				projectName.setText(AppSession.getInstance().project.getName() + " Backup");
				projectDescription.setText(AppSession.getInstance().project.getDescription());
				
			}
			String caption = getResources().getString(
					R.string.create_project);
			if (view == null)
				caption = getResources().getString(R.string.copy_to_project);
			new ConfirmDialogBuilder(this, popupTheme)
					.setTitle(caption)
					.setView(innerView)
					.setPositiveButton("Ok",
							new ProjectSaveListener(this, projectName, gridCountX, gridCountY, view, project, projectDescription))
					.setNegativeButton("Cancel",
							new ProjectClearListener(this)).show();
    	}
    	else
    	{
    		showMessageDialog(getResources().getString(R.string.ownProjectsLimit), getResources().getString(R.string.ownProjectsLimitDesc));
    	}
	}

	public void onImportProject(View view) {
		// The help dialog is shown only the first time, with its flag written before it opens.
		// That first call does not open the chooser itself.
		boolean seen = getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("IMP_PRJ_HELP_DIALOG", false);
		if (!seen)
		{
			getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("IMP_PRJ_HELP_DIALOG", true).commit();
            String title = getResources().getString(R.string.importProjectHelpTitle);
            String message = getResources().getString(R.string.importProjectHelpText);
			new ConfirmDialogBuilder(this,
			dialogTheme).setTitle(title)
			.setMessage(message)
			.setPositiveButton(
					getResources().getString(R.string.ok),
					new ClosePanelListener(this)).show();
		}
		else
		{
			openImportFileChooser();
		}
	}
	
	public final void openImportFileChooser() {
		// Starts in the projects export folder, accepts only zip files and returns through
		// onActivityResult as request 7.
		String importDir = de.norrelia.ufxloops.core.SampleUtils.getExportDir().getPath() + "/" + "uFXloops/export/projects";

		Intent intent = new Intent(this, FileChooserActivity.class);
		intent.putExtra("START_PATH", importDir);
		intent.putExtra("SELECTION_MODE", 1);
		intent.putExtra("FORMAT_FILTER", new String[] { "zip" });
		startActivityForResult(intent, 7);
	}

	private List reloadProjects() {
		// Loads every stored project.
		projects = appStatus.query(
				Project.class, null);
    	// Own projects are those with origin 1. The get-more view appears while fewer than 5
    	// projects are not own.
    	ownProjectCount = 0;
		for (Project project : (List<Project>) projects)
		{
			if (project.getOrigin() == 1) ownProjectCount++; 
		}
		if (projects.size() - ownProjectCount < 5)
		{
			getMoreProjectsView.setVisibility(View.VISIBLE);
		}
		else
		{
			getMoreProjectsView.setVisibility(View.GONE);
		}
		String info = "Own Projects = " + ownProjectCount;
		// The button maps are cleared before the list is rebuilt, so only entries added afterwards
		// resolve to positions.
		projectButtonIndex.clear();
		assignButtonIndex.clear();
        // Sorting happens before filtering, and both change the projects field itself. Row
        // positions therefore refer to this sorted, filtered list, and refreshProjectList counts
        // hits from it.
        Collections.sort(projects, Project.nameComparator);
        filterProjectsByQuery(projects, searchQuery);
        return de.norrelia.ufxloops.core.SampleUtils.collectListValues(projects);
	}
	

	private static void filterProjectsByQuery(List list, String searchQuery2) {
		// A null, empty or blank query keeps every project.
		if (searchQuery2 == null || searchQuery2.trim().length() == 0) return;
		// Matching is a case-insensitive substring test on name, description, styles and others.
		// Lower-casing uses the English locale so the result does not depend on the device
		// language. The query " House " keeps a project named "Deep House Mix".
		searchQuery2 = searchQuery2.trim().toLowerCase(Locale.ENGLISH);
		for (ListIterator it = list.listIterator(); it.hasNext(); )
		{
			Project p = (Project) it.next();
			if ((p.getName() != null && p.getName().toLowerCase(Locale.ENGLISH).contains(searchQuery2)) ||
					(p.getDescription() != null && p.getDescription().toLowerCase(Locale.ENGLISH).contains(searchQuery2)) ||
					(p.getStyles() != null && p.getStyles().toLowerCase(Locale.ENGLISH).contains(searchQuery2)) ||
					(p.getOthers() != null && p.getOthers().toLowerCase(Locale.ENGLISH).contains(searchQuery2)) 
					)
			{
			}
			else
			{
				// Removing through the iterator allows the list to change while it is being
				// walked.
				it.remove();
			}
		}
	}

	final void refreshProjectList() {
        // Detail buttons belong to community rows, so they are cleared when the local list is
        // shown.
        communityDetailButtons.clear();
		projectsList.setAdapter(new ProjectListAdapter(this, this, reloadProjects()));
		// The hit count is the size after filtering.
		int hits = this.projects.size();
	    resultsHits .setText(" " + hits);
		// The long-click hint toast appears only while isShareEnabled is false, and showing it
		// sets the flag.
		if (!AppSession.getInstance().isShareEnabled)
		{
			AppSession.getInstance().isShareEnabled = true;
			Toast.makeText(this,
				getResources().getString(R.string.longclick_listentries_toast),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Saves the session's current project through a unit of work and shows a toast if saving
	 * fails. The list is reloaded either way.
	 */
	static void saveCurrentProject(ProjectChooserActivity activity) {
		de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(activity.appStatus);
		unitOfWork.markChanged(AppSession.getInstance().project);
		if (!unitOfWork.save())
		{
			Toast.makeText(activity, R.string.m_notsaved, Toast.LENGTH_SHORT).show();
		}
		activity.refreshProjectList();
	}

	/**
	 * A null project does nothing. Otherwise the project is deleted through a unit of work, the
	 * work is saved, and the project's id is unmarked in AppSession.
	 */
	static void deleteProject(ProjectChooserActivity activity, Project project) {
		if (project != null)
		{
			de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(activity.appStatus);
			project.delete(unitOfWork, activity.appStatus);
			unitOfWork.save();
			AppSession.getInstance().unmarkDone(project.getUniqueId());
		}
	}

	/**
	 * An exportable project is exported on a new thread behind a progress dialog. Otherwise only a
	 * toast is shown.
	 */
	static void exportProject(ProjectChooserActivity activity, int option) {
		if (ProjectExporter.isProjectExportable(AppSession.getInstance().project))
		{
			activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getResources().getString(R.string.exporting), true);
			new Thread(new ExportTask(activity, option)).start();
		}
		else
		{
			Toast.makeText(activity, "SD Card not ready", Toast.LENGTH_SHORT).show();
		}
	}

	static void copyProjectContent(ProjectChooserActivity activity, Project project) {
		// Copies the loaded source project into the session's current project in two passes, each
		// ending with its own save.
		de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(activity.appStatus);
		de.norrelia.ufxloops.core.SampleUtils.loadProject(project, activity.appStatus);
		Project target = AppSession.getInstance().project;
		project.copyTo(target, unitOfWork, activity.appStatus);
		// create the part variants in the matching parts of the target project
		for (Part part : (List<Part>) project.getPartsAsList())
		{
			// The matching target part is found by part number.
			Part targetPart = null;
			for (int i = 0; i < target.getPartsAsList().size(); i++)
			{
				targetPart = target.getPart(i);
				if (targetPart.getPartNo() == part.getPartNo()) break;
			}
			part.loadPartVariants(activity.appStatus);
			for (PartVariant variant : (List<PartVariant>) part.getPartVariantsAsList())
			{
				// Each source variant is recreated in the matching target part with the same bar
				// count and variant number.
				PartVariant targetVariant = new PartVariant();
				targetVariant.setNumBars(variant.getNumBars());
				targetVariant.setPart(targetPart);
				targetVariant.setVariantNo(variant.getVariantNo());
				targetVariant.save(unitOfWork);
			}
		}
		// Saved before slot actions are created, so the new variants exist when the second pass
		// refers to them.
		unitOfWork.save();
		// copy the slot actions to the slots at the same rack position
		for (Part part : (List<Part>) project.getPartsAsList())
		{
			Part targetPart = null;
			for (int i = 0; i < target.getPartsAsList().size(); i++)
			{
				targetPart = target.getPart(i);
				if (targetPart.getPartNo() == part.getPartNo()) break;
			}
			for (PartVariant variant : (List<PartVariant>) part.getPartVariantsAsList())
			{
				// The target variant is found by variant number, the same way the part is found.
				PartVariant targetVariant = null;
				for (int i = 0; i < targetPart.getPartVariantsAsList().size(); i++)
				{
					targetVariant = (PartVariant) targetPart.getPartVariantsAsList().get(i);
					if (targetVariant.getVariantNo() == variant.getVariantNo()) break;
				}
				variant.loadSlotActions(activity.appStatus);
				for (SlotActionAssoc assoc : (List<SlotActionAssoc>) variant.getSlotActions())
				{
					// A slot action moves to the target slot with the same rack number and rack
					// position. An action in rack 2, position 3 goes to the target slot in rack 2,
					// position 3; if there is no such slot, the action is dropped.
					int rackNo = assoc.getSlot().getRack().getRackNo();
					int rackPos = assoc.getSlot().getRackPos();
					Slot targetSlot = null;
					// The label lets a match in the inner loop leave both loops at once.
					search:
					for (Iterator ri = targetPart.getRacksAsList().iterator(); ri.hasNext(); )
					{
						Rack rack = (Rack) ri.next();
						if (rack.getRackNo() != rackNo) continue;
						for (Iterator si = rack.getSlotsAsList().iterator(); si.hasNext(); )
						{
							Slot slot = (Slot) si.next();
							if (slot.getRackPos() == rackPos)
							{
								targetSlot = slot;
								break search;
							}
						}
					}
					if (targetSlot != null)
					{
						unitOfWork.markChanged(SlotActionAssoc.create(targetSlot, targetVariant, assoc.getBar(), assoc.getFunction()));
					}
				}
			}
		}
		unitOfWork.save();
		// resetParts is called on the source only after both passes are saved.
		project.resetParts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 5 returns from openLiveRecordingChooser. A null path is ignored; otherwise the
		// path becomes the current project's sound file and is saved.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			String filePath = data
					.getStringExtra("RESULT_PATH");
			if (filePath == null)
				return;
			Project project = AppSession.getInstance().project;
			project.setSoundFile(filePath);
			de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(appStatus);
			unitOfWork.markChanged(project);
			unitOfWork.save();
		} else if (requestCode == 7 && resultCode == RESULT_OK) {
			final String importFile = data.getStringExtra("RESULT_PATH");
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View innerView = inflater.inflate(R.layout.import_project_dialog, null);
			final EditText projectName = (EditText) innerView.findViewById(R.id.projectname_edit);
			// The name field is prefilled from the text between the last slash and the last
			// underscore, so ".../MyBeat_2.zip" gives "MyBeat". If either character is missing or
			// the underscore comes first, the field stays empty.
			if (importFile.lastIndexOf("/") != -1 && importFile.lastIndexOf("_") != -1 && importFile.lastIndexOf("/") < importFile.lastIndexOf("_"))
			{
				projectName.setText(importFile.substring(importFile.lastIndexOf("/") + 1, importFile.lastIndexOf("_")));
			}
			final CheckBox overrideFlag = (CheckBox) innerView.findViewById(R.id.forceoverride_checkbox);
			new ConfirmDialogBuilder(this, popupTheme)
			.setTitle(getResources().getString(R.string.import_project) + "    ")
			.setView(innerView).setPositiveButton(
					getResources().getString(R.string.ok),
					new NameDialogListener(this, projectName, overrideFlag, importFile)).setNegativeButton(
					getResources().getString(R.string.cancel), null).show();
		} else if (requestCode == 1000) {
			// Login returned from onLogin. Without a token the logged-out controls come back. With
			// a token, premium state is re-read, a coins check is left pending for onResume, and
			// community mode is switched on.
			if (AppSession.getInstance().userToken == null)
	        {
	        	communityCheckBox.setVisibility(View.GONE);
	        	moreProjectsButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	          communityCheckBox.setVisibility(View.VISIBLE);
	          moreProjectsButton.setVisibility(View.GONE);
	          communityLoaded = true;
			  coinsCheckPending = true;
		    	premiumUser = de.norrelia.ufxloops.core.UserStatusHelper.isPremium(appStatus);
			  if (premiumUser && bannerLayout != null) bannerLayout.setVisibility(View.GONE);
			  // If the box was unchecked, this fires onCheckedChanged, which switches to community
			  // mode and loads page 1.
			  communityCheckBox.setChecked(true);
	        }	
		}
	}
	
    public final void startImport(LoopPackInfo result)
    {
    	// The import runs on a new thread behind a progress dialog.
    	progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.importing_please_wait), true);
    	new Thread(new LoadEntryTask(this, result)).start();
    }

    public final void showImportResult(LoopPackInfo result)
    {
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View innerView = inflater.inflate(R.layout.import_project_result, null);
    	TextView header = (TextView) innerView.findViewById(R.id.importresultheader);
    	// Index 0 means success: copied samples are listed, plus forced copies when enabled is
    	// set. Any other index lists missing files, missing samples and corrupted samples, and the
    	// header shows the code.
    	if (result.index == 0)
    	{
    		header.setText(getResources().getString(R.string.importresult) + " OK");
    	}
    	else
    	{
    		header.setText(getResources().getString(R.string.importresult) + " ERRORS (Resultcode " + result.index + ")");
    	}
    	TextView text = (TextView) innerView.findViewById(R.id.importresult);
    	StringBuffer sb = new StringBuffer(2000);
        if (result.index == 0)
        {
        	Iterator<Sample> it = result.loops.iterator();
        	while (it.hasNext())
        	{
        		sb.append("Copied Sample: " + it.next().getName() + "\n");
        	}
        	if (result.enabled)
        	{
        		Iterator<Sample> forcedIt = result.tracks.iterator();
        		while (forcedIt.hasNext())
        		{
        			sb.append("Forced Copy: " + forcedIt.next().getName() + "\n");
        		}
        	}
        }
        else
        {
        	Iterator<String> fileIt = result.variants.iterator();
        	while (fileIt.hasNext())
        	{
        		sb.append("Missing file: " + fileIt.next() + "\n");
        	}
        	Iterator<Sample> missingIt = result.sampleNames.iterator();
        	while (missingIt.hasNext())
        	{
        		sb.append("Missing Sample: " + missingIt.next().getName() + "\n");
        	}
        	Iterator<Sample> corruptedIt = result.layers.iterator();
        	while (corruptedIt.hasNext())
        	{
        		sb.append("Corrupted Sample: " + corruptedIt.next().getName() + "\n");
        	}
        }
        text.setText(sb.toString());
        // The dialog is skipped while the activity is finishing, because showing it needs a live
        // window.
        if (!this.isFinishing()) {
        	if (result.index == 0)
        	{
        		new AlertDialog.Builder(this, dialogTheme)
        		.setTitle(getResources().getString(R.string.importfinished))
        		.setView(innerView).setPositiveButton(
        				getResources().getString(R.string.ok),
        				null).show();
        	}
        	else
        	{
        		new AlertDialog.Builder(this, dialogTheme)
        		.setTitle(getResources().getString(R.string.importerrors))
        		.setView(innerView).setPositiveButton(
        				getResources().getString(R.string.ok),
        				null).show();
        	}
        }
    }

    final void loadCommunityProjects() {
    	// Loading runs on a new thread behind a progress dialog and works on the session's current
    	// project.
    	progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getResources().getString(R.string.loading_please_wait), true);
    	new Thread(new LoadPartTask(this)).start();
    }

	public void onAssignSoundClicked(View view) {

		// Buttons without an entry in assignButtonIndex are ignored.
		if (this.assignButtonIndex.get(view) != null)
		{
			AppSession.getInstance().setProject((Project) this.projects.get(((Integer)this.assignButtonIndex.get(view)).intValue()));
	    	Project project = AppSession.getInstance().project;
			this.openLiveRecordingChooser();
		}
	}
	
	public void onPlayProject(View view) {
		
		if (this.projectButtonIndex.get(view) != null)
		{
			Project project = (Project) this.projects.get(((Integer)this.projectButtonIndex.get(view)).intValue());
			if (project == null) return;
            ImageButton v = (ImageButton) view;
            boolean valid = false;
            String soundFile = project.getSoundFile();
            // A stored sound file that no longer exists is cleared to an empty path and saved, and
            // the method then falls through to refreshProjectList.
            if (soundFile != null)
            {

                if (project.getSoundFile() != null)
                {
                    File f = new File(project.getSoundFile());
                    if (f.exists())
                    {
                        valid = true;
                    }
                    else
                    {
                        // invalid, file has been moved or deleted...
                        de.norrelia.ufxloops.persistence.UnitOfWork unitOfWork = new de.norrelia.ufxloops.persistence.UnitOfWork(appStatus);
                        project.setSoundFile("");
                        unitOfWork.markChanged(project);
                        unitOfWork.save();
                    }
                
                }
                if (valid)
                {
	                String file = project.getSoundFile();
	                try
	                {
	                    // Pressing the button of the row that is playing stops playback and
	                    // restores the play icon. isPlaying can throw when the player is in a bad
	                    // state; that is caught, so a new track is still started below.
	                    if (mediaPlayer.isPlaying())
	                    {
	                        if (v == playingButton)
	                        {
	                    	    mediaPlayer.stop();
		     	                playingButton = null;
		     			        v.setImageResource(R.drawable.button_play_big);
		        				return; // stop button was pressed, do nothing else

	                        }
	                    }
	                }
	                catch (Exception e)
	                {
	                	
	                }
	                try
	                {
	                    // reset returns the player to idle so a new data source can be set. The
	                    // previous button goes back to the play icon and this one shows stop. Any
	                    // failure ends the method quietly.
	                    mediaPlayer.reset();
	                	mediaPlayer.setDataSource(file);
	        			mediaPlayer.prepare();
	        	        mediaPlayer.start();
	                    if (playingButton != null)
	                    {
	                        playingButton.setImageResource(R.drawable.button_play_big);
	                    }
	                    v.setImageResource(R.drawable.button_stop_big);
	                    playingButton = v;
	                    playingProject = project;
	                    return;
	                  } catch (Exception e) {
	      				return;
	      			}
                }
            }
            // no playable sound file, refresh the list
            refreshProjectList();
		}
	}

	private void openLiveRecordingChooser() {
		// Offers ogg or wav files, not folders, from the live recordings folder. The path returns
		// in onActivityResult as request 5.
		Intent intent = new Intent(this, FileChooserActivity.class);
		intent.putExtra("SELECTION_MODE", 4);
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", new String[] { ".ogg", ".wav" });
		intent.putExtra("START_PATH", de.norrelia.ufxloops.core.SampleUtils.getAppDataDir() + "/uFXloops/liveRecordings");
		startActivityForResult(intent, 5);
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onPause() {
    	// Each release step has its own try, so a failing reset does not stop release from
    	// running.
    	if (adView != null) adView.pause();
        if (this.rotationTimer != null)
        {
        	// Calling requestStop and setting the field to null lets onResume start a new thread.
        	this.rotationTimer.requestStop();
        	this.rotationTimer = null;
        }
        try
        {
        	mediaPlayer.reset();
        }
        catch (Exception e)
        {
        	
        }
        try
        {
        	mediaPlayer.release();
        }
        catch (Exception e)
        {
        	
        }
        if (previewPlayer != null)
        {
        	previewPlayer.stop();
        	previewPlayer.release();
        }
    	super.onPause();
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
        // Playback ended: the row goes back to the play icon, and the playing button, item and
        // project are all cleared.
        if (playingButton != null)
        {
            playingButton.setImageResource(R.drawable.button_play_big);
            playingButton = null;
            playingCommunityItem = null;
            playingProject = null;
        }
	}

	public void onShare(final Project project) {
		de.norrelia.ufxloops.core.SampleUtils.loadProject(project, appStatus);
		// The checks run in order, and the first failure shows its message and ends the method.
		// They require at most 4 grid columns, all samples cached, an exportable project, a sound
		// file that is set and readable, a size from 50000 to 3500000 bytes, and an .ogg name. A
		// 40000-byte file fails as too small.
		if (project.getGridX() > 4)
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.projectGridNotOk));
			return;
		}
		de.norrelia.ufxloops.persistence.DatabaseHelper store = appStatus;
		if (!de.norrelia.ufxloops.core.SampleUtils.allSamplesCached(project))
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.samplesNotOk));
			return;
		}
		if (!de.norrelia.ufxloops.core.SampleUtils.isProjectExportable(project, appStatus))
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.licErrorProject));
			return;
		}
		if (project.getSoundFile() == null || project.getSoundFile().trim().length() == 0)
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.noSoundAssigned));
			return;
		}
		File soundFile = new File(project.getSoundFile());
		if (!soundFile.exists() || !soundFile.canRead())
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.soundFileNotAccessible));
			return;
		}
		long l = soundFile.length();
		if (l < 50000)
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.soundFileTooSmall));
			return;
		}
		if (l > 3500000)
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.soundFileTooBig));
			return;
		}
		if (!project.getSoundFile().endsWith(".ogg"))
		{
			showMessageDialog(getResources().getString(R.string.uploadChecks), getResources().getString(R.string.fileMustBeOgg));
			return;
		}
		// Each multisample used in any slot gets the same file checks. Those with origin 4, or
		// with an upload status other than 0 or 2, are skipped. The first instrument that fails is
		// named through showInstrumentProblem.
		for (Iterator pi = project.getPartsAsList().iterator(); pi.hasNext(); )
		{
		Part part = (Part) pi.next();
		for (Iterator ri = part.getRacksAsList().iterator(); ri.hasNext(); )
		{
			Rack rack = (Rack) ri.next();
			for (Iterator si = rack.getSlotsAsList().iterator(); si.hasNext(); )
			{
				Slot slot = (Slot) si.next();
				for (Iterator i = slot.getSamplesInSlot().iterator(); i.hasNext(); )
				{
					SampleInSlot sampleInSlot = (SampleInSlot) i.next();
					if (sampleInSlot.getMultiSample() != null)
					{
	                    MultiSample multiSample = sampleInSlot.getMultiSample();
	                    if (multiSample.getOrigin() == 4)
	                    {
                           String message = "MultiSample " + multiSample.getName() + ", uniqueid " + multiSample.getUniqueId()
	                    		   + " for slot " + slot.getName() + " will not be uploaded (origin_ufx)";
	                            continue;
	                    }
	                    if (multiSample.getUploadStatus() != 0 && multiSample.getUploadStatus() != 2)
	                    {
                           String message = "MultiSample " + multiSample.getName() + ", uniqueid " + multiSample.getUniqueId()
                        		   + " for slot " + slot.getName() + " will not be uploaded (already uploaded)";
	                        continue;
	                    }
						if (multiSample.getSoundFile() == null || multiSample.getSoundFile().trim().length() <= 0)
						{
							showInstrumentProblem(multiSample.getName());
							return;
						}
						soundFile = new File(multiSample.getSoundFile());
						if (!soundFile.exists() || !soundFile.canRead())
						{
							showInstrumentProblem(multiSample.getName());
							return;
						}
						l = soundFile.length();
						if (l < 50000)
						{
							showInstrumentProblem(multiSample.getName());
							return;
						}
						if (l > 3500000)
						{
							showInstrumentProblem(multiSample.getName());
							return;
						}
						if (!multiSample.getSoundFile().endsWith(".ogg"))
						{
							showInstrumentProblem(multiSample.getName());
							return;
						}
					}
				}
			}
		}
		}
		// The user is asked to confirm only after every check has passed, and the confirm listener
		// gets the project.
		new ConfirmDialogBuilder(this,
		popupTheme).setTitle(getResources().getString(R.string.projectUpload))
		.setMessage(getResources().getString(R.string.projectUploadMessage))
		.setPositiveButton(
				getResources().getString(R.string.ok),
				new ProjectConfirmListener(this, project)).setNegativeButton(
				getResources().getString(R.string.cancel),
				new ActivityDismissListener(this)).show();
	}

	private void showInstrumentProblem(String name) {
		showMessageDialog("Instrument: " + name, getResources().getString(R.string.soundFileProblem));
	}

	/**
	 * The project is marked modified before the upload thread starts; the context menu withholds
	 * share for modified projects.
	 */
	static void startUpload(ProjectChooserActivity activity, Project project) {
		project.modified = true;
		Toast.makeText(activity, activity.getResources().getString(R.string.preparingUpload), Toast.LENGTH_SHORT).show();
		new ProjectUploadThread(activity, project).start();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == communityCheckBox)
		{
			if (isChecked) {
				// Community mode needs a network, and on tablets it needs wifi. When a check fails
				// the box is unchecked again, which re-enters this method with isChecked false.
				if (!AppSession.getInstance().isWifiConnected(this) && !AppSession.getInstance().isNetworkConnected(this))
				{
					showTurnNetworkOnInfo();
					communityCheckBox.setChecked(false);
					return;
				}
				if (!AppSession.getInstance().isWifiConnected(this) && AppSession.getInstance().isTablet) {
					showWifiOnlyInfo();	
					communityCheckBox.setChecked(false);
					return;
				}
				// The search field text becomes the query, and page 1 is loaded.
				listMode = 2;
				searchQuery = searchField.getText() + "";
				loadCommunityPage(searchQuery, 1);
			} else {
				// Leaving community mode first stops any preview.
				previewPlayer.stop();
				// The video panel stays visible only on the first run or a wide screen, and then
				// only with a ready secondary ad and a user token.
				if (!firstRun && !AppSession.getInstance().isWideScreen()) 
				{
					tapjoyVideoLayout.setVisibility(View.GONE);
				}
				else
				{
					if (AppSession.getInstance().isSecondaryAdReady() && AppSession.getInstance().userToken != null)
					{
						tapjoyVideoLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						tapjoyVideoLayout.setVisibility(View.GONE);
					}
				}
				this.showTutorialIfAllowed();
				// Back in local mode: the paging buttons are hidden, the add-project controls
				// shown, and the search cleared before the list reloads.
				listMode = 1;
				prevButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				addProjectButton.setVisibility(View.VISIBLE);
				addProjectLabel.setVisibility(View.VISIBLE);
				searchField.setText("");
				searchQuery = "";	
			    if (AppSession.getInstance().userToken == null)
		        {
		        	if (AppSession.getInstance().isAdLoaded)
		        	{
		        		moreProjectsButton.setVisibility(View.VISIBLE);
		        	}
		        	communityCheckBox.setVisibility(View.GONE);
		        }
				refreshProjectList();
				mixedFlag = false;
			}
		}
	}

	@Override
	public final void onPlay(double currentTime, StepSequence player) {
	}
	
	public void onCommunityPlayProject(View view) {
		// projectButtonIndex gives the row's position in the communityResult items; a missing or
		// out-of-range position is ignored.
		if (communityResult == null || communityResult.getItems() == null) return;
		Integer index = (Integer) projectButtonIndex.get(view);
		if (index == null || communityResult.getItems().size() <= index) return;
		Map itemTuple = (Map) communityResult.getItems().get(index.intValue());
		MixModel item = (MixModel) itemTuple.get("this");
		// The preview is stopped and the old button reset before the toggle check, so a second
		// press on the same item only stops it.
		previewPlayer.stop();
		if (playingButton != null)
        {
            playingButton.setImageResource(R.drawable.button_play_big);
        }
		// second press on button will stop playback...
		if (playingCommunityItem == item)
		{
			playingCommunityItem = null;
			return;
		}
		playingCommunityItem = item;
        playingButton = (ImageButton) view;
        playingButton.setImageResource(R.drawable.button_stop_big);
        // communityLoader is set as the preview listener; onStart replaces it and onStop clears
        // it.
        previewPlayer.setListener(communityLoader);
	    previewPlayer.play(item.fileName);
	}

    public void onCommunityDetailsClicked(View view) {
        ModelBase entry = (ModelBase) communityDetailButtons.get(view);
        // An entry already in the recording cache that is also stored locally is opened through
        // loadCommunityProjects. All other entries go through the price check.
        if (entry != null && entry.isInRecordingCache())
        {
        	Project project = (Project)appStatus.queryFirst(Project.class, entry.cacheKey);
        	if (project != null)
        	{
        		AppSession.getInstance().setProject(project);
        		this.loadCommunityProjects();
        	}
        }
        else
        {
    		Integer index = (Integer) communityButtonIndex.get(view);
    		if (index == null || communityResult.getItems().size() <= index) return;
    		Map itemTuple = (Map) communityResult.getItems().get(index.intValue());
    		MixModel item = (MixModel) itemTuple.get("this");
    		// The item's length field is used as the price in coins and compared with loadCount. A
    		// price of 30 with 20 coins on hand leads to the insufficient-coins dialog.
    		int price = item.length;
    		if (price > AppSession.getInstance().loadCount)
    		{
    			// The message depends on whether the primary ad was shown or the user has an
    			// email. A video offer is appended, and a decline button added, when a secondary
    			// ad is ready.
    			AppSession.getInstance().isExportReady = true;
    			String message = this.getResources().getString(R.string.insufficientCoins);
    			if (AppSession.getInstance().isPrimaryAdShown)
    			{
        			message = this.getResources().getString(R.string.insufficientCoins2);
    			}
    			else
    			{
    				if (AppSession.getInstance().hasUserEmail()) message = message + " " + this.getResources().getString(R.string.registerformorecoins);
    			}
    			if (AppSession.getInstance().isSecondaryAdReady()) message = message + " " + this.getResources().getString(R.string.watchVideoQuestion);
    			if (AppSession.getInstance().isSecondaryAdReady())
    			{
	                new ConfirmDialogBuilder(this,
	                dialogTheme).setTitle("uFXloops")
	                .setMessage(message).setPositiveButton(
	                        this.getResources().getString(R.string.ok),
	                        new TapJoyVideoListener(this)).setNegativeButton(
	                        this.getResources().getString(R.string.nothanks),
	                        new ProjectChooserVideoDeclineListener(this)).show();
    			}
    			else
    			{
	                new ConfirmDialogBuilder(this,
		                dialogTheme).setTitle("uFXloops")
		                .setMessage(message).setPositiveButton(
		                        this.getResources().getString(R.string.ok),
		                        new OkDismissListener(this)).show();
    			}
    		}
    		else
    		{
    			LayoutInflater inflater = (LayoutInflater) this
    					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			final View innerView = inflater.inflate(
    					R.layout.download_sample_dialog, null);
    			final EditText comment = (EditText) innerView
    					.findViewById(R.id.rating_comment);
    			final RatingBar rating = (RatingBar) innerView
    					.findViewById(R.id.ratingBar);
    			TextView downloadInfo = (TextView) innerView
    					.findViewById(R.id.download_info);
    			TextView priceInfo = (TextView) innerView
    					.findViewById(R.id.price_info);
    			TextView ratingLabel = (TextView) innerView
    					.findViewById(R.id.rating_label);
                TextView commentLabel = (TextView) innerView
    					.findViewById(R.id.ratingcomment_label);
    			downloadInfo.setText(item.description);
                // A price of 0 is shown as free.
                if (price > 0)
                {
                    priceInfo.setText(this.getResources().getString(R.string.price) + ": " + price + " Coins");
                }
                else
                {
                    priceInfo.setText(this.getResources().getString(R.string.price) + ": " + this.getResources().getString(R.string.forfree));
                }
                // For enabled items the rating widgets are hidden, and the rate-only button is not
                // added below.
                if (item.enabled)
                {
                    ratingLabel.setVisibility(View.GONE);
                    rating.setVisibility(View.GONE);
                    commentLabel.setVisibility(View.GONE);
                    comment.setVisibility(View.GONE);
                }
    			AlertDialog.Builder builder = new ConfirmDialogBuilder(this, popupTheme)
    					.setTitle(
    							getResources().getString(R.string.title_download))
    					.setView(innerView)
    					
    					.setNeutralButton(
    									getResources().getString(R.string.download),
    									new ProjectRatingDownloadListener(this, comment, rating, view, item))
    					.setNegativeButton(
    							getResources().getString(R.string.cancel),
    							new ConfirmDismissListener(this));
                if (!item.enabled)
                {
                                builder.setPositiveButton(
    								getResources().getString(R.string.rateOnly),
                                     new RatingDialogListener(this, comment, rating, item));
                }
    			builder.show();
    		}
        }
	}

	public void onCommunityInstrumentsClicked(View view) {
		// Opens project details, using the entry's cacheKey as the id and its description as the
		// name.
		MixModel mix = (MixModel) this.communityInstrumentButtons.get((Button) view);
		String message = "Project " + mix.description;
		Intent intent = new Intent(this, ProjectDetailsActivity.class);
		intent.putExtra("PRJ_UID", mix.cacheKey);
		intent.putExtra("PRJ_NAME", mix.description);
		startActivity(intent);
	}

	@Override
	public final void onTick() {
		// In community mode, a tick resets the playing row to the play icon and clears the preview
		// state.
		if (listMode == 2 && previewPlayer != null && playingButton != null)
		{
			playingButton.setImageResource(R.drawable.button_play_big);
		    playingButton = null;
		    playingCommunityItem = null;
		}
	}
	
	
	@Override
	public void onStop() {
	  super.onStop();
      // The handler is cleared and dropped here; onStart creates a new one.
      communityLoader.clearTarget();
      communityLoader = null;
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
      // The null check is needed because onStop normally has already cleared the handler.
      if (communityLoader != null)
      {
    	  communityLoader.clearTarget();
    	  communityLoader = null;
      }
      if (adView != null)
      {
      	// The ad view is emptied and destroyed together with the activity.
      	adView.removeAllViews();
      	adView.destroy();
      }
	}

	static void showCommunityResults(ProjectChooserActivity activity) {
		activity.getMoreProjectsView.setVisibility(View.GONE);
		// The video panel appears only on the first run or a wide screen, and only with a ready
		// secondary ad.
		if ((activity.firstRun || AppSession.getInstance().isWideScreen()) && AppSession.getInstance().isSecondaryAdReady())
		{
			activity.tapjoyVideoLayout.setVisibility(View.VISIBLE);
		}
		if (activity.tutorialLayout != null)
		{
			activity.tutorialLayout.setVisibility(View.GONE);
		}
		activity.communityDetailButtons.clear();
		if (activity.communityResult != null)
		{
			// The hit text has the form: total, a slash, then page current of pageCount.
			activity.resultsHits.setText(" " + activity.communityResult.getTotalPages() + " / "
					+ activity.getResources().getString(R.string.page) + " " + activity.currentPage + " "
					+ activity.getResources().getString(R.string.of) + " " + activity.pageCount);
			activity.projectsList.setAdapter(new CommunityProjectAdapter(activity, activity, activity.communityResult.getItems()));
		}
	}

	public void onCommunityPrevPage(View view) {
		// Paging stays within 1 to pageCount; a press at either end does nothing.
		if (currentPage > 1)
		{
			this.loadCommunityPage(searchQuery, currentPage - 1);
		}
	}

	public void onCommunityNextPage(View view) {
		if (currentPage < pageCount)
		{
			this.loadCommunityPage(searchQuery, currentPage + 1);
		}
	}
	
	private void loadCommunityPage(String query, int pageNo) {
    	// The dialog can be cancelled with back but not by touching outside it, and the cancel
    	// listener handles that case. A null query is sent as an empty one.
    	progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
    	progressDialog.setCancelable(true);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setOnCancelListener(new CancelCheckedListener(this));

    	if (query == null) query = "";
    	new ProjectLoadThread(this, query, pageNo).start();
	}

	static void searchCommunity(ProjectChooserActivity activity, String query, int pageNo) {
		// Requests one page of projects sorted by rating, with pageSize items. A null reply or
		// index 12 sets lastResultCode to -1.
		activity.communityResult = ApiClient.getInstance().search("project", query, "rating desc", null, activity.pageSize, pageNo);
		if (activity.communityResult != null && activity.communityResult.getIndex() != 12)
		{
			activity.lastResultCode = activity.communityResult.getIndex();
			if (activity.lastResultCode != 99 && activity.communityResult.getItems() != null)
			{
				// getTotalPages is divided by pageSize and rounded up, so 95 and 40 give 3 pages.
				// With index 99 or no items, the paging fields stay unchanged.
				activity.pageCount = (int) Math.ceil((double) activity.communityResult.getTotalPages() / activity.pageSize);
				activity.currentPage = pageNo;
				// hide projects that are already stored locally
				ListIterator it = activity.communityResult.getItems().listIterator();
				while (it.hasNext())
				{
					// Items whose cacheKey matches a stored project are removed, so a page can
					// show fewer than pageSize entries.
					String uniqueId = ((MixModel) ((Map) it.next()).get("this")).cacheKey;
					if (activity.appStatus.queryFirst(Project.class, uniqueId) != null)
					{
						it.remove();
					}
				}
			}
		}
		else
		{
			activity.lastResultCode = -1;
		}
	}

	public void onLogin(View view) {
		// Acts only when there is no user token and isAutoSave is set, and applies the same
		// network checks as community mode.
		if (AppSession.getInstance().userToken == null && AppSession.getInstance().isAutoSave)
        {
          if (!AppSession.getInstance().isWifiConnected(this) && !AppSession.getInstance().isNetworkConnected(this))
          {
          	this.showTurnNetworkOnInfo();
          	return;
          }
          if (!AppSession.getInstance().isWifiConnected(this) && AppSession.getInstance().isTablet) {
	          this.showWifiOnlyInfo();
          	return;
          }
        	Intent intent = new Intent(this, CommunityActivity.class);
      		// The returnFromCommunity flag is recorded the first time a user without a name opens
      		// the screen; the "return" extra is true in both branches.
      		boolean returned = getSharedPreferences("uFXloops", MODE_PRIVATE).getBoolean("returnFromCommunity", false);
        	if (!AppSession.getInstance().hasUserName() && !returned)
        	{
        	  intent.putExtra("return", true);
          	  getSharedPreferences("uFXloops", MODE_PRIVATE).edit().putBoolean("returnFromCommunity", true).commit();
        	}
        	else
        	{
        	  intent.putExtra("return", true);
        	}
        	// The result comes back in onActivityResult as request 1000.
        	startActivityForResult(intent, 1000);
        }
	}

	public void onSearch(View view) {
		// Hides the keyboard and the quick search buttons and moves focus off the field. It then
		// loads community page 1 or refilters the local list.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
				0);
    	quickSearchLayout.setVisibility(View.GONE);
		searchQuery = searchField.getText().toString();
		dummyFocusView.requestFocus();
		if (listMode == 2) {
			this.loadCommunityPage(searchQuery, 1);
		} else {
			this.refreshProjectList();
		}
	}

	static void purchaseProject(ProjectChooserActivity activity, int projectId) {
		// A null reply sets -1. On index 0 the coin balance is taken from getPageSize and
		// purchaseCode from getPageCount.
		Paging response = ApiClient.getInstance().buyProduct(ItemTypes.projectType, projectId);
		if (response == null)
		{
			activity.lastResultCode = -1;
		}
		else
		{
			activity.lastResultCode = response.getIndex();
			if (activity.lastResultCode != 99 && response != null && response.getIndex() == 0)
			{
				AppSession.getInstance().loadCount = response.getPageSize();
				activity.purchaseCode = response.getPageCount();
			}
		}
	}

	static void rateProject(int projectId, float rating, String comment) {
		// Sends the rating; the reply is not read.
		ApiClient.getInstance().rateProduct(ItemTypes.projectType, projectId, rating, comment);
	}

	static void updatePageButtons(ProjectChooserActivity activity) {
		// Prev is disabled on page 1, and next is disabled from the last page on, so with one page
		// both are disabled.
		if (activity.currentPage == 1)
		{
			activity.prevButton.setEnabled(false);
			activity.prevButton.setBackgroundResource(R.drawable.btn_orange_disabled);
		}
		else
		{
			activity.prevButton.setEnabled(true);
			activity.prevButton.setBackgroundResource(R.drawable.btn_orange);
		}
		if (activity.currentPage >= activity.pageCount)
		{
			activity.nextButton.setEnabled(false);
			activity.nextButton.setBackgroundResource(R.drawable.btn_orange_disabled);
		}
		else
		{
			activity.nextButton.setEnabled(true);
			activity.nextButton.setBackgroundResource(R.drawable.btn_orange);
		}
	}

	public void onOpenHelp(View view) {
		helpLayout.setVisibility(View.VISIBLE);
		this.refreshHelpPage();
	}

	public void onCloseHelp(View view) {
		helpLayout.setVisibility(View.GONE);
	}

	public void onHelpPrevPage(View view) {
		helpPage--;
		// Going back from page 1 wraps to the last page, which is 4 here.
		if (helpPage <= 0)
			helpPage = helpTexts.length;
		this.refreshHelpPage();
	}

	public void onHelpNextPage(View view) {
		helpPage++;
		// Going past the last page wraps to 1.
		if (helpPage > helpTexts.length)
			helpPage = 1;
		this.refreshHelpPage();
	}
	
	private void refreshHelpPage()
	{
		// helpPage is 1-based, so the array index is helpPage - 1.
		helpText.setText(helpTexts[helpPage - 1]);
		helpPager.setText(getResources().getString(R.string.page) + " " + helpPage + " " + getResources().getString(R.string.of) + " " + helpTexts.length);
	
	}

	public void clearSearch(View view)
	{
		// An empty search shows every local project, or community page 1 when in community mode.
		searchField.setText("");
		onSearch(view);
	}
	
	public void onQuickSearchClicked(View view)
	{
		// The button's text becomes the query, and the search runs as if typed.
		Button button = (Button) view;
		searchField.setText(button.getText());
		onSearch(view);
	}

	static void updateCommunityButtons(ProjectChooserActivity activity) {
		// Each detail button has three states, checked in order: sample cache gives a disabled
		// loading button, recording cache gives an open button, and otherwise it offers download.
		for (Button button : (Set<Button>) activity.communityDetailButtons.keySet())
		{
			ModelBase entry = (ModelBase) activity.communityDetailButtons.get(button);
			if (entry != null)
			{
				if (entry.isInSampleCache())
				{
					button.setEnabled(false);
					button.setBackgroundResource(R.drawable.btn_green_disabled);
					button.setText(activity.getResources().getString(R.string.loading));
					continue;
				}
				if (entry.isInRecordingCache())
				{
					button.setEnabled(true);
					button.setText(activity.getResources().getString(R.string.open));
					button.setBackgroundResource(R.drawable.btn_green);
					continue;
				}
				button.setEnabled(true);
				button.setText(activity.getResources().getString(R.string.download));
				button.setBackgroundResource(R.drawable.btn_green);
			}
		}
		for (Button button : (Set<Button>) activity.communityInstrumentButtons.keySet())
		{
			MixModel mix = (MixModel) activity.communityInstrumentButtons.get(button);
			if (mix != null)
			{
				// Instrument buttons are enabled only when the entry is in neither cache and its
				// width is above 0. Otherwise the button is disabled, with the disabled background
				// and text colour.
				if (!mix.isInSampleCache() && !mix.isInRecordingCache() && mix.width > 0)
				{
					button.setEnabled(true);
					button.setBackgroundResource(R.drawable.btn_blue);
					button.setTextColor(Color.parseColor("#F2F2F2"));
					continue;
				}
				button.setEnabled(false);
				button.setBackgroundResource(R.drawable.btn_blue_disabled);
				button.setTextColor(-12303292);
			}
		}
	}

	private void exportMidi()
	{
		// A null project returns after the maps are cleared, so no stale channels or patterns
		// remain.
		Project project = AppSession.getInstance().project;
		midiChannels.clear();
		patternsByPart.clear();
		if (project == null) return;
    	progressDialog = ProgressDialog.show(this, getResources().getString(R.string.midiexport), getResources().getString(R.string.loading_please_wait), true);
		de.norrelia.ufxloops.core.SampleUtils.loadProject(project, appStatus);
		// prepare channel mapping...
 		int i = 0;
    	for (Part part : (List<Part>) project.getPartsAsList())
    	{
    		for (Rack rack : (List<Rack>) part.getRacksAsList())
    		{
    			for (Slot slot : (List<Slot>) rack.getSlotsAsList())
    			{
    				for (SampleInSlot sampleInSlot : (List<SampleInSlot>) slot.getSamplesInSlot())
    				{
    					// Only samples that have both a pattern and a multisample, with a pattern
    					// type other than 3, take part.
    					if (sampleInSlot.getPattern() != null && sampleInSlot.getMultiSample() != null && sampleInSlot.getPattern().getType() != 3)
    					{
    						// A multisample gets a channel the first time it is seen. Patterns
    						// whose type is not 2 share channel 9; type 2 takes the next counter
    						// value.
    						if (midiChannels.get(sampleInSlot.getMultiSample()) == null)
    						{
    							// Once the counter passes 15, a multisample without a channel is
    							// skipped, and its pattern is not marked either.
    							if (i > 15)
    							{
    								// no free MIDI channel left, the instrument is skipped
    								continue;
    							}
    							if (sampleInSlot.getPattern().getType() != 2) 
    							{
    								// put drums always on one channel (channel 10) 
    								midiChannels.put(sampleInSlot.getMultiSample(), Integer.valueOf(9));
    							}
    							else
    							{
    								midiChannels.put(sampleInSlot.getMultiSample(), Integer.valueOf(i));
    								// The counter skips 9 because that channel is reserved. Type 2
    								// instruments get 0 to 8 and then 10 to 15, fifteen in all.
    								i++;	
    								if (i == 9) i++;
    							}
    						}
    						// mark patterns for export
    						List patterns = (List) patternsByPart.get(part);
    						if (patterns == null)
    						{
    							patterns = new ArrayList();
    							patternsByPart.put(part, patterns);
    						}
    						patterns.add(sampleInSlot.getPattern());
    					}
    				}
    			}
    		}
    	}
    	// The progress dialog is dismissed before any message. With no patterns, the user is told
    	// and nothing is written.
    	if (!this.isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();
    	if (patternsByPart.size() == 0)
    	{
			showMessageDialog(getResources().getString(R.string.midiexport), getResources().getString(R.string.midi_no_pattern_data));
			return;
    	}
    	// Files are written through the confirm listener, which gets the project; cancel goes to
    	// ClearProjectListener.
    	if (!this.isFinishing()) new ConfirmDialogBuilder(this,
				popupTheme).setTitle(getResources().getString(R.string.midiexport))
				.setMessage(getResources().getString(R.string.midiexport_message))
				.setPositiveButton(getResources().getString(R.string.ok),
				new MidiExportDialogListener(this, project)).setNegativeButton(
				getResources().getString(R.string.cancel),
				new ClearProjectListener(this)).show();
	}

	/**
	 * Writes one .mid file per part that has patterns, into a folder named after the project, and
	 * replaces any old file with the same name.
	 */
	static void writeMidiFiles(ProjectChooserActivity activity, Project project) {
		for (Part part : (Set<Part>) activity.patternsByPart.keySet())
		{
			List patterns = (List) activity.patternsByPart.get(part);
			if (patterns != null && patterns.size() != 0)
			{
				File dir = new File(de.norrelia.ufxloops.core.SampleUtils.getExportDir().getPath() + "/uFXloops/midi/export/" + project.getName());
				// If the folder cannot be created, a toast is posted to the UI thread and the part
				// is skipped. runOnUiThread keeps this working when the method runs off the main
				// thread.
				if (!dir.exists() && !dir.mkdirs())
				{
					activity.runOnUiThread(() -> Toast.makeText(activity, "Problems writing file", Toast.LENGTH_LONG).show());
					continue;
				}
				File midiFile = new File(dir, part.getName() + ".mid");
				if (midiFile.exists())
				{
					midiFile.delete();
				}
				// The first list element gets the fixed values 4, 4, 24 and 8 and the part's bpm.
				// After it come one element for each pattern whose multisample has a channel.
				ArrayList tracks = new ArrayList();
				com.b.a.b_2 tempoTrack = new com.b.a.b_2();
				com.b.a.a.a.s timeSignature = new com.b.a.a.a.s();
				timeSignature.a(4, 4, 24, 8);
				com.b.a.a.a.p tempo = new com.b.a.a.a.p();
				tempo.a((float) part.getBpm());
				tempoTrack.a(timeSignature);
				tempoTrack.a(tempo);
				tracks.add(tempoTrack);
				try
				{
					for (Pattern pattern : (List<Pattern>) patterns)
					{
						SampleInSlot sampleInSlot = pattern.getSampleInSlot();
						if (sampleInSlot != null)
						{
							MultiSample multiSample = sampleInSlot.getMultiSample();
							if (multiSample != null)
							{
								Integer channel = (Integer) activity.midiChannels.get(multiSample);
								if (channel != null)
								{
									com.b.a.b_2 track = new com.b.a.b_2();
									// Each element begins with an object carrying the instrument
									// name. For multisample types other than 2, another is added
									// with 0 for type 1 and 127 otherwise.
									track.a(new com.b.a.a.a.t(0L, 0L, multiSample.getName()));
									if (multiSample.getType() != 2)
									{
										if (multiSample.getType() == 1)
										{
											track.a(new com.b.a.a.i(0));
										}
										else
										{
											track.a(new com.b.a.a.i(127));
										}
									}
									// Only type 2 patterns are transposed, by octaves times 12
									// plus semitones. One octave and 2 semitones give 14, so key
									// 60 becomes 74.
									int transpose = pattern.getType() == 2
											? sampleInSlot.getTransposeOctaves() * 12 + sampleInSlot.getPitchSemiTones()
											: 0;
									for (PatternNote note : (List<PatternNote>) pattern.getPatternNotes())
									{
										// 1920 ticks per bar (480 per quarter note)
										long start = (long) (note.getStartBar() * 1920.0F);
										// A note starting at bar 1.5 starts at tick 2880, and a
										// length of 0.25 bars is 480 ticks; fractions of a tick
										// are cut off.
										long length = (long) (note.getNoteLengthBars() * 1920.0F);
										int key = note.getNoteKey() + transpose;
										// A volume of 0.8 gives velocity 101 after truncation, and
										// values above 127 are capped.
										int velocity = (int) (note.getVolume() * 127.0F);
										if (velocity > 127)
										{
											velocity = 127;
										}
										// accented drum notes use alternative drum keys
										if (pattern.getType() != 2 && note.isAccented())
										{
											// The accent remap applies only to patterns whose type
											// is not 2, and keys not listed are kept.
											if (key == 38)
											{
												key = 40;
											}
											else if (key == 47)
											{
												key = 48;
											}
											else if (key == 51)
											{
												key = 59;
											}
											else if (key == 41)
											{
												key = 45;
											}
										}
										// Keys outside 1 to 127 after transposing or remapping are
										// dropped, not written.
										if (key > 0 && key < 128)
										{
											track.a(channel.intValue(), key, velocity, start, length);
										}
									}
									tracks.add(track);
								}
							}
						}
					}
					// 480 matches the 480 ticks per quarter note used for the note positions. Any
					// exception while building or writing is reported with a toast on the UI
					// thread.
					new com.b.a.a_2(480, tracks).a(midiFile);
				}
				catch (Exception e)
				{
					activity.runOnUiThread(() -> Toast.makeText(activity, "Problems writing file", Toast.LENGTH_LONG).show());
				}
			}
		}
	}

	/**
	 * These placement and balance callbacks are required by the listener interfaces but do nothing
	 * here.
	 */
	@Override
	public void onContentDismiss(TJPlacement arg0) {
	}

	@Override
	public void onContentReady(TJPlacement arg0) {
	}

	@Override
	public void onContentShow(TJPlacement arg0) {
	}

	@Override
	public void onGetCurrencyBalanceResponse(String arg0, int arg1) {
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String arg0) {
	}

	@Override
	public void onPurchaseRequest(TJPlacement arg0, TJActionRequest arg1,
			String arg2) {
	}

	@Override
	public void onRequestFailure(TJPlacement arg0, TJError arg1) {
	}

	@Override
	public void onRequestSuccess(TJPlacement arg0) {
	}

	@Override
	public void onRewardRequest(TJPlacement arg0, TJActionRequest arg1,
			String arg2, int arg3) {
	}

	@Override
	public void onEarnedCurrency(String arg0, int arg1) {
		// Only positive amounts start CoinUpdateThread with the amount.
		if (arg1 > 0)
		{
        	String message = "User earned " + arg0 + " " + arg1;
        	new CoinUpdateThread(this, arg1).start();
		}
	}

	static void addEarnedCoins(ProjectChooserActivity activity, int amount) {
		// Claims the reward on the server. Only on index 0 is the local balance raised by the
		// amount and the bonus fields taken from the reply; 25 earned with 100 on hand makes
		// loadCount 125. A null reply sets -1.
		SyncState response = ApiClient.getInstance().claimReward(amount);
		if (response != null)
		{
			activity.lastResultCode = response.getIndex();
			if (activity.lastResultCode == 0)
			{
				AppSession.getInstance().loadCount = AppSession.getInstance().loadCount + amount;
				AppSession.getInstance().adAttempts = response.getRetryCount();
				activity.coinsEarned = amount;
				activity.bonusTime = response.getLastSyncTime();
				activity.bonusAvailable = response.isDirty();
				activity.extraBonusAvailable = response.isSynced();
			}
		}
		else
		{
			activity.lastResultCode = -1;
		}
	}
}
