package de.norrelia.ufxloops;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Update now" on the outdated-version notice: opens this app's store page and leaves the
 * community screen, which this version can no longer use.
 */
final class OutdatedYesListener implements DialogInterface.OnClickListener {
    final CommunityActivity activity;

    OutdatedYesListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
        activity.finish();
    }
}
