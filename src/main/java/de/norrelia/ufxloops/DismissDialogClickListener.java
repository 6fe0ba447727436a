package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * This class implements an on click listener that dismisses its dialog.
 */

final class DismissDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Closes the dialog; the parent activity is stored but not used.
     */
    final BaseActivity parent;

    DismissDialogClickListener(BaseActivity activity) {
        this.parent = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
