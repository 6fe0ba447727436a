/*
 * Ad callbacks that record in the activity's firstRun flag whether the banner failed, and toggle
 * tapjoyVideoLayout: it is shown on failure when a user token exists and the secondary ad is
 * ready, and hidden on load unless those hold and the screen is wide.
 */
package de.norrelia.ufxloops;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import de.norrelia.ufxloops.core.AppSession;

final class ProjectChooserAdListener extends AdListener {

	final ProjectChooserActivity activity;
	
	ProjectChooserAdListener(ProjectChooserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onAdFailedToLoad(final int errorCode) {
		activity.firstRun = true;
		if (AppSession.getInstance().userToken != null
				&& AppSession.getInstance().isSecondaryAdReady()) {
			activity.tapjoyVideoLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onAdLoaded() {
		activity.firstRun = false;
		if (AppSession.getInstance().userToken != null
				&& AppSession.getInstance().isSecondaryAdReady()
				&& AppSession.getInstance().isWideScreen()) {
			// In that case the layout keeps its current visibility instead of being hidden.
			return;
		}
		activity.tapjoyVideoLayout.setVisibility(View.GONE);
	}
	
}
