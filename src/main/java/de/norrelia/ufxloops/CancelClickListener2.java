package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Cancel button handler with an empty body; the dialog closes without any state changing.
 */
final class CancelClickListener2 implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    CancelClickListener2(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
    }
}
