/*
 * Dialog click listener whose only action is to dismiss the clicked dialog; the given BaseActivity
 * is kept in a field.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DialogDismissListener3 implements DialogInterface.OnClickListener {
    final BaseActivity owner;

    DialogDismissListener3(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
