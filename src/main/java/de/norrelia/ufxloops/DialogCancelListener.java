/*
 * Dialog button handler whose only effect is to dismiss the dialog it is attached to, so the
 * button just closes it.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

    final PatternEditActivity owner;

    DialogCancelListener(PatternEditActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
