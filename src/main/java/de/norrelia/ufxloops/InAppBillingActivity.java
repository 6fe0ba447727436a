/*
 * Runs the in-app shop screen: it shows the user's coin balance and special-offer notes, binds to
 * the Play billing service, and lets the user buy coin packs or 30-day and 365-day premium. Each
 * buy button hides the main screen, records the chosen sku, clears payload and starts a loader
 * built with this activity. launchPurchase then either asks the billing service for a buy intent
 * and starts it, or reports the item as unavailable. Results of started intents go through
 * onActivityResult to the helper. finishPurchase applies the server's answer held in
 * purchaseResult, then redraws the purchase buttons and shows the screen again. The billing
 * helper's state is set up inline in onCreate and torn down inline in onDestroy.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.BillingHelper2;
import de.norrelia.ufxloops.core.BillingResult;
import de.norrelia.ufxloops.core.IabServiceConnection;
import de.norrelia.ufxloops.core.PairResultListener;
import de.norrelia.ufxloops.core.ResponseCallback;
import de.norrelia.ufxloops.core.ReverseResponseCallback;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.SingleResultListener;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.model.ItemCount;
import de.norrelia.ufxloops.persistence.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shop's state in package-visible fields, so the static helpers launchPurchase and
 * finishPurchase and the callback objects built with this activity can read and change it.
 */
public class InAppBillingActivity extends Activity {

	/**
	 * The five product ids this screen sells; each buy handler sets sku to exactly one of these
	 * strings.
	 */
	static final List <String> skus = new ArrayList<String> ();

	static {
		skus.add("premium_365days");
		skus.add("premium_30days");
		skus.add("coins_1000");
		skus.add("coins_5000");
		skus.add("coins_10000");
	}
	
	private TextView shopMessageView;
	private Button buy1000CoinsButton;
	private Button buy5000CoinsButton;
	private Button buy10000CoinsButton;
	private Button upgradePremium365Button;
	private Button upgradePremium30Button;

	private TextView loginInfoView;
	private TextView specialOffersInfoView;
	private TextView doubleCoinsInfoView;
	private TextView additionalCoinsInfoView;
	
	BillingHelper2 mHelper;

	
	/**
	 * Per-item display data, one flag/title/subtitle/price group per sku. The flags start false
	 * and the strings start empty, so refreshPurchaseButtons hides every buy button until
	 * something sets the flags.
	 */
	boolean show1000Button = false;
	String title1000 = "";
	String subtitle1000 = "";
	String price1000 = "";
	boolean show5000Button = false;
	String title5000 = "";
	String subtitle5000 = "";
	String price5000 = "";
	boolean show10000Button = false;
	String title10000 = "";
	String subtitle10000 = "";
	String price10000 = "";
	boolean show30DaysPremiumButton = false;
	String title30DaysPremium = "";
	String subtitle30DaysPremium = "";
	String price30DaysPremium = "";
	boolean show365DaysPremiumButton = false;
	String title365DaysPremium = "";
	String subtitle365DaysPremium = "";
	String price365DaysPremium = "";
	
	/**
	 * The item of the purchase in progress; finishPurchase branches on it to decide between
	 * premium and coins.
	 */
	String sku;
	/**
	 * Reset to null by every buy handler; launchPurchase starts a purchase only when this is
	 * non-null by the time it runs.
	 */
	String payload;
	
	/**
	 * True when the user is premium with a stored premium end of 0; it hides both premium buttons
	 * and the extra-coins note.
	 */
	boolean hasLifetimePremium;
	
	/**
	 * The server's answer for a finished purchase; finishPurchase treats a non-null value with
	 * index 0 as success.
	 */
	ItemCount purchaseResult;
	
	boolean isPremium;
	DatabaseHelper appPrefs;
	
	/**
	 * Theme ids read from the popup_theme preference in onCreate; popupTheme is passed to the help
	 * dialog builder.
	 */
	protected int popupTheme = 4;
	protected int alertTheme = 5;

			
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        
        // Stored before anything else, because isPremium, premium end and the status updates in
        // finishPurchase all read or write through it.
        appPrefs = DatabaseHelper.getInstance(getApplicationContext());

		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The custom title feature is requested before setContentView, and its layout is applied
		// after it.
		requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
	
		setContentView (R.layout.activity_inapp_billing);
	
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences (this);
		// An empty or missing preference falls back to "4". The mapping sends 4 to alert theme 5,
		// and 2 or 1 to 3; any other number leaves alertTheme at 5. A non-numeric value throws
		// before the assignment, so popupTheme keeps its default of 4.
		String str = defaultPrefs.getString("popup_theme", "");
		if ("".equals(str))
			str = "4";
		
		try {
			popupTheme = new Integer(str).intValue();
			if (popupTheme == 4)
				alertTheme = 5;
			else if (popupTheme == 2)
				alertTheme = 3;
			else if (popupTheme == 1)
				alertTheme = 3;
		} catch (Exception e) {}

		buy1000CoinsButton = (Button)findViewById (R.id.buy1000Coins);
		buy5000CoinsButton = (Button)findViewById (R.id.buy5000Coins);
		buy10000CoinsButton = (Button)findViewById (R.id.buy10000Coins);
		upgradePremium365Button = (Button)findViewById (R.id.upgrade365Premium);
		upgradePremium30Button = (Button)findViewById (R.id.upgrade30Premium);
		shopMessageView = (TextView)findViewById (R.id.shopScreenMessage);

		if (null != shopMessageView ) {
		    // Shows the session's sampleName as the shop message when one is set; otherwise the
		    // layout's own text stays.
		    String message = AppSession.getInstance().sampleName;
		    if (message != null) 
		    {
			    shopMessageView.setText(message);
		    }
		}

		loginInfoView = (TextView)findViewById (R.id.login_info);
		specialOffersInfoView = (TextView)findViewById (R.id.specialOffersInfo);
		doubleCoinsInfoView = (TextView)findViewById (R.id.doubleCoinsInfo);
		additionalCoinsInfoView = (TextView)findViewById (R.id.additionalCoinsPremiumInfo);

		isPremium = UserStatusHelper.isPremium(appPrefs);
	    // Lifetime premium means premium with no end time stored. Example: premium with premiumEnd
	    // 0 gives true; premium with any nonzero end gives false.
	    hasLifetimePremium = (isPremium && UserStatusHelper.getPremiumEnd(appPrefs) == 0);
	    
	    boolean anyFxInfoShown = false;
		if (!(hasLifetimePremium)) {
			if(AppSession.getInstance().fxCount > 0)
			{
				String result = getResources().getString(R.string.additionalCoinsPremiumInfo);
				// Rewrites the literal "1000" in the resource text with the session's fxCount. For
				// example, fxCount 500 turns "... 1000 ..." into "... 500 ...". The note is shown
				// only for users without lifetime premium.
				result = result.replace("1000", "" + AppSession.getInstance().fxCount);
				additionalCoinsInfoView.setText(result);
				additionalCoinsInfoView.setVisibility(View.VISIBLE);
				anyFxInfoShown = true;
			}
			else 
				additionalCoinsInfoView.setVisibility(View.GONE);
		}
		else 
			additionalCoinsInfoView.setVisibility(View.GONE);
			
		if (AppSession.getInstance().isFxEnabled) {
			doubleCoinsInfoView.setVisibility(View.VISIBLE);
			anyFxInfoShown = true;
		}
		else 
			doubleCoinsInfoView.setVisibility(View.GONE);
		
		// The special-offers header is shown only when at least one of the two notes above it is
		// visible.
		if (anyFxInfoShown) {
			specialOffersInfoView.setVisibility(View.VISIBLE);
		} else 
			specialOffersInfoView.setVisibility(View.GONE);

		
		// The key handed to the helper comes from SampleUtils.getDerivedSeed rather than from a
		// literal here.
		String base64EncodedPublicKey = SampleUtils.getDerivedSeed();
		
        mHelper = new BillingHelper2 (this, base64EncodedPublicKey);
        // debug logging off
        mHelper.checkNotDisposed();
        mHelper.debugLog = false;
        
        // Without a display name, the login line keeps its layout text and no coin count is shown.
        if (AppSession.getInstance().getDisplayName() != null)
    		{
        	if (isPremium)
    			loginInfoView.setTextAppearance(this, R.style.premiumUserText);
    
    		loginInfoView.setText(AppSession.getInstance().getDisplayName() + ", " + AppSession.getInstance().loadCount + " Coins");
    		}

        // set up the billing helper and bind to the Play billing service
        BillingHelper2 helper = mHelper;
        SingleResultListener setupListener = new BillingSetupCallback (this);
        helper.checkNotDisposed();
        if (helper.setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        helper.logDebug();
        // The connection receives setupListener, which reports the setup outcome to
        // BillingSetupCallback.
        helper.serviceConnection = new IabServiceConnection (helper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds only when some service answers the Play Store's billing intent. The flag 1 is
        // Context.BIND_AUTO_CREATE.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, 1);
        } else {
            // Nothing was bound, so onDestroy must not unbind.
            helper.serviceConnection = null;
            // Reports the missing service to the same setup listener, with result code 3, instead
            // of throwing.
            setupListener.onResult(new BillingResult(3, "Billing service unavailable on device."));
        }
    }
    
    public void onBuy1000CoinsButtonClicked (View u) {

	// Hides the main screen while the purchase is prepared; launchPurchase and finishPurchase show
	// it again on their paths.
	setMainScreenHidden (true);
		
	sku = "coins_1000"; 
	payload = null; 
		
	// Payload was just set to null, so launchPurchase shows the unavailable alert unless the
	// payload is set before it runs.
	Coins1000Loader coins1000Loader = new Coins1000Loader(this);
	
	coins1000Loader.start();

    }

    // Starts the purchase of the selected sku, or reports it as unavailable when no payload is set
    static void launchPurchase (InAppBillingActivity activity) {
        if (activity.payload != null) {
            BillingHelper2 helper = activity.mHelper;
            String itemSku = activity.sku;
            ReverseResponseCallback listener = activity.purchaseListener;
            String itemPayload = activity.payload;
            helper.checkNotDisposed();
            // Requires finished setup, and marks an async operation as started. Every failure
            // branch below calls flagEndAsync before notifying the listener.
            helper.checkSetupDone("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");
            // Compares two constant strings, so the subscription branch is never taken and the
            // in-app branch always runs.
            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } else {
                try {
                    String constructMessage = "Constructing buy intent for " + itemSku + ", item type: inapp";
                    helper.logDebug();
                    // Requests a buy intent for billing API version 3 with the item type "inapp"
                    // and the stored payload. A nonzero response code means the item cannot be
                    // bought.
                    Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), itemSku, "inapp", itemPayload);
                    int response = helper.getResponseCodeFromBundle(buyIntentBundle);
                    if (response != 0) {
                        helper.logError("Unable to buy item, Error response: " + BillingHelper2.getResponseDesc(response));
                        helper.flagEndAsync();
                        BillingResult result = new BillingResult(response, "Unable to buy item");
                        if (listener != null) {
                            // Failures go to the purchase listener with a null purchase, so
                            // PurchaseFinishedCallback sees both service errors and local errors.
                            listener.onPurchaseFinished(result, null);
                        }
                    } else {
                        PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                        String launchMessage = "Launching buy intent for " + itemSku + ". Request code: 10001";
                        helper.logDebug();
                        // The request code, listener and item type are stored on the helper before
                        // the buy intent starts, because the outcome arrives later through
                        // onActivityResult.
                        helper.requestCode = 10001;
                        helper.purchaseListener = listener;
                        helper.purchasingItemType = "inapp";
                        // Starts the Play purchase screen with request code 10001, an empty
                        // fill-in intent, and zero flag masks and extra flags.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(),
                                Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                                Integer.valueOf(0).intValue());
                    }
                } catch (IntentSender.SendIntentException e) {
                    helper.logError("SendIntentException while launching purchase flow for sku " + itemSku);
                    e.printStackTrace();
                    helper.flagEndAsync();
                    BillingResult result = new BillingResult(-1004, "Failed to send intent.");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } catch (RemoteException e) {
                    helper.logError("RemoteException while launching purchase flow for sku " + itemSku);
                    e.printStackTrace();
                    helper.flagEndAsync();
                    BillingResult result = new BillingResult(-1001, "Remote exception while starting purchase flow");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
            }
        } else {
            activity.setMainScreenHidden(false);
            // The main screen is shown again here because no purchase flow was started.
            activity.showAlert(activity.getResources().getString(R.string.unavailableMessage));
        }
    }
    
    public void onBuy10000CoinsButtonClicked (View u) {

		setMainScreenHidden (true);
			
		sku = "coins_10000"; 
		payload = null; 
			
		// Same flow as the 1000-coin button, for the coins_10000 sku.
		Coins10000Loader coins10000Loader = new Coins10000Loader(this);
		
		coins10000Loader.start();
    }
    
    public void onBuy5000CoinsButtonClicked (View u) {

    	setMainScreenHidden (true);
    		
    	sku = "coins_5000"; 
    	payload = null; 
    		
    	// Same flow as the 1000-coin button, for the coins_5000 sku.
    	Coins5000Loader coins5000Loader = new Coins5000Loader(this);
    	
    	coins5000Loader.start();
    }
    
    public void onBuyUpgrade365ButtonClicked (View u) 
    {

		setMainScreenHidden (true);
			
		sku = "premium_365days"; 
		payload = null; 
			
		// Same flow as the coin buttons, with premium_365days as the sku.
		Premium365DaysLoader premium365DaysLoader = new Premium365DaysLoader(this);
		
		premium365DaysLoader.start();

    }
    
    public void onBuyUpgrade30ButtonClicked (View u) {

    		setMainScreenHidden (true);
    			
    		sku = "premium_30days"; 
    		payload = null; 
    			
    		// Same flow as the coin buttons, with premium_30days as the sku.
    		Premium30DaysLoader premium30DaysLoader = new Premium30DaysLoader(this);
    		
    		premium30DaysLoader.start();

    }
    
    
    /**
     * Handler built with this activity; it is created during field initialization, so it exists
     * before onCreate runs.
     */
    Handler handler = new InAppBillingMessageHandler(this);
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        String message = "onActivityResult(" + requestCode + "," + resultCode + "," + data;

        // After onDestroy has cleared mHelper, results are dropped without calling super.
        if (mHelper == null) return;

        // Results the helper does not claim are passed to the default Activity handling.
        if (!mHelper.handleActivityResult (requestCode, resultCode, data)) {
            super.onActivityResult (requestCode, resultCode, data);
        }
    }

    // Applies the server's answer to a finished purchase: premium period or new coin balance
    static void finishPurchase (InAppBillingActivity activity) {
        // Any null or non-zero-index answer falls to the apology alert at the end. Buttons and the
        // main screen are restored on both paths.
        if (activity.purchaseResult != null && activity.purchaseResult.getIndex() == 0) {
            if ("premium_365days".equals(activity.sku)) {
                activity.showAlert("Thank you for upgrading to 1 Year Premium!");
                UserStatusHelper.setUserStatus(activity.appPrefs, "premium", "true");
                long premiumEnd = UserStatusHelper.getPremiumEnd(activity.appPrefs);
                // 31536000000 ms is 365 days. Time is added to the current end while it is still
                // in the future, otherwise to now. Example: an end 10 days ahead becomes 375 days
                // ahead; an expired end or an end of 0 becomes 365 days from now.
                long newEnd = (premiumEnd == 0L || premiumEnd < System.currentTimeMillis() ? System.currentTimeMillis() : premiumEnd) + 31536000000L;
                UserStatusHelper.setUserStatus(activity.appPrefs, "premiumEnd", "" + newEnd);
                try {
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Premium turns on the high sample rate preference. Playback switches to 44100
                    // only if the user had also asked for the high rate; preference errors are
                    // ignored.
                    defaultPrefs.edit().putBoolean("sampleRateHigh", true).commit();
                    if (defaultPrefs.getBoolean("sampleRateUserHigh", false)) {
                        AppSession.getInstance().setPlaybackRate(44100);
                    }
                } catch (Exception e) {}
                activity.loginInfoView.setTextAppearance(activity, R.style.premiumUserText);
            } else if ("premium_30days".equals(activity.sku)) {
                activity.showAlert("Thank you for upgrading/extending your 30-days Premium!");
                UserStatusHelper.setUserStatus(activity.appPrefs, "premium", "true");
                long premiumEnd = UserStatusHelper.getPremiumEnd(activity.appPrefs);
                // 2592000000 ms is 30 days, added to the same base as in the yearly branch.
                long newEnd = (premiumEnd == 0L || premiumEnd < System.currentTimeMillis() ? System.currentTimeMillis() : premiumEnd) + 2592000000L;
                UserStatusHelper.setUserStatus(activity.appPrefs, "premiumEnd", "" + newEnd);
                try {
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    defaultPrefs.edit().putBoolean("sampleRateHigh", true).commit();
                    if (defaultPrefs.getBoolean("sampleRateUserHigh", false)) {
                        AppSession.getInstance().setPlaybackRate(44100);
                    }
                } catch (Exception e) {}
                activity.loginInfoView.setTextAppearance(activity, R.style.premiumUserText);
            } else {
                // The coin balance is replaced by the server's count, not added to.
                AppSession.getInstance().loadCount = activity.purchaseResult.getCount();
                activity.showAlert("News Coins Balance: " + AppSession.getInstance().loadCount);
                // A coin purchase also turns interstitials off and raises the recording limit (bpm,
                // in seconds) to 180.
                UserStatusHelper.setUserStatus(activity.appPrefs, "interstitialsOff", "true");
                AppSession.getInstance().bpm = 180L;
                if (activity.isPremium) {
                    activity.loginInfoView.setTextAppearance(activity, R.style.premiumUserText);
                }
                activity.loginInfoView.setText(AppSession.getInstance().getDisplayName() + ", " + AppSession.getInstance().loadCount + " Coins");
            }
        } else {
            activity.showAlert("We are sorry, your In-App-Buy could not be fully processed at the moment. Please contact support@shop.example and mention your ufxloops username, we will process this manually.");
        }
        // Runs after every outcome, so button labels and visibility match the current premium
        // state and fx offer.
        activity.refreshPurchaseButtons();
        activity.setMainScreenHidden(false);
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        if (mHelper != null) {
            // dispose of the billing helper and unbind from the service
            BillingHelper2 helper = mHelper;
            helper.logDebug();
            // Marks the helper as no longer set up before unbinding. Unbinding happens only when
            // onCreate actually bound a connection.
            helper.setupDone = false;
            if (helper.serviceConnection != null) {
                helper.logDebug();
                if (helper.context != null) {
                    helper.context.unbindService(helper.serviceConnection);
                }
            }
            // Clears the context, connection, service and listener, and drops mHelper so later
            // activity results are ignored.
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
            mHelper = null;
        }
    }

    

    /**
     * Consume callback built with this activity, created during field initialization like the
     * other listeners.
     */
    ResponseCallback consumeListener = new ConsumeFinishedCallback(this);

    
    
    public final void refreshPurchaseButtons() 
    {
        	// Premium buttons appear only for users without lifetime premium and only once their
        	// show flag is set. The yearly label reads "Premium 1 Year - " plus its price in both
        	// branches.
        	if (!hasLifetimePremium && show365DaysPremiumButton)
    		{
        		if (AppSession.getInstance().fxCount > 0) {
        			upgradePremium365Button.setText("Premium 1 Year" + " - " + price365DaysPremium);
        		} else {
        			upgradePremium365Button.setText("Premium 1 Year" + " - " + price365DaysPremium);
        		}
        		upgradePremium365Button.setVisibility(View.VISIBLE);
    		}
    		
        	else
        		upgradePremium365Button.setVisibility(View.GONE);


        	if (!hasLifetimePremium && show30DaysPremiumButton)
        	{
        		// The 30-day label uses the stored title and price, for example "<title>  -
        		// <price>".
        		upgradePremium30Button.setText(this.title30DaysPremium + "  - " + this.price30DaysPremium);
        		upgradePremium30Button.setVisibility(View.VISIBLE);
        	}
        	else
        		upgradePremium30Button.setVisibility(View.GONE);

    		if (show1000Button)
    		{
    			// While the fx offer is on, coin labels show the doubled amount, for example
    			// "1000+1000 Coins  - <price>".
    			if (AppSession.getInstance().isFxEnabled)
    				buy1000CoinsButton.setText("1000+1000 Coins" + "  - " + this.price1000);
    			else
    				buy1000CoinsButton.setText("1000 Coins" + "  - " + this.price1000);

    			buy1000CoinsButton.setVisibility(View.VISIBLE);
    		}
    		else
    			buy1000CoinsButton.setVisibility(View.GONE);

    		if (show5000Button)
    		{
    			if (AppSession.getInstance().isFxEnabled)
    				buy5000CoinsButton.setText("5000+5000 Coins" + "  - " + this.price5000);
    			else
    				buy5000CoinsButton.setText("5000 Coins" + "  - " + this.price5000);

    			buy5000CoinsButton.setVisibility(View.VISIBLE);
    		}
    		else
    			buy5000CoinsButton.setVisibility(View.GONE);

    		if (show10000Button)
    		{
    			if (AppSession.getInstance().isFxEnabled)
    				buy10000CoinsButton.setText("10000+10000 Coins" + "  - " + this.price10000);
    			else
    				buy10000CoinsButton.setText("10000 Coins" + "  - " + this.price10000);

    			buy10000CoinsButton.setVisibility(View.VISIBLE);
    		}
    		else
    			buy10000CoinsButton.setVisibility(View.GONE);
    		


    }


    /**
     * Inventory callback built with this activity; PairResultListener receives a pair of results.
     */
    PairResultListener inventoryListener = new InventoryQueryCallback(this);
    
    
    public void onGetHelpClicked (View u) 
    {
    		if (!isFinishing()) {
    			
    			String msg = getResources().getString(R.string.getHelpInApp1);
    			
    			// The second help paragraph is added for everyone except lifetime premium users.
    			if (!hasLifetimePremium)
    				msg = msg + getResources().getString(R.string.getHelpInApp2);
    			
    			
    			String title = getResources().getString(R.string.getHelpInAppTitle);
    			
    			AlertDialog.Builder builder;

		            // popupTheme from the preference is passed directly as the dialog theme; the
		            // OK button uses BillingDismissListener.
		            builder = new AlertDialog.Builder(this, popupTheme)
		            .setTitle(title)
		            .setMessage(msg)
		            .setPositiveButton(getResources().getString(R.string.ok), new BillingDismissListener(this));

    			
    			builder.show();
    		}
    }
    
    /**
     * The listener launchPurchase hands to the helper for every purchase outcome.
     */
    ReverseResponseCallback purchaseListener = new PurchaseFinishedCallback(this);

    
    final void setMainScreenHidden (boolean hidden) 
    {
        // Hides or shows the whole screen_main view with GONE/VISIBLE, so no buy button can be
        // pressed while a purchase is pending.
        findViewById (R.id.screen_main).setVisibility (hidden ? View.GONE : View.VISIBLE);
    }

    final void showError (final String message) 
    {
	final String str = "ufxloops Error: " + message;

	// Shows the message as a plain alert, without any prefix.
	showAlert(message);
    }

    final void showAlert (String message) 
    {
    		// Skipped while the activity is finishing; the single OK button only dismisses the
    		// dialog.
    		if (!isFinishing()) {
    			AlertDialog.Builder b;
    			b = new AlertDialog.Builder(this);

            b.setMessage (message);
            b.setNeutralButton ("OK", null);

            final String str = "Showing alert dialog: " + message;

            AlertDialog alert = b.create();
            alert.show ();
    		}
    }
}
