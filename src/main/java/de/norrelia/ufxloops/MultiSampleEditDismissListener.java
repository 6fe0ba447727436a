/*
 * Dismisses the dialog on click; the multi-sample editor activity it holds is not touched.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class MultiSampleEditDismissListener implements DialogInterface.OnClickListener {
    final MultiSampleEditActivity activity;

    MultiSampleEditDismissListener(MultiSampleEditActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
