/*
 * Reaches the shop and the reward flow from the community screen of an app started against the
 * test server. The first test reads the shop's labels after a billing setup that fails: all five
 * buy and upgrade buttons are hidden, and the help dialog closes on its positive button once the
 * main looper runs. The second test calls the reward callback directly, waits for the community
 * reload thread, then checks the balance on the server and in the label, plus the user status and
 * session that follow from it.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

import de.ufxmedia.ufxloops.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shop, which the billing stand-in leaves unpaid, and a Tapjoy reward credited by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Returns a CharSequence, so callers call toString before comparing strings.
     */
    private static CharSequence text(InAppBillingActivity shop, int id) {
        return ((TextView) shop.findViewById(id)).getText();
    }

    @Test
    public void shopOpensUnpaidWithBuyButtonsHidden() throws Exception {
        CommunityActivity community = TestSupport.openCommunity(TestSupport.startApp());
        community.onStartInApp(null);
        ActivityController<InAppBillingActivity> controller = Robolectric.buildActivity(InAppBillingActivity.class,
                shadowOf(community).getNextStartedActivity()).setup();
        InAppBillingActivity shop = controller.get();
        // The login label is the display name, a comma and the balance; 100 coins is the starting
        // balance that the second test raises to 1100.
        assertEquals(AppSession.getInstance().getDisplayName() + ", 100 Coins", text(shop, R.id.login_info).toString());
        assertTrue(text(shop, R.id.shopScreenMessage).toString().startsWith("Coins buy"));
        // the server's 500 extra coins for a premium buy
        assertTrue(text(shop, R.id.additionalCoinsPremiumInfo).toString().contains("500 extra coins"));
        // no billing service: setup fails, nothing is offered
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Billing Unavailable"));
        // GONE, not INVISIBLE: each unavailable offer takes no space in the layout.
        for (int id : new int[] {R.id.buy1000Coins, R.id.buy5000Coins, R.id.buy10000Coins, R.id.upgrade30Premium,
                R.id.upgrade365Premium}) {
            assertEquals(View.GONE, shop.findViewById(id).getVisibility());
        }
        shop.onGetHelpClicked(null);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so that the dismissal has taken effect before isShowing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
        // Ends the shop's lifecycle inside the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void rewardCreditedByServerShowsNewBalance() throws Exception {
        CommunityActivity community = TestSupport.openCommunity(TestSupport.startApp());
        String name = AppSession.getInstance().getDisplayName();
        // what the Tapjoy SDK calls after a video; 1000 coins also reach the pop-ups-off threshold
        community.onEarnedCurrency("Coins", 1000);
        // The credit is applied through CommunityLoadThread, so the dialog and the label are read
        // only after it has finished.
        TestSupport.finishThreads(CommunityLoadThread.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("+1000 coins"));
        // 100 starting coins plus the 1000 credited give 1100, looked up on the server by display
        // name.
        assertEquals(1100, server.get().coins(name));
        assertTrue(community.loginInfo.getText().toString().endsWith(", 1100 Coins"));
        assertTrue(UserStatusHelper.hasInterstitialsOff(community.appStatus));
        assertEquals(180L, AppSession.getInstance().bpm);
    }
}
