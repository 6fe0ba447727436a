/*
 * Dismisses its dialog and then asks the activity to restore immersive mode through the activity's
 * UI handler.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class CloseDialogClickListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    CloseDialogClickListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        activity.postImmersiveMode(activity.uiHandler);
    }
}
