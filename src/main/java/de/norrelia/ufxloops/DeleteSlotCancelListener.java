/*
 * Holds the activity, but its click handler is empty, so a click runs no code of this class.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DeleteSlotCancelListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    DeleteSlotCancelListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
    }
}
