/*
 * Dialog button handler for the slot editor whose click only dismisses the dialog and touches no
 * activity state.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final SampleInSlotEditActivity activity;

    DismissListener(final SampleInSlotEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
