/*
 * Button handler whose whole effect is dismissing the dialog it is attached to; no activity or
 * session data changes.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ProjectDetailsNoCoinsDismissListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsActivity activity;

    ProjectDetailsNoCoinsDismissListener(ProjectDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
