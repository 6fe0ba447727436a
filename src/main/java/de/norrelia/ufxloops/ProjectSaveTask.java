/*
 * Background job that runs ProjectChooserActivity.copyProjectContent with the project captured by
 * the save dialog. It then posts message 1 to the activity's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Project;

final class ProjectSaveTask implements Runnable {

    private final Project project;
    final ProjectSaveListener parent;

    ProjectSaveTask(ProjectSaveListener parent, Project project) {
        this.parent = parent;
        this.project = project;
    }

    @Override
    public final void run() {
        ProjectChooserActivity.copyProjectContent(parent.activity, project);
        parent.activity.handler.sendEmptyMessage(1);
    }
}
