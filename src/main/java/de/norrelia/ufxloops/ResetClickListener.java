/*
 * Deletes the part held in the application session, using the activity's static delete routine,
 * when its dialog button is clicked.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

/**
 * This class represents the click listener for resetting a part.
 */

final class ResetClickListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    ResetClickListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The part comes from the session singleton rather than from the activity, so it must be
        // set before the dialog is clicked.
        SoundBoardActivity.deletePart(activity, AppSession.getInstance().part);
    }
}
