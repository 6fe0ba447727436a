/*
 * Dialog button handler whose click only dismisses the dialog and changes nothing on the sample
 * editor.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleShareCancelListener implements DialogInterface.OnClickListener {

    final SampleEditActivity activity;

    SampleShareCancelListener(final SampleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

}
