/*
 * Dialog button handler that only dismisses its dialog. Pressing the button closes the dialog and
 * changes nothing else.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DialogCloseListener implements DialogInterface.OnClickListener {

    final PatternEditActivity owner;

    DialogCloseListener(PatternEditActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
