/*
 * Dialog button handler that first dismisses the dialog and then triggers the community activity's
 * back navigation, so the dialog is closed before leaving.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DismissAndBackListener implements DialogInterface.OnClickListener {

    final CommunityActivity activity;

    DismissAndBackListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        activity.onBackPressed();
    }
}
