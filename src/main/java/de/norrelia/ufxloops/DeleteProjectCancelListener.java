/*
 * Click handler that takes no action, so choosing this button leaves projects, dialogs and session
 * state unchanged.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DeleteProjectCancelListener
        implements DialogInterface.OnClickListener {
    final ProjectChooserActivity activity;

    DeleteProjectCancelListener(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
