package de.norrelia.ufxloops;

/**
 * Opened from the LP-to-uFX promo (BaseActivity.showFakeInterstitial): shows the converter app's
 * store page and closes, as GetPremiumActivity does for its app.
 */
public class Lp2UfxUpgradeActivity extends GetPremiumActivity {

	/**
	 * Set in the constructor, before onCreate builds the store link from it.
	 */
	public Lp2UfxUpgradeActivity() {
		storePackage = "de.ufxmedia.lpconvert2ufx";
	}
}
