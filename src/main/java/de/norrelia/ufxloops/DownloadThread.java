/*
 * Background work for a download: submits the rating if one was chosen, subtracts project.length
 * from the session's loadCount (shown as Coins), marks the project downloaded and pending, starts
 * CommunityService with the download extra, then sends message 2 to the details handler.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.library.TrackModel;

final class DownloadThread extends Thread {
    final DownloadRateListener listener;
    private final float rating;
    private final TrackModel project;
    private final String comment;

    DownloadThread(DownloadRateListener listener, float rating, TrackModel project, String comment) {
        this.listener = listener;
        this.rating = rating;
        this.project = project;
        this.comment = comment;
    }

    @Override
    public final void run() {
        // A rating of 0 means no stars were chosen, so nothing is submitted.
        if (this.rating != 0.0F) {
            ProjectDetailsActivity.submitRating(this.project.position, this.rating, this.comment);
        }
        // Example: a loadCount of 100 and a length of 30 leaves 70.
        AppSession.getInstance().loadCount -= this.project.length;
        ProjectDetailsActivity.updateDownloaded(this.listener.activity, this.project.position);
        AppSession.getInstance().markPending(this.project.cacheKey);
        Intent intent = new Intent(this.listener.activity, CommunityService.class);
        intent.putExtra("download", true);
        this.listener.activity.startService(intent);

        this.listener.activity.detailsHandler.sendEmptyMessage(2);
    }
}
