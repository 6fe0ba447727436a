/*
 * Keeps the activity's banner flag and its secondary video layout in step with the banner ad. When
 * the ad fails, the video layout is shown if a user token exists and the secondary ad is ready.
 * When the ad loads, that layout is hidden unless both hold and the screen is also wide.
 */
package de.norrelia.ufxloops;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import de.norrelia.ufxloops.core.AppSession;

final class AdStatusListener extends AdListener {
	final MultiSampleChooserActivity activity;

	AdStatusListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAdFailedToLoad(final int error) {
		activity.showBanner = true;
		if (AppSession.getInstance().userToken != null && AppSession.getInstance().isSecondaryAdReady()) {
			activity.tapjoyVideoLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onAdLoaded() {
		activity.showBanner = false;
		if (AppSession.getInstance().userToken == null || !AppSession.getInstance().isSecondaryAdReady() || !AppSession.isWideScreen()) {
			activity.tapjoyVideoLayout.setVisibility(View.GONE);
		}
	}
}
