package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * "Update now" on the outdated-version notice: opens this app's store page like
 * NewVersionYesListener and leaves the community screen, which this version can no longer use.
 */
final class OutdatedYesListener implements DialogInterface.OnClickListener {
    final CommunityActivity activity;

    OutdatedYesListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // Reuses the store launch, which also dismisses the dialog. finish still runs when no
        // store app is present.
        new NewVersionYesListener(activity).onClick(dialog, whichButton);
        activity.finish();
    }
}
