/*
 * Waits one second on the calling thread and then exports attribution for the activity, using the
 * stored title, detail and selection set.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.export.ProjectExporter;

import java.util.Set;

/**
 * Runs the export after a delay of one second.
 */

final class DelayedPlayRunnable implements Runnable {

    final SoundBoardActivity activity;
    private final String     title;
    private final String     detail;
    private final Set        selections;

    DelayedPlayRunnable(final SoundBoardActivity activity, final String title, final String detail, final Set selections) {
        this.activity = activity;
        this.title = title;
        this.detail = detail;
        this.selections = selections;
    }

    @Override
    public final void run() {
        try {
            // An interruption only prints its stack trace. The export below still runs, just
            // sooner.
            Thread.sleep(1000L);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        ProjectExporter.exportAttribution(activity, activity.appStatus, title, detail, selections);
    }
}
