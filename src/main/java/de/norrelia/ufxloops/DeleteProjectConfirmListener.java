/*
 * On confirmation shows an indeterminate deleting progress dialog on the activity, then deletes on
 * a new thread through DeleteProjectRunnable, which signals activity.handler with message 1 when
 * done.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;

final class DeleteProjectConfirmListener
        implements DialogInterface.OnClickListener {
    final ProjectChooserActivity activity;

    DeleteProjectConfirmListener(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.app_name), this.activity.getResources().getString(R.string.deleting_please_wait), true);
        new Thread(new DeleteProjectRunnable(this)).start();
    }
}
