/*
 * Only dismisses its dialog when clicked. The stored activity is not read here.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SoundBoardNewsDismissListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    SoundBoardNewsDismissListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
