/*
 * OK handler of the re-login notice from ProjectDetailsHandler; it only dismisses the dialog, as
 * the token is already cleared.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ProjectDetailsReloginDismissListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsHandler handler;

    ProjectDetailsReloginDismissListener(ProjectDetailsHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
