/*
 * Runs loadDetails off the UI thread, then sends message 1 so ProjectDetailsHandler closes the
 * progress dialog and, on status 0, populates the screen.
 */
package de.norrelia.ufxloops;

final class LoadProjectThread extends Thread {
    final ProjectDetailsActivity activity;

    LoadProjectThread(ProjectDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProjectDetailsActivity.loadDetails(this.activity);
        this.activity.detailsHandler.sendEmptyMessage(1);
    }
}
