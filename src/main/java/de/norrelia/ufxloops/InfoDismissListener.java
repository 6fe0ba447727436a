/*
 * Dialog click listener that only dismisses the dialog on any button; the BaseActivity it receives
 * is stored in a field.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class InfoDismissListener implements DialogInterface.OnClickListener {
    final BaseActivity owner;

    InfoDismissListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
