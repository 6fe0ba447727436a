/*
 * Dialog button handler that clears the session's current project by setting it to null, then
 * dismisses the dialog, leaving no project selected.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.AppSession;

final class ProjectClearListener implements android.content.DialogInterface.OnClickListener {

    final ProjectChooserActivity activity;

    ProjectClearListener(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        AppSession.getInstance().setProject((Project) null);
        dialoginterface.dismiss();
    }
}
