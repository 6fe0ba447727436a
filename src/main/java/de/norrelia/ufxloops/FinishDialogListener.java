/*
 * Reward dialog button used when returnExtra is set: closes the dialog, then finishes the activity
 * reached through the CommunityMessageHandler.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class FinishDialogListener implements DialogInterface.OnClickListener {
    final CommunityMessageHandler handler;

    FinishDialogListener(CommunityMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        handler.activity.finish();
    }
}
