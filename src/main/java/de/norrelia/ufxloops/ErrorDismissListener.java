/*
 * Button handler for the unavailable-message dialog built in ProjectDetailsHandler; clicking only
 * dismisses that dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ErrorDismissListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsHandler handler;

    ErrorDismissListener(ProjectDetailsHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
