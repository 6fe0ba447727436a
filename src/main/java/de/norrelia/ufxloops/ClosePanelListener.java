/*
 * Dialog button handler that opens the activity's import file chooser and then dismisses the
 * dialog it belongs to.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class ClosePanelListener implements android.content.DialogInterface.OnClickListener {

    final ProjectChooserActivity activity;

    ClosePanelListener(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.openImportFileChooser();
        dialoginterface.dismiss();
    }
}
