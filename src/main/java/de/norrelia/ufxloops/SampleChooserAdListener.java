/*
 * Handles ad load results for SampleChooserActivity. It records in initialLoad whether the load
 * failed, and shows or hides tapjoyVideoLayout based on AppSession's user token, secondary-ad
 * readiness and wide-screen checks.
 */
package de.norrelia.ufxloops;

import android.view.View;
import com.google.android.gms.ads.AdListener;

import de.norrelia.ufxloops.core.AppSession;

final class SampleChooserAdListener extends AdListener {
    final SampleChooserActivity activity;

    SampleChooserAdListener(SampleChooserActivity paramSampleChooserActivity) {
        this.activity = paramSampleChooserActivity;
    }

    @Override
    public final void onAdFailedToLoad(int paramInt) {
        // On failure the video layout is shown only when a user token exists and the secondary ad
        // is ready; otherwise its visibility is left as it was.
        this.activity.initialLoad = true;
        if ((AppSession.getInstance().userToken != null) && (AppSession.getInstance().isSecondaryAdReady())) {
            this.activity.tapjoyVideoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAdLoaded() {
        this.activity.initialLoad = false;
        // After a successful load the layout keeps its visibility only when all three checks pass;
        // in every other case it is hidden.
        if ((AppSession.getInstance().userToken != null) && (AppSession.getInstance().isSecondaryAdReady()) && (AppSession.getInstance().isWideScreen())) {
            return;
        }
        this.activity.tapjoyVideoLayout.setVisibility(View.GONE);
    }
}
