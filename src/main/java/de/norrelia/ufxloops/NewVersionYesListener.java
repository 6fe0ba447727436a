package de.norrelia.ufxloops;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Update now" on the new-version notice: opens this app's store page. The screen stays, as the
 * current version still works for the days left.
 */
final class NewVersionYesListener implements DialogInterface.OnClickListener {
    final CommunityActivity activity;

    NewVersionYesListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Opening a market: URI needs an app that handles it. Without one, startActivity throws,
        // and the tap then only closes the dialog.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }
}
