/*
 * Background job that imports a project from a LoopPackInfo's title, description and enabled flag,
 * with the other flags fixed. It stores the result on the activity and then posts message 16 to
 * its handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.export.LoopPackInfo;
import de.norrelia.ufxloops.export.ProjectExporter;

final class LoadEntryTask implements Runnable {

    private final LoopPackInfo sourceEntry;
    final ProjectChooserActivity activity;

    LoadEntryTask(ProjectChooserActivity activity, LoopPackInfo sourceEntry) {
        this.activity = activity;
        this.sourceEntry = sourceEntry;
    }

    @Override
    public final void run() {
        LoopPackInfo looppackinfo = ProjectExporter.importProject(false, false, sourceEntry.title, sourceEntry.description, sourceEntry.enabled, false, false, activity.appStatus);
        activity.importResult = looppackinfo;
        activity.handler.sendEmptyMessage(16);
    }
}
