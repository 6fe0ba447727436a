/*
 * Runs the community screen, which has a Home tab of account panels and a Forum tab of message
 * sections, plus a Tapjoy offerwall for earning coins. Button handlers check the input, show a
 * ProgressDialog and start a worker thread. Static helpers take the activity, call ApiClient, copy
 * the reply into AppSession, UserStatusHelper and shared preferences, and report the outcome in
 * requestType and resultCode. showPanel is the one place that switches account panels: it hides
 * all seven before showing one. Forum handlers find posts by index in currentMessages through
 * view-keyed maps.
 */
package de.norrelia.ufxloops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.ForumMessage;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.ResponseMapper;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.model.ForumThreads;
import de.norrelia.ufxloops.model.PlaceholderModel;
import de.norrelia.ufxloops.model.SampleInfo;
import de.norrelia.ufxloops.model.SyncState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * Most fields are package-visible so the static helpers below, which receive the activity as a
 * parameter, can read and write them directly. The class also serves as its own tab-change
 * listener and as the listener for Tapjoy placements, earned currency and balance responses.
 */
public class CommunityActivity extends BaseActivity implements TabHost.OnTabChangeListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener, TJPlacementListener {
    /**
     * Set by the request helpers to mark which call ran last: 4 for registration, 7 for password
     * reset, 9 for a named login and 10 for a login without a user name.
     */
    int requestType;
    /**
     * Holds the server's index from the last response, or -1 when no response could be mapped or
     * postForumMessage refused locally. The cache paths in loadForumMessages set it to 0.
     */
    int resultCode;
	TextView loginInfo;
	/**
	 * Copied from the login response's last-modified value on a successful login. When it is
	 * nonzero, updateAccountPanels shows the new-version prompt instead of the register/login
	 * choice.
	 */
	long validUntil;
	String displayName;
	String projectName;
	int sampleSize;
	TextView systemMessage;
    TextView promoMessage;
    TextView registerLoginPromo;
    TextView specialOffersInfo;
    TextView doubleCoinsInfo;
    TextView additionalCoinsPremiumInfo;
    TextView specialOffersAvailable;
    TextView specialOffersAvailableThree;
    private TabHost tabHost;
    private Button newsButton;
    private Button helpButton;
    private Button discussionButton;
    private Button tipsButton;
    private Button postOpenButton;
    private TextView sectionDescription;
    ProgressDialog loadingDialog;
    private EditText userEdit;
    private EditText passwordEdit;
    private EditText passwordConfirmEdit;
    private EditText emailEdit;
    private EditText recommendEdit;
    private EditText userLoginEdit;
    private EditText passwordLoginEdit;
    private TextView userLoginLabel;
    private TextView passwordLoginLabel;
    private TextView registerLoginTitle;
    private EditText pwForgottenUserEdit;
    private EditText pwForgottenUserLoginEdit;
    private EditText pwForgottenEmailEdit;
    private TextView communityMessages;
    private TextView registrationErrors;
    TextView youArePremiumInfo;
    TextView limitedPremiumInfo;
    Button cancelLoginButton;
    private Button forgotPasswordButton;
    private LinearLayout communityScroll;
    private TextView tapJoyText;
    private TextView tapJoyTextSecond;
    private TextView tapJoyTextThird;
    private CheckBox agbAcceptCheckBox;
    /**
     * 0 means the Forum tab has not yet been opened, which onTabChanged uses to load news on the
     * first visit. Values 1 to 4 select news, help, discussion or tips, and are sent as the
     * section parameter.
     */
    int currentSection = 0;
    /**
     * bonusAvailable, bonusClaimed and premiumEnd are filled from the SyncState returned by
     * claimBonusCoins. onResume also reloads premiumEnd from the stored status.
     */
    boolean bonusAvailable;
    boolean bonusClaimed;
    long premiumEnd;
    /**
     * Set when the offerwall is opened. The next onResume consumes it once and delays the refresh
     * by 2500 ms instead of refreshing at once.
     */
    private boolean pendingCoinsCheck;
    /**
     * Comes from the "return" intent extra. When true, a user who is already logged in closes the
     * activity instead of seeing the profile. The version dialogs clear it so the activity stays
     * open behind them.
     */
    boolean returnExtra;
    int bonusCoins = 0;
    /**
     * Each of the three maps takes a clicked row view to the index of its post in currentMessages.
     * onReplyClicked, onDeleteClicked and onDetailClicked unbox that index directly.
     */
    Map replyTargets = new HashMap();
    Map deleteTargets = new HashMap();
    Map detailTargets = new HashMap();
    /**
     * Holds either a section list or a detail thread, whichever loaded last. The index-based click
     * handlers always refer to this object, so after a detail load their indexes point into the
     * detail posts.
     */
    de.norrelia.ufxloops.model.ForumThreads currentMessages;
    ListView forumMessagesList;
    private LinearLayout postMessageLayout;
    private LinearLayout postOpenLayout;
    private EditText postMessageEdit;
    private EditText postTitleEdit;
    /**
     * replyPending and replyToKey together turn the next post into a reply. Every path that closes
     * the post form resets them to false and 0.
     */
    private boolean replyPending;
    private int replyToKey;
    /**
     * Set when a detail thread is requested. While it is true, Back reloads the selected section
     * instead of leaving the screen.
     */
    boolean detailOpen;
    /**
     * One cache per forum section, each with a timestamp in the matching field below.
     * loadForumMessages reuses an entry for 60000 ms.
     */
    de.norrelia.ufxloops.model.ForumThreads newsCache;
    de.norrelia.ufxloops.model.ForumThreads helpCache;
    de.norrelia.ufxloops.model.ForumThreads discussionCache;
    de.norrelia.ufxloops.model.ForumThreads tipsCache;
    long newsCacheTime;
    long helpCacheTime;
    long discussionCacheTime;
    long tipsCacheTime;
    /**
     * First Google account name that matches the mail pattern. Once it is set, later register and
     * retry calls skip the account lookup.
     */
    private String googleEmail;
	View earningsLayout;
	View earningsLayoutTwo;
	View earningsLayoutThree;    
    private InputMethodManager inputMethodManager;
    private View registrationLayout;
    View unavailableLayout;
    View registerLoginLayout;
    View loginLayout;
    private View pwForgottenLayout;
    View myProfileLayout;
    View registrationFinishedLayout;
	
	/**
	 * The same runnable is posted immediately or after a delay from onResume, depending on
	 * pendingCoinsCheck.
	 */
	private Runnable refreshRunnable = new CommunityDismissRunnable(this);
	Handler uiHandler = new CommunityMessageHandler(this);

    /**
     * Uses 9, the same value performLogin sets when a user name is given.
     */
    static void markLoginRequest(CommunityActivity activity) {
        activity.requestType = 9;
    }

    /**
     * These one-line static helpers each reset a single field to zero or false on the activity
     * passed in, so code holding only a reference can clear state between requests.
     */
    static void resetResultCode(CommunityActivity activity) {
        activity.resultCode = 0;
    }

    static void resetSampleSize(CommunityActivity activity) {
        activity.sampleSize = 0;
    }

    static void resetBonusCoins(CommunityActivity activity) {
        activity.bonusCoins = 0;
    }

    static void clearBonusAvailable(CommunityActivity activity) {
        activity.bonusAvailable = false;
    }

    static void clearBonusClaimed(CommunityActivity activity) {
        activity.bonusClaimed = false;
    }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so showPanel can close the soft keyboard whenever the visible panel changes.
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The earned-currency callback is registered only if Tapjoy is already connected when the
        // screen is created. A later connection does not register it.
        if (Tapjoy.isConnected()) {        	
        	Tapjoy.setEarnedCurrencyListener(this);
    	}
        // requestWindowFeature must come before setContentView and setFeatureInt after it. Moving
        // these calls would break the custom title bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_community);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // The tags "Home" and "Forum" are what onTabChanged receives. Tab 0 is Home and tab 1 is
        // Forum, which onBackPressed relies on.
        TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("Home");
        firstTabSpec.setIndicator(isPackageInstalled(tabHost.getContext(), getResources().getString(R.string.hometabheader)));
        firstTabSpec.setContent(R.id.home_tab);
        tabHost.addTab(firstTabSpec);
        TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("Forum");
        secondTabSpec.setIndicator(isPackageInstalled(tabHost.getContext(), getResources().getString(R.string.forumtabheader)));
        secondTabSpec.setContent(R.id.forum_tab);
        tabHost.addTab(secondTabSpec);
        tabHost.setCurrentTab(0);
        // The listener is attached after tab 0 is selected, so the initial selection does not
        // trigger a forum load.
        tabHost.setOnTabChangedListener(this);
        newsButton = (Button) findViewById(R.id.buttonNews);
        helpButton = (Button) findViewById(R.id.buttonHelp);
        discussionButton = (Button) findViewById(R.id.buttonDiscussion);
        tipsButton = (Button) findViewById(R.id.buttonTips);
        sectionDescription = (TextView) findViewById(R.id.sectionDesc);
        forumMessagesList = (ListView) findViewById(R.id.forum_messages_list);
        postMessageLayout = (LinearLayout) findViewById(R.id.layout_postMessage);
        postOpenLayout = (LinearLayout) findViewById(R.id.layout_postOpen);
        postOpenButton = (Button) findViewById(R.id.buttonPostOpen);
        postMessageEdit = (EditText) findViewById(R.id.postmessage_edit);
        postTitleEdit = (EditText) findViewById(R.id.posttitle_edit);
		earningsLayout = findViewById(R.id.earningsLayout);
		earningsLayoutTwo = findViewById(R.id.earningsLayout2);
		earningsLayoutThree = findViewById(R.id.earningsLayout3);
		tapJoyText = (TextView) findViewById(R.id.tapJoyText);
		tapJoyTextSecond = (TextView) findViewById(R.id.tapJoyText2);
		tapJoyTextThird = (TextView) findViewById(R.id.tapJoyText3);
		agbAcceptCheckBox = (CheckBox) findViewById(R.id.agb_accept_checkbox);
		// The label is parsed as HTML and given a link movement method so that links inside it can
		// be tapped.
		agbAcceptCheckBox.setText(Html.fromHtml(getResources().getString(R.string.agb_accept_label)));
		agbAcceptCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
		TextView registrationText = (TextView) findViewById(R.id.registrationText);
		youArePremiumInfo = (TextView) findViewById(R.id.youArePremiumInfo);
		limitedPremiumInfo = (TextView) findViewById(R.id.limitedPremiumInfo);
		registrationText.setText(Html.fromHtml(getResources().getString(R.string.registrationText)));
		registrationText.setMovementMethod(LinkMovementMethod.getInstance());
		registrationLayout = findViewById(R.id.registration_layout);
		unavailableLayout = findViewById(R.id.unavailable_layout);
		registerLoginLayout = findViewById(R.id.registerlogin_layout);
		loginLayout = findViewById(R.id.login_layout);
		pwForgottenLayout = findViewById(R.id.pwforgotten_layout);
		myProfileLayout = findViewById(R.id.myprofile_layout); 
		registrationFinishedLayout = findViewById(R.id.registrationFinished_layout);
		loginInfo = (TextView) findViewById(R.id.login_info);
		userLoginEdit = (EditText) findViewById(R.id.userlogin_edit);
		pwForgottenUserLoginEdit = (EditText) findViewById(R.id.pwforgottenuser_edit);
		// With a stored email, the user fields of the login and password-reset forms are filled
		// with it and locked.
		if (AppSession.getInstance().userEmail != null) {
			userLoginEdit.setEnabled(false);
			userLoginEdit.setText(AppSession.getInstance().userEmail);
			pwForgottenUserLoginEdit.setEnabled(false);
			pwForgottenUserLoginEdit.setText(AppSession.getInstance().userEmail);
		}
		passwordLoginEdit = (EditText) findViewById(R.id.passwordlogin_edit);
		userLoginLabel = (TextView) findViewById(R.id.userlogin_label);
		passwordLoginLabel = (TextView) findViewById(R.id.passwordlogin_label);
		cancelLoginButton = (Button) findViewById(R.id.buttonCancelLogin);
		// Hidden until updateAccountPanels finds a session with no stored email.
		cancelLoginButton.setVisibility(View.GONE);
		forgotPasswordButton = (Button) findViewById(R.id.buttonForgotPassword);
		communityMessages = (TextView) findViewById(R.id.communityMessages);
		communityMessages.setTextColor(Color.RED);
		registrationErrors = (TextView) findViewById(R.id.registrationErrors);
		registrationErrors.setTextColor(Color.RED);
		userEdit = (EditText) findViewById(R.id.user_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		passwordConfirmEdit = (EditText) findViewById(R.id.password_confirm);
		emailEdit = (EditText) findViewById(R.id.email_edit);
		recommendEdit = (EditText) findViewById(R.id.recommend_edit);
		pwForgottenUserEdit = (EditText) findViewById(R.id.pwforgottenuser_edit);
		pwForgottenEmailEdit = (EditText) findViewById(R.id.pwforgottenemail_edit);
        communityScroll = (LinearLayout) findViewById(R.id.communityScroll);
        promoMessage = (TextView) findViewById(R.id.promomessage);
        systemMessage = (TextView) findViewById(R.id.systemmessage);
        returnExtra = getIntent().getBooleanExtra("return",false);
        registerLoginTitle = (TextView) findViewById(R.id.registerLoginTitle);
        if (registerLoginTitle != null) {
	        // Only a session token longer than four characters replaces the title text. A null or
	        // short token leaves the layout's own text.
	        if (AppSession.getInstance().sessionToken != null && AppSession.getInstance().sessionToken.length() > 4) {
	        	registerLoginTitle.setText(AppSession.getInstance().sessionToken);
	        }
        }
        registerLoginPromo = (TextView) findViewById(R.id.registerLoginPromo);
        specialOffersInfo = (TextView) findViewById(R.id.specialOffersInfo);
        doubleCoinsInfo = (TextView) findViewById(R.id.doubleCoinsInfo);
        additionalCoinsPremiumInfo = (TextView) findViewById(R.id.additionalCoinsPremiumInfo);
        specialOffersAvailable = (TextView) findViewById(R.id.specialOffersAvailable);
        specialOffersAvailableThree = (TextView) findViewById(R.id.specialOffersAvailable3);
		// Blocks the screen while AccountInfoThread runs with this activity.
		loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
        new AccountInfoThread(this).start();        
	}

    /**
     * Shows the login line only when a display name exists. For example, an inactive user with 120
     * coins sees "<name> (<inactive text>), 120 Coins". Premium users get the premium text style.
     */
    public void onStart() {
		super.onStart();
		if (AppSession.getInstance().getDisplayName() != null) {
			String userState = "";
			if (UserStatusHelper.isPremium(appStatus)) {
				loginInfo.setTextAppearance(this, R.style.premiumUserText);
			}
			if (!AppSession.getInstance().isDebugLog) {
				userState = " ("+ getResources().getString(R.string.inactive) + ")"; 
			}
			loginInfo.setText(AppSession.getInstance().getDisplayName() + userState + ", " + AppSession.getInstance().loadCount + " Coins");	
		}
	}

    /**
     * Picks the account panel from session state. With no region it shows the unavailable panel.
     * With a region but no token it follows the login path. With a token it shows the profile or
     * finishes.
     */
    static void updateAccountPanels(CommunityActivity activity) {
        if (AppSession.getInstance().userRegion == null) {
            activity.showPanel(activity.unavailableLayout);
            // Result 15 additionally stores "outDated" as true and offers a yes/no dialog. The
            // no-listener also leaves the screen, judging by its name's pairing with the back
            // listener.
            if (activity.resultCode == 15) {
                AppSession.getInstance();
                activity.getSharedPreferences("uFXloops", 0).edit().putBoolean("outDated", true).commit();
                new ConfirmDialogBuilder(activity, activity.popupTheme).setTitle(R.string.appVersionOutdated)
                        .setMessage(activity.getResources().getString(R.string.appVersionOutdatedMessage))
                        .setNegativeButton(activity.getResources().getString(R.string.no),
                        new DismissAndBackListener(activity))
                        .setPositiveButton(activity.getResources().getString(R.string.yes),
                        new OutdatedYesListener(activity)).show();
                activity.returnExtra = false;
            }
        } else if (AppSession.getInstance().userToken == null) {
            // A nonzero validUntil leads to the version prompt. Otherwise, with no stored email,
            // the register/login choice is shown and the cancel button is revealed. The following
            // showPanel call then hides every other panel and leaves only the login panel visible.
            if (activity.validUntil != 0L) {
                promptNewVersion(activity);
            } else if (AppSession.getInstance().userEmail == null) {
                activity.showPanel(activity.registerLoginLayout);
                activity.cancelLoginButton.setVisibility(View.VISIBLE);
            }
            activity.showPanel(activity.loginLayout);
        } else {
            AppSession.getInstance();
            // With a valid token the "outDated" flag is reset to false, undoing the flag set on
            // the unavailable path.
            activity.getSharedPreferences("uFXloops", 0).edit().putBoolean("outDated", false).commit();
            if (activity.returnExtra) {
                activity.finish();
            } else {
                if (UserStatusHelper.isPremium(activity.appStatus)) {
                    activity.youArePremiumInfo.setVisibility(View.VISIBLE);
                } else {
                    activity.youArePremiumInfo.setVisibility(View.GONE);
                }
                activity.showPanel(activity.myProfileLayout);
            }
        }
    }

    /**
     * Shown after a login when the server's versionValidUntil is set: the new-version prompt when
     * fewer than 30 days are left for this version.
     */
    static void promptNewVersion(CommunityActivity activity) {
        long now = new Date().getTime();
        // Integer division truncates toward zero. For example, 29.9 days left gives 29, and a date
        // already past gives zero or a negative count, both of which still open the prompt.
        int daysLeft = (int) ((activity.validUntil - now) / 86400000L);
        AppSession.getInstance();
        // The date is stored on every call, even when no prompt follows.
        activity.getSharedPreferences("uFXloops", 0).edit().putLong("validUntil", activity.validUntil).commit();
        if (daysLeft < 30) {
            String message = activity.getResources().getString(R.string.newAppVersionMessage)
                    .replace("$days", "" + daysLeft);
            new ConfirmDialogBuilder(activity, activity.popupTheme).setTitle(R.string.newAppVersion).setMessage(message)
                    .setNegativeButton(activity.getResources().getString(R.string.no),
                    new CommunityDismissListener(activity))
                    .setPositiveButton(activity.getResources().getString(R.string.yes),
                    new NewVersionYesListener(activity)).show();
            activity.returnExtra = false;
        }
    }

    static void performLogin(CommunityActivity activity, String user, String password, String authCode) {
        // With no user name the server is asked for credentials, and on success the user and
        // password are taken from the response's tags and license fields.
        if (user == null) {
            activity.requestType = 10;
        } else {
            activity.requestType = 9;
        }
        AppSession.getInstance();
        boolean exportDirExisted = activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("exportDirExisted", false);
        SampleInfo response = ApiClient.getInstance().requestLogin(user, password, authCode, exportDirExisted);
        // A null response becomes -1, so the checks below can compare against codes without a
        // separate null test.
        activity.resultCode = response != null ? response.getIndex() : -1;
        if (response != null && response.getIndex() == 0) {
            AppSession.getInstance().userRegion = response.getSourceUrl();
            activity.validUntil = response.getLastModified();
        } else if (response == null || response.getIndex() == 4) {
            AppSession.getInstance().userRegion = null;
        }
        if (activity.resultCode == 0) {
            // A resultCode of 0 is only possible with a non-null response, so the dereferences in
            // this branch are guarded by that check.
            AppSession.getInstance().setUserToken(response.getThumbnailUrl());
            if (user == null) {
                user = response.getTags();
                password = response.getLicense();
            }
            // generated accounts carry the "user0" prefix
            if (user.startsWith("user0")) {
                AppSession.getInstance().userId = user;
            } else {
                AppSession.getInstance().userEmail = user;
                AppSession.getInstance().userId = null;
            }
            // userAvatar receives the password argument as it was passed in. The register path
            // stores a salted hash here instead.
            AppSession.getInstance().userAvatar = password;
            AppSession.getInstance().loadCount = response.getDuration();
            AppSession.getInstance().adAttempts = response.getSizeKb();
            activity.sampleSize = response.getSize();
            AppSession.getInstance().isFirstRun = response.isFeatured();
            AppSession.getInstance().isProUnlocked = response.isExplicit();
            activity.displayName = response.getFilePath();
            activity.projectName = response.getDisplayName();
            AppSession.getInstance().displayName = activity.displayName;
            AppSession.getInstance().projectName = activity.projectName;
            AppSession.getInstance().volumeLevel = response.getNumPlays();
            AppSession.getInstance().screenOrientation = response.getNumReviews();
            AppSession.getInstance().isDebugLog = response.isLooped();
            // An inactive login by a named user sets the "inactiveReminder" preference.
            if (!response.isLooped() && AppSession.getInstance().hasUserName()) {
                AppSession.getInstance();
                activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("inactiveReminder", true).commit();
            }
            // Premium status is rewritten only when the server flag differs from the local one.
            // Gaining premium turns on "sampleRateHigh" and switches the playback rate to 44100
            // only if "sampleRateUserHigh" is set. Losing premium forces 22050.
            if (response.isPublished() && !UserStatusHelper.isPremium(activity.appStatus)) {
                UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
                AppSession.getInstance().isHighRes = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                preferences.edit().putBoolean("sampleRateHigh", true).commit();
                if (preferences.getBoolean("sampleRateUserHigh", false)) {
                    AppSession.getInstance().setPlaybackRate(44100);
                }
            } else if (!response.isPublished() && UserStatusHelper.isPremium(activity.appStatus)) {
                UserStatusHelper.setUserStatus(activity.appStatus, "premium", "false");
                AppSession.getInstance().isHighRes = false;
                AppSession.getInstance().setPlaybackRate(22050);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sampleRateHigh", false)
                        .commit();
            }
            // The premium end is stored as a string in the status store and read back as a long,
            // so premiumEnd always matches the stored value.
            UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", "" + response.getCreatedAt());
            activity.premiumEnd = UserStatusHelper.getPremiumEnd(activity.appStatus);
            // The sold flag turns interstitials off and fixes bpm at 180. Otherwise bpm is read
            // from the stored recTimeSeconds.
            if (response.isSold()) {
                UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
                AppSession.getInstance().bpm = 180L;
            } else {
                UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "false");
                AppSession.getInstance().bpm = UserStatusHelper.getRecTimeSeconds(activity.appStatus);
            }
            AppSession.getInstance().fxIndex = response.getBitDepth();
            AppSession.getInstance().fxCount = response.getLengthMs();
            AppSession.getInstance().isFxEnabled = response.isExclusive();
        } else if (activity.resultCode == 3) {
            UserStatusHelper.setUserStatus(activity.appStatus, "premium", "false");
            UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", "0");
            UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "false");
            AppSession.getInstance().bpm = 30L;
            UserStatusHelper.setUserStatus(activity.appStatus, "recTimeSeconds", "30");
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sampleRateHigh", false).commit();
            AppSession.getInstance().setPlaybackRate(22050);
        } else if (activity.resultCode != -1 && user != null && (!user.startsWith("user0") || authCode != null)) {
            AppSession.getInstance().userAvatar = UserStatusHelper.getPwHash(activity.appStatus);
        }
    }

    static void requestPasswordReset(CommunityActivity activity, String user, String email) {
        activity.requestType = 7;
        ApiClient client = ApiClient.getInstance();
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user));
        params.add(new BasicNameValuePair("email", email));
        // The parameters go to "passwordResetRequest" with the third postRequest argument false,
        // unlike the other posts in this class, which pass true. Only the response index is kept.
        SampleInfo response = (SampleInfo) ResponseMapper.mapResponse(client.postRequest("passwordResetRequest",
                params, false), SampleInfo.class);
        if (response != null) {
            activity.resultCode = response.getIndex();
        } else {
            activity.resultCode = -1;
        }
    }

    static void performRegistration(CommunityActivity activity, String user, String password, String email, String recommendedBy) {
        activity.requestType = 4;
        ApiClient client = ApiClient.getInstance();
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("recommUser", recommendedBy));
        // On code 0 the chosen user name is stored in userEmail, and the password's salted hash is
        // stored in userAvatar.
        PlaceholderModel response = (PlaceholderModel) ResponseMapper.mapResponse(client.postRequest("api/convertRegister",
                params, true), PlaceholderModel.class);
        if (response != null) {
            activity.resultCode = response.getIndex();
            if (activity.resultCode == 0) {
                AppSession.getInstance().userEmail = user;
                AppSession.getInstance().userAvatar = SampleUtils.saltedHash(password);
            }
        } else {
            activity.resultCode = -1;
        }
    }

    private void refreshForum() {
        // Each load overwrites loadingDialog, so the field only ever refers to the most recent
        // dialog.
        loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
        new LoadStateThread(this).start();
    }

    private void submitForumPost(int section, String title, String message, Integer parent) {
        loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
        new ActionThread(this, section, title, message, parent).start();
    }

    static void loadForumMessages(CommunityActivity activity, int page) {
        // The current section selects its cache. On a hit, currentMessages is set and resultCode
        // becomes 0 without any request. The page argument is not consulted on a hit, and section
        // 0 or any value above 4 always fetches.
        long now = System.currentTimeMillis();
        // a section's list is reused for one minute
        switch (activity.currentSection) {
            case 1:
                if (activity.newsCache != null && now - activity.newsCacheTime < 60000L) {
                    activity.currentMessages = activity.newsCache;
                    activity.resultCode = 0;
                    return;
                }
                break;
            case 2:
                if (activity.helpCache != null && now - activity.helpCacheTime < 60000L) {
                    activity.currentMessages = activity.helpCache;
                    activity.resultCode = 0;
                    return;
                }
                break;
            case 3:
                if (activity.discussionCache != null && now - activity.discussionCacheTime < 60000L) {
                    activity.currentMessages = activity.discussionCache;
                    activity.resultCode = 0;
                    return;
                }
                break;
            case 4:
                if (activity.tipsCache != null && now - activity.tipsCacheTime < 60000L) {
                    activity.currentMessages = activity.tipsCache;
                    activity.resultCode = 0;
                    return;
                }
                break;
            default:
                break;
        }
        ApiClient.getInstance();
        int section = activity.currentSection;
        StringBuilder builder = new StringBuilder();
        // Builds the GET query, for example "section=3&page=0" for the first page of discussion.
        builder.append("section=").append(section).append("&page=").append(page);
        activity.currentMessages = (ForumThreads) ResponseMapper.mapResponse(ApiClient.fetchJson("appapi/forumMessagesGet",
                builder.toString()), ForumThreads.class);
        // Any mapped response is cached, including one whose index is not 0, and it is stamped
        // with the time taken before the request.
        if (activity.currentMessages != null) {
            activity.resultCode = activity.currentMessages.getIndex();
            if (activity.currentSection == 1) {
                activity.newsCache = activity.currentMessages;
                activity.newsCacheTime = now;
            } else if (activity.currentSection == 2) {
                activity.helpCache = activity.currentMessages;
                activity.helpCacheTime = now;
            } else if (activity.currentSection == 3) {
                activity.discussionCache = activity.currentMessages;
                activity.discussionCacheTime = now;
            } else if (activity.currentSection == 4) {
                activity.tipsCache = activity.currentMessages;
                activity.tipsCacheTime = now;
            }
        } else {
            activity.resultCode = -1;
        }
    }

    /**
     * Detail threads are never cached. The result replaces currentMessages, so the list handlers
     * then index into the detail posts.
     */
    static void loadForumDetail(CommunityActivity activity, int key) {
        ApiClient.getInstance();
        StringBuilder builder = new StringBuilder();
        builder.append("primaryKey=").append(key);
        activity.currentMessages = (ForumThreads) ResponseMapper.mapResponse(ApiClient.fetchJson("appapi/forumDetailMessageGet",
                builder.toString()), ForumThreads.class);
        if (activity.currentMessages != null) {
            activity.resultCode = activity.currentMessages.getIndex();
        } else {
            activity.resultCode = -1;
        }
    }

    /**
     * On code 0 the local coin count rises by the claimed amount. For example, 120 coins plus a
     * claim of 50 gives 170. The remaining fields are copied from the SyncState.
     */
    static void claimBonusCoins(CommunityActivity activity, int coins) {
        SyncState response = ApiClient.getInstance().claimReward(coins);
        if (response != null) {
            activity.resultCode = response.getIndex();
            if (activity.resultCode == 0) {
                AppSession.getInstance().loadCount = AppSession.getInstance().loadCount + coins;
                AppSession.getInstance().adAttempts = response.getRetryCount();
                activity.bonusCoins = coins;
                activity.bonusClaimed = response.isSynced();
                activity.premiumEnd = response.getLastSyncTime();
                activity.bonusAvailable = response.isDirty();
            }
        } else {
            activity.resultCode = -1;
        }
    }

    static void postForumMessage(CommunityActivity activity, int section, String title, String message, Integer parent) {
        // Pro users skip both local limits. Without a user token, posting stops once the session's
        // forumPostCount exceeds 3. The persisted "forumPosts" counter is incremented and saved
        // before it is checked, so a refused attempt above 100 is still counted. The isDebugLog
        // flag lifts that second limit.
        if (!AppSession.getInstance().isProUnlocked) {
            if (AppSession.getInstance().userToken == null && AppSession.getInstance().forumPostCount > 3) {
                activity.resultCode = -1;
                return;
            }
            AppSession.getInstance().forumPostCount = AppSession.getInstance().forumPostCount + 1;
            AppSession.getInstance();
            int totalPosts = activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getInt("forumPosts", 0) + 1;
            AppSession.getInstance();
            activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putInt("forumPosts", totalPosts).commit();
            if (totalPosts > 100 && !AppSession.getInstance().isProUnlocked && !AppSession.getInstance().isDebugLog) {
                activity.resultCode = -1;
                return;
            }
        }
        ApiClient client = ApiClient.getInstance();
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("section", "" + section));
        // The parent is sent only for replies. The title and message are concatenated with "", so
        // a null value would be sent as the text "null".
        if (parent != null) {
            params.add(new BasicNameValuePair("parent", "" + parent));
        }
        params.add(new BasicNameValuePair("title", "" + title));
        params.add(new BasicNameValuePair("message", "" + message));
        PlaceholderModel response = (PlaceholderModel) ResponseMapper.mapResponse(client.postRequest("appapi/forumMessagePost",
                params, true), PlaceholderModel.class);
        if (response != null) {
            activity.resultCode = response.getIndex();
            return;
        }
        activity.resultCode = -1;
    }

    static void deleteForumMessage(CommunityActivity activity, int key) {
        ApiClient client = ApiClient.getInstance();
        List params = new ArrayList<>();
        // The key passed in is the post's parentId, which onDeleteClicked read from the list
        // entry.
        params.add(new BasicNameValuePair("primaryKey", "" + key));
        PlaceholderModel response = (PlaceholderModel) ResponseMapper.mapResponse(client.postRequest("appapi/forumMessageDelete",
                params, true), PlaceholderModel.class);
        if (response != null) {
            activity.resultCode = response.getIndex();
        } else {
            activity.resultCode = -1;
        }
    }

    static void openPanel(CommunityActivity activity, View panel) {
        activity.showPanel(panel);
    }
    
    /**
     * Callers must pass one of the seven panel views. Any other view would be shown alongside the
     * now-hidden panels. The coin text is refreshed on every switch.
     */
    private void showPanel(View panel) {
    	clearErrors();
    	unavailableLayout.setVisibility(View.GONE);
    	registrationLayout.setVisibility(View.GONE);
    	registerLoginLayout.setVisibility(View.GONE);
    	loginLayout.setVisibility(View.GONE);
    	pwForgottenLayout.setVisibility(View.GONE);
    	myProfileLayout.setVisibility(View.GONE);    	
    	registrationFinishedLayout.setVisibility(View.GONE);
    	inputMethodManager.hideSoftInputFromWindow(userLoginEdit.getWindowToken(), 0);
    	panel.setVisibility(View.VISIBLE);
    	updateCoinDisplay();
		communityScroll.invalidate();
    }
    
    public void cancelRegister(View view) {
    	// A stored email returns to the register/login choice. Without one, the
    	// registration-finished panel is shown.
    	if (AppSession.getInstance().hasUserEmail()) {
    		showPanel(registerLoginLayout);
    	} else {
    		showPanel(registrationFinishedLayout);
    	}
    }

    public void cancelLogin(View view) {
    	// Does nothing once an email is stored, so a logged-in user cannot leave the login panel
    	// this way.
    	if (AppSession.getInstance().userEmail == null) {
    		showPanel(registerLoginLayout);
    	}
    }
    
    public void startLogin(View view) {
    	showPanel(loginLayout);
    }
    
    public void startRegister(View view) {
    	showPanel(registrationLayout);
    	if (googleEmail == null) {
    		try {
    		  	// Pre-fills the email field from the device's Google accounts. The field is filled
    		  	// only while it is empty, so the first match wins, while googleEmail ends up
    		  	// holding the last match. Any exception is swallowed, leaving the field as it was.
    		  	Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@gmail.com"); 
    	    	Account[] accounts =
    	    			AccountManager.get(this).getAccountsByType("com.google");
    	        for (Account account: accounts) {
    	            if (emailPattern.matcher(account.name).matches()) {    
                		googleEmail = account.name;
                		if ("".equals(emailEdit.getText().toString())) {
                			emailEdit.setText(googleEmail);
                		}
    	            }
    	        }
    		} catch (Exception e) {   		
    		}
    	}
    }

    public void login(View view) {
    	// The user name is trimmed but the password is not. The minimum lengths here are 4 and 5,
    	// one shorter than registration's password rule.
    	String username = userLoginEdit.getText().toString().trim();
    	String password = passwordLoginEdit.getText().toString();
    	boolean error = false; 
    	if (username.length() < 4) {
    		userLoginEdit.setError(getResources().getString(R.string.username_too_short));
    		error = true;
    	}
    	if (password.length() < 5) {
            passwordLoginEdit.setError(getResources().getString(R.string.password_too_short));	
            error = true;
    	}
    	if (!error) {
			// A second tap while the progress dialog is showing starts no extra thread.
			if (loadingDialog == null || !loadingDialog.isShowing()) {
				loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
		        new PasswordHashThread(this, username, password).start();
			}
		}
    }
    
    public void forgotPassword(View view) {
    	showPanel(pwForgottenLayout);
    }
	
    public void register(View view) {
		String username = userEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		String passwordConfirm = passwordConfirmEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String recommendedBy = recommendEdit.getText().toString();
		// Every check runs, so each invalid field shows its own error at once. For example, "9ab"
		// fails both the length and the must-start-with-a-letter rule. The email pattern accepts
		// only lowercase addresses.
		boolean error = false;
		if (username.length() < 4) {
    		userEdit.setError(getResources().getString(R.string.username_too_short));
    		error = true;
    	}
    	if (!username.matches("[a-zA-Z][a-zA-Z0-9\\*\\_]*")) {
    		userEdit.setError(getResources().getString(R.string.invalidChars));
    		error = true;
    	}
    	if (password.length() < 6) {
            passwordEdit.setError(getResources().getString(R.string.password_too_short));	
            error = true;
    	}
    	if (!password.equals(passwordConfirm)) {
    		passwordConfirmEdit.setError(getResources().getString(R.string.passwords_not_identical));
            error = true;
    	}
    	if (!email.matches("^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$")) {
    		emailEdit.setError(getResources().getString(R.string.invalidEmail));
            error = true;
    	}
    	// The terms error goes into registrationErrors rather than a field error, because the
    	// checkbox has no edit field to mark.
    	if (!agbAcceptCheckBox.isChecked()) {
            appendStatusMessage(getResources().getString(R.string.acceptTermsRequired), true);	
            error = true;
    	}
        if (!error) {
            loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
            new DetailsThread(this, username, password, email, recommendedBy).start();
        }
    }

    public void resetPassword(View view) {
		String username = pwForgottenUserEdit.getText().toString().trim();
		String email = pwForgottenEmailEdit.getText().toString();
		boolean error = false;
		// Uses the same user-name and email rules as registration before the reset request thread
		// is started.
		if (username.length() < 4) {
    		pwForgottenUserEdit.setError(getResources().getString(R.string.username_too_short));
    		error = true;
    	}
    	if (!username.matches("[a-zA-Z][a-zA-Z0-9\\*\\_]*")) {
    		pwForgottenUserEdit.setError(getResources().getString(R.string.invalidChars));
    		error = true;
    	}
    	if (!email.matches("^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$")) {
    		pwForgottenEmailEdit.setError(getResources().getString(R.string.invalidEmail));
            error = true;
    	}
        if (!error) {
            loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
            new CommunityUploadThread(this, username, email).start();
        }
    }

    public void cancelResetPassword(View view) {
    	showPanel(loginLayout);
    }
    
    public void closeRegistration(View view) {
    	showPanel(myProfileLayout);
    }
    
    final void clearErrors() {
    	communityMessages.setText("");
    	registrationErrors.setText("");
    }

    static void addStatusMessage(CommunityActivity activity, String message, boolean errorMessage) {
        activity.appendStatusMessage(message, errorMessage);
    }
    
	/**
	 * Each message is prefixed with a newline, so the text always begins with an empty line. Error
	 * text goes to registrationErrors and other text to communityMessages.
	 */
	private void appendStatusMessage(String message, boolean errorMessage) {
    	if (!errorMessage) {
    		communityMessages.setText(communityMessages.getText().toString() + "\n" + message);
    	} else {
    		registrationErrors.setText(registrationErrors.getText().toString() + "\n" + message);
    	}
    }

    static void startCommunitySync(CommunityActivity activity) {
        // Asks the service for both a download and an upload in one start.
        Intent intent = new Intent(activity, CommunityService.class);
        intent.putExtra("download", true);
        intent.putExtra("upload", true);
        activity.startService(intent);
    }
    
	public void onStartInApp(View v) {
		Intent toIab = new Intent(this, InAppBillingActivity.class);
		startActivity(toIab);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so a purchase made in another screen is reflected in the
		// status.
		premiumEnd = UserStatusHelper.getPremiumEnd(appStatus);
		if (Tapjoy.isConnected()) {
			// With no offerwall ready, the earnings sections stay hidden while a new "OfferWall"
			// placement is requested and stored in the session. onContentReady then triggers
			// ShowProgressRunnable.
			if (!AppSession.getInstance().isPrimaryAdReady()) {
				earningsLayout.setVisibility(View.GONE);
				earningsLayoutTwo.setVisibility(View.GONE);
				earningsLayoutThree.setVisibility(View.GONE);
				updateCoinDisplay();
				TJPlacement offerwall = new TJPlacement(this, "OfferWall", this);
				offerwall.requestContent();
				AppSession.getInstance().primaryAd = offerwall;
			} else {
				earningsLayout.setVisibility(View.VISIBLE);
				earningsLayoutTwo.setVisibility(View.VISIBLE);
				earningsLayoutThree.setVisibility(View.VISIBLE);
				updateCoinDisplay();
			}
			if (!isFinishing()) {
				// After the offerwall was opened, the refresh waits 2500 ms behind a "checking
				// coins" dialog. Otherwise it runs at once, and a balance request is sent
				// alongside.
				if (pendingCoinsCheck) {
					pendingCoinsCheck = false;
					loadingDialog = ProgressDialog.show(this, "TapJoy", getResources().getString(R.string.checkingCoins), true);
					uiHandler.postDelayed(refreshRunnable, 2500);
				} else { 
					uiHandler.post(refreshRunnable);
					Tapjoy.getCurrencyBalance(this);
				}
			}
		} else {
			earningsLayout.setVisibility(View.GONE);
			earningsLayoutTwo.setVisibility(View.GONE);
			earningsLayoutThree.setVisibility(View.GONE);
			updateCoinDisplay();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onTabChanged(String tabId) {
	    // Acts only on the first switch to Forum, selecting news and loading it. Later switches
	    // keep the section already chosen.
	    if ("Forum".equals(tabId) && currentSection == 0) {
	    	currentSection = 1;
	    	newsButton.setSelected(true);
	    	sectionDescription.setText(getResources().getString(R.string.news_desc));
	    	if (!AppSession.getInstance().isProUnlocked) {
	    		postOpenLayout.setVisibility(View.GONE);
	    	}
	    	postMessageLayout.setVisibility(View.GONE);	    	
	    	refreshForum();
	    }
	}
	
	/**
	 * Builds a tab indicator view from main_tabs_bg showing the given text. The text is enlarged
	 * to 16 on wide screens, and the custom typeface is applied.
	 */
	private static View isPackageInstalled(Context context, String packagename) {
	    View view = LayoutInflater.from(context).inflate(R.layout.main_tabs_bg,null);
	    TextView tabText = (TextView) view.findViewById(R.id.tabsText);
	    tabText.setText(packagename);
	    AppSession.getInstance();
	    if (AppSession.isWideScreen()) {
	    	tabText.setTextSize(16.0f);
	    }
	    ViewStyler.applyTypeface(view,customTypeface);
		return view;
	}
	
	public void onSectionClicked(View view) {
		Button lastSelected = null;
		if (newsButton.isSelected()) {
			lastSelected = newsButton;
		} else if (helpButton.isSelected()) {
			lastSelected = helpButton;		
		} else if (discussionButton.isSelected()) {
			lastSelected = discussionButton;		
		} else if (tipsButton.isSelected()) {
			lastSelected = tipsButton;		
		}
		// Any section click closes detail mode and deselects all four buttons before the chosen
		// one is selected again.
		detailOpen = false;
		newsButton.setSelected(false);
		helpButton.setSelected(false);
		discussionButton.setSelected(false);
		tipsButton.setSelected(false);
		if (view == newsButton) {
			newsButton.setSelected(true);
			currentSection = 1;
			sectionDescription.setText(getResources().getString(R.string.news_desc));
			postMessageLayout.setVisibility(View.GONE);
			// News hides the post button for users without pro. Help always shows it. Discussion
			// and tips show it only when isDebugLog is set.
			if (!AppSession.getInstance().isProUnlocked) {
				postOpenLayout.setVisibility(View.GONE);
			}
			refreshForum();
		} else if (view == helpButton) {
			helpButton.setSelected(true);
			currentSection = 2;
			sectionDescription.setText(getResources().getString(R.string.help_desc));
			postMessageLayout.setVisibility(View.GONE);
			postOpenButton.setSelected(false);
			postOpenLayout.setVisibility(View.VISIBLE);
			refreshForum();	
		} else if (view == discussionButton) {
			discussionButton.setSelected(true);
			currentSection = 3;
			sectionDescription.setText(getResources().getString(R.string.discussion_desc));
			postMessageLayout.setVisibility(View.GONE);
			postOpenButton.setSelected(false);
			if (!AppSession.getInstance().isDebugLog) {
				postOpenLayout.setVisibility(View.GONE);
			} else {
				postOpenLayout.setVisibility(View.VISIBLE);	
			}
			refreshForum();	
		} else if (view == tipsButton) {
			tipsButton.setSelected(true);
			currentSection = 4;
			sectionDescription.setText(getResources().getString(R.string.tips_desc));			
			if (!AppSession.getInstance().isDebugLog) {
				postOpenLayout.setVisibility(View.GONE);
			} else {
				postOpenLayout.setVisibility(View.VISIBLE);	
			}
			refreshForum();	
		}
	}

	public void retryRegistration(View view) {
		// Refills the user field with the stored email if there is one and clears the other
		// fields, then repeats the same Google account lookup as startRegister.
		if (AppSession.getInstance().userEmail != null) {
			userEdit.setText(AppSession.getInstance().userEmail);
		} else {
			userEdit.setText("");			
		}
		passwordEdit.setText("");
		passwordConfirmEdit.setText("");
		emailEdit.setText("");
		recommendEdit.setText("");
    	if (googleEmail == null) {
    		try {
    		  	Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@gmail.com"); 
    	    	Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    	        for (Account account: accounts) {
    	            if (emailPattern.matcher(account.name).matches()) {    
                		googleEmail = account.name;
                		if ("".equals(emailEdit.getText().toString())) {
                			emailEdit.setText(googleEmail);
                		}
    	            }
    	        }
    		} catch (Exception e) {   		
    		}
    	}
		showPanel(registrationLayout);
	}

	public void continueWithoutRegistration(View view) {
		finish();
	}

	public void onRegistrationInfoClicked(View view) {
        showMessageDialog("Info", getResources().getString(R.string.registerloginChoice));
	}
    
    private void showInputError() {
        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this,popupTheme);
        builder.setTitle(R.string.inputChecks).setMessage(
            getResources().getString(R.string.messageSeemsFalse)).setPositiveButton(
                getResources().getString(R.string.ok), new CommunityDialogListener(this)).show();
    }
    
    public final void showFakeInterstitial() {
    	showMessageDialog(getResources().getString(R.string.sent),getResources().getString(R.string.postSubmitted));
	}
    
    public final void showPostFailed() {
        showMessageDialog(getResources().getString(R.string.failed),getResources().getString(R.string.postFailed));
	}
    
	public void onPostButtonClicked(View view) {
        // Opens an empty form on news only for pro users, and on sections 2 to 4 for anyone.
        // Tapping the button while the form is open closes it and drops any pending reply.
        if (!postOpenButton.isSelected() && (currentSection == 1)
        		&& AppSession.getInstance().isProUnlocked) {
        	postOpenButton.setSelected(true);
        	postTitleEdit.setText("");
        	postMessageEdit.setText("");
        	postMessageLayout.setVisibility(View.VISIBLE);
        } else if (!postOpenButton.isSelected() && ((currentSection == 2) || (currentSection == 3) || (currentSection == 4))) {
        	postOpenButton.setSelected(true);
        	postTitleEdit.setText("");
        	postMessageEdit.setText("");
        	postMessageLayout.setVisibility(View.VISIBLE);
        } else if (postOpenButton.isSelected()) {
        	postOpenButton.setSelected(false);
        	postMessageLayout.setVisibility(View.GONE);
        	replyPending = false;
        	replyToKey = 0;
        }
	}
	
	public void onPostClicked(View view) {
		String postTitle = postTitleEdit.getText().toString();
		String postContent = postMessageEdit.getText().toString();
		// The title must have at least 3 characters and the message at least 6 after trimming.
		// Otherwise the input-check dialog is shown and nothing is sent.
		if (postTitle == null || postTitle.trim().length() < 3) {
			showInputError();
		} else if (postContent == null || postContent.trim().length() < 6) {
			showInputError();
		} else {
			postTitle = postTitle.trim();
			postContent = postContent.trim();
			// Non-pro posts have every angle bracket removed. For example, "<b>Hi</b>" becomes
			// "bHi/b".
			if (!AppSession.getInstance().isProUnlocked) {
				postContent = postContent.replace("<", "");
				postContent = postContent.replace(">", "");
				postTitle = postTitle.replace("<", "");
				postTitle = postTitle.replace(">", "");
			}
			// A reply is sent only when the pending flag is set and the key is nonzero. The form
			// state is reset right after the thread is started.
			if (replyPending && replyToKey != 0) {
				submitForumPost(currentSection, postTitle, postContent, Integer.valueOf(replyToKey));
			} else {
				submitForumPost(currentSection, postTitle, postContent, null);
			}
        	replyPending = false;
        	replyToKey = 0;
        	postMessageLayout.setVisibility(View.GONE);
        	postOpenButton.setSelected(false);
		}
	}

	public void onDeleteClicked(View view) {
		// Each post entry is a map whose "this" key holds the ForumMessage. Its parentId is the
		// key sent for deletion.
		int index = (Integer) deleteTargets.get(view);
		if (currentMessages != null) {
			Map msgMap = (Map) currentMessages.getPosts().get(index);
			if (msgMap != null) {
				ForumMessage delTarget = (ForumMessage) msgMap.get("this");	
				if (delTarget != null) {
					int key = delTarget.parentId;
					loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
		            new SecondaryUpdateThread(this, key).start();
				}
			}
		}
	}
	
	public void onBackPressed() {
		// Back is handled in this order: close detail mode by reloading the selected section, then
		// close an open post form, then return from Forum to Home, and only then leave the screen.
		if (detailOpen) {
			if (newsButton.isSelected()) {
				onSectionClicked(newsButton);
			} else if (helpButton.isSelected()) {
				onSectionClicked(helpButton);	
			} else if (discussionButton.isSelected()) {
				onSectionClicked(discussionButton);	
			} else if (tipsButton.isSelected()) {
				onSectionClicked(tipsButton);	
			} else {
				super.onBackPressed();
			}
		} else if (postOpenButton.isSelected()) {
			onCancelClicked(null);
		} else if (tabHost.getCurrentTab() == 1) {
			tabHost.setCurrentTab(0);
		} else {
			super.onBackPressed();
		}
	}

	public void onCancelClicked(View view) {
		postMessageLayout.setVisibility(View.GONE);
    	postOpenButton.setSelected(false);
    	replyPending = false;
    	replyToKey = 0;
	}

    static void bindForumMessages(CommunityActivity activity) {
        if (activity.currentMessages != null) {
            // A null message set still gets an adapter with an empty list, so a failed load clears
            // the rows shown before.
            activity.forumMessagesList.setAdapter(new ForumMessageAdapter(activity, activity, activity.currentMessages.getPosts()));
        } else {
            activity.forumMessagesList.setAdapter(new ForumMessageAdapter(activity, activity, new ArrayList<>()));
        }
    }

	public void onDetailClicked(View view) {
		int index = (Integer) detailTargets.get(view);
		if (currentMessages != null) {
			Map msgMap = (Map) currentMessages.getPosts().get(index);
			if (msgMap != null) {
				ForumMessage updTarget = (ForumMessage) msgMap.get("this");	
				if (updTarget != null) {
					int key = updTarget.parentId;
					// Set before the load starts, so Back returns to the section list even if the
					// detail request fails.
					detailOpen = true;
					loadingDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading),true);
		            new UpdateThread(this, key).start();
				}
			}
		}
	}

	public void onReplyClicked(View view) {
		int index = (Integer) replyTargets.get(view);
		if (currentMessages != null) {
			Map msgMap = (Map) currentMessages.getPosts().get(index);
			if (msgMap != null) {
				ForumMessage replyTarget = (ForumMessage) msgMap.get("this");
				if (replyTarget != null) {
					postOpenLayout.setVisibility(View.VISIBLE);
					postMessageLayout.setVisibility(View.VISIBLE);
					postOpenButton.setSelected(true);
			    	replyPending = true;
			    	// The reply targets the post's parentId, and the title is pre-filled as "Re: "
			    	// followed by the original title.
			    	replyToKey = replyTarget.parentId;
					postTitleEdit.setText("Re: " + replyTarget.title);
					postMessageEdit.setText("");
				}
			}
		}
	}

	public void onStartFreeCoins(View view) {
		// The flag is set even if no content is ready to show, so the next resume still takes the
		// delayed coin check path.
		pendingCoinsCheck = true;
		AppSession session = AppSession.getInstance();
		if (session.primaryAd != null && session.primaryAd.isContentReady()) {
			session.primaryAd.showContent();
		}
	}

	@Override
	public void onContentDismiss(TJPlacement arg0) {	
	}

	@Override
	public void onContentReady(TJPlacement arg0) {
		// Posted through uiHandler so that ShowProgressRunnable runs on the thread that created
		// the handler, which is the UI thread.
		uiHandler.post(new ShowProgressRunnable(this));
	}

	final void updateCoinDisplay() {
		String tapJoyMessage = "";
		// The texts show only while the earnings sections are visible. Premium with no end date
		// hides them. Below 1000 attempts, with interstitials still on, they show the distance to
		// 1000: 400 attempts gives 600. Otherwise, below 1500, they show the distance to 1500
		// (1200 gives 300), worded for either premium or extension. At 1500 or more they are
		// hidden.
		if (earningsLayout.getVisibility() != View.GONE) {
        	if (UserStatusHelper.isPremium(appStatus) && UserStatusHelper.getPremiumEnd(appStatus) == 0) {
				this.tapJoyText.setVisibility(View.GONE);
				this.tapJoyTextSecond.setVisibility(View.GONE);
				this.tapJoyTextThird.setVisibility(View.GONE);
        	} else if (AppSession.getInstance().adAttempts < 1500) {	
        		this.tapJoyText.setVisibility(View.VISIBLE);
        		this.tapJoyTextSecond.setVisibility(View.VISIBLE);
        		this.tapJoyTextThird.setVisibility(View.VISIBLE);
        		if (!UserStatusHelper.hasInterstitialsOff(appStatus) && AppSession.getInstance().adAttempts < 1000) {
            		tapJoyMessage = getResources().getString(R.string.tapJoy_coins_left_for_popups).replace("$$$","" + (1000 - AppSession.getInstance().adAttempts));
        		} else {
	        		String postString = !UserStatusHelper.isPremium(appStatus) ? 
		        			getResources().getString(R.string.tapJoy_coins_left_for_premium) : 
		        				getResources().getString(R.string.tapJoy_coins_left_for_extension);
            		tapJoyMessage = postString.replace("$$$","" + (1500 - AppSession.getInstance().adAttempts));
        		}
        	} else {
				this.tapJoyText.setVisibility(View.GONE);
				this.tapJoyTextSecond.setVisibility(View.GONE);
				this.tapJoyTextThird.setVisibility(View.GONE);
        	}
		} else {
			this.tapJoyText.setVisibility(View.GONE);
			this.tapJoyTextSecond.setVisibility(View.GONE);
			this.tapJoyTextThird.setVisibility(View.GONE);
		}
		// All three texts always receive the same message, which is empty whenever they are
		// hidden.
		tapJoyText.setText(tapJoyMessage);
		tapJoyTextSecond.setText(tapJoyMessage);
		tapJoyTextThird.setText(tapJoyMessage);
	}
	
	@Override
	public void onContentShow(TJPlacement arg0) {
	}

	@Override
	public void onPurchaseRequest(TJPlacement arg0, TJActionRequest arg1,
			String arg2) {
	}

	@Override
	public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
		String userMessage = "TapJoy request failed: " + (tjError != null ? tjError.message : "");
	}

	@Override
	public void onRequestSuccess(TJPlacement arg0) {
	}

	@Override
	public void onRewardRequest(TJPlacement arg0, TJActionRequest arg1,
			String arg2, int arg3) {
	}

    static void updateLimitedPremiumInfo(CommunityActivity activity, long endTime) {
        long noDays = 0L;
        // An end time of 0 hides the notice and clears its text.
        if (endTime == 0L) {
            activity.limitedPremiumInfo.setText("");
            activity.limitedPremiumInfo.setVisibility(View.GONE);
        } else {
            // half a day is added before counting whole days left
            long remaining = 43200000L + endTime - System.currentTimeMillis();
            // Whole days are counted after the added half day. For example, an end 2.25 days away
            // gives 2.75 and so shows 2. An end more than half a day past gives a negative
            // remainder, which is shown as 0.
            long daysLeft = remaining > 0L ? remaining / 86400000L : noDays;
            activity.limitedPremiumInfo.setVisibility(View.VISIBLE);
            String message = activity.getResources().getString(R.string.limited_premium_info)
                    .replace("$$$", "" + daysLeft);
            activity.limitedPremiumInfo.setText(message);
        }
    }

	@Override
	public void onEarnedCurrency(String currency, int amount) {
	    // Only positive amounts start CommunityLoadThread with the earned amount. A zero or
	    // negative amount is ignored.
	    if (amount > 0) {
	    	String message = "User earned " + currency + " " + amount;
	    	new CommunityLoadThread(this, amount).start();
	    }
	}

	@Override
	public void onGetCurrencyBalanceResponse(String arg0, int arg1) {
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String arg0) {
	}
}
