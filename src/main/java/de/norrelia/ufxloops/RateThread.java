/*
 * Background part of rating: submits the rating and comment for the project's position unless the
 * rating is 0, then sends message 3 so ProjectDetailsHandler closes the progress dialog and, on
 * status 0, refreshes the coin label.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.TrackModel;

final class RateThread extends Thread {
    final RateListener listener;
    private final float rating;
    private final TrackModel project;
    private final String comment;

    RateThread(RateListener listener, float rating, TrackModel project, String comment) {
        this.listener = listener;
        this.rating = rating;
        this.project = project;
        this.comment = comment;
    }

    @Override
    public final void run() {
        if (this.rating != 0.0F) {
            ProjectDetailsActivity.submitRating(this.project.position, this.rating, this.comment);
        }
        this.listener.activity.detailsHandler.sendEmptyMessage(3);
    }
}
