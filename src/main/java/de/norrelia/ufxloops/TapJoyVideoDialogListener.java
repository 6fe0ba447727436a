/*
 * Dialog button listener that closes the dialog first and then calls onTapJoyVideo(null) on the
 * owning BaseActivity.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class TapJoyVideoDialogListener implements DialogInterface.OnClickListener {
    final BaseActivity owner;

    TapJoyVideoDialogListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.onTapJoyVideo(null);
    }
}
