/*
 * Closes the slot dialog on click and then posts immersive mode back through the sound board
 * activity's UI handler, just like the general cancel listener.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class CancelSlotDialogListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    CancelSlotDialogListener(final SoundBoardActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        activity.postImmersiveMode(activity.uiHandler);
    }

}
