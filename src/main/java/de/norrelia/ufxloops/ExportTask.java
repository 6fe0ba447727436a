/*
 * Background job that exports the session's current project with the chosen mode and that
 * project's last export time. It then posts message 17 to the activity's handler so the UI thread
 * can follow up.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.core.AppSession;

final class ExportTask implements Runnable {

    private final int exportMode;
    final ProjectChooserActivity activity;

    ExportTask(ProjectChooserActivity activity, int i) {
        this.activity = activity;
        exportMode = i;
    }

    @Override
    public final void run() {
        ProjectExporter.exportProject(activity, AppSession.getInstance().project, exportMode, AppSession.getInstance().project.getLastExportAt(), activity.appStatus, false);
        activity.handler.sendEmptyMessage(17);
    }
}
