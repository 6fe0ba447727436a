package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened from the SeekMusic promo (BaseActivity.showFakeInterstitial): shows the promoted app's
 * store page and closes.
 */
public class GetPremiumActivity extends Activity {

	// the package whose store page is shown
	String storePackage = "de.ufxmedia.musicstyles";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storePackage)));
		} catch (ActivityNotFoundException e) {
			// no store on this device
		}
		// The activity finishes whether or not a store app opened, so nothing of it stays on the
		// back stack.
		finish();
	}
}
