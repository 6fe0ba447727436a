package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened from the LP-to-uFX promo (BaseActivity.showFakeInterstitial): shows the app's store page, and
 * closes when the store returns.
 */
public class Lp2UfxUpgradeActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=de.ufxmedia.lpconvert2ufx"));
		try {
			this.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			// no store on this device
			finish();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		finish();
	}
}
