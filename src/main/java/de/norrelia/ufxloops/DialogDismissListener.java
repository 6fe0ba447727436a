/*
 * Dialog button handler that does nothing beyond dismissing the dialog it was attached to when
 * clicked.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {

    final PatternEditActivity owner;

    DialogDismissListener(PatternEditActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
