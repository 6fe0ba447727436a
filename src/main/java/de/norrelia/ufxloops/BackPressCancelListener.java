/*
 * Cancelling the dialog is forwarded to the details activity's onBackPressed, so a cancel is
 * handled exactly like a Back press.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class BackPressCancelListener
        implements DialogInterface.OnCancelListener {
    final ProjectDetailsActivity activity;

    BackPressCancelListener(ProjectDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.onBackPressed();
    }
}
