/*
 * Loads every part of the given project from the database into the activity's part collection,
 * then sends message 1 to the activity's UI handler. It sets the sample cache's active part first.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.SampleCache;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.Iterator;

/**
 * Background job that loads the samples of every part of a project and then
 * notifies the UI handler.
 */

final class LoadProjectRunnable implements Runnable {

    final SoundBoardActivity activity;
    private final Project project;

    LoadProjectRunnable(final SoundBoardActivity activity, final Project project) {
        this.activity = activity;
        this.project = project;
    }

    @Override
    public final void run() {
        // The active part is set from the activity's current part before any part of the project
        // is read.
        SampleCache.INSTANCE.setActivePart(activity.currentPart);
        Iterator<Part> it = project.getPartsAsList().iterator();
        // The loop reads parts until the iterator is exhausted, and it has only one exit: the
        // message below is sent once after the last part.
        while (true) {
            if (it.hasNext()) {
                Part part = it.next();
                SampleUtils.readPartFromDB(part, activity.allParts, activity.appStatus);
            } else {
                activity.uiHandler.sendEmptyMessage(1);
                return;
            }
        }
    }
}
