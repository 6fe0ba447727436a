/*
 * Reward dialog button used when returnExtra is not set: closes the dialog and, unlike
 * FinishDialogListener, leaves the activity open.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class RewardDismissListener implements DialogInterface.OnClickListener {
    final CommunityMessageHandler handler;

    RewardDismissListener(CommunityMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
