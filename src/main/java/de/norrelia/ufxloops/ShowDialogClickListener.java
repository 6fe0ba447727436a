/*
 * On click, clears the slot held in the application session through the activity. Despite its
 * name, it shows no dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class ShowDialogClickListener implements DialogInterface.OnClickListener {

    ShowDialogClickListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    final SoundBoardActivity activity;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        activity.clearSlot(AppSession.getInstance().slot);
    }
}
