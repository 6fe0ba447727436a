/*
 * Dialog button handler that just dismisses the clicked dialog and leaves the details activity's
 * state as it was.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DetailsDismissListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsActivity activity;

    DetailsDismissListener(ProjectDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
