/*
 * Saves the project, sets the session's muted flag and runs the activity's plain back-press
 * behaviour before dismissing the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    ConfirmDialogClickListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Saving comes first, so the project is stored before the activity handles the back press.
        activity.saveProject();
        AppSession.getInstance().isMuted = true;
        SoundBoardActivity.callSuperBackPressed(activity);
        dialogInterface.dismiss();
    }
}
