/*
 * Background job that reloads the session project's parts and refills the shared pendingSamples
 * list from part 0. It then posts message 2 to the activity's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.List;

final class LoadPartTask implements Runnable {

    final ProjectChooserActivity activity;

    LoadPartTask(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Part part;
        AppSession.getInstance().project.readParts(activity.appStatus);
        part = AppSession.getInstance().project.getPart(0);
        List list = AppSession.getInstance().pendingSamples;
        // The list is cleared before the null check, so samples from an earlier load never
        // survive. It stays empty when the project has no part 0.
        list.clear();
        if(part != null) {
            SampleUtils.readPartFromDB(part, list, activity.appStatus);
        }
        activity.handler.sendEmptyMessage(2);
    }
}
