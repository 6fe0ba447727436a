/*
 * Confirm handler of the rating dialog: it closes the dialog, reads the comment and star rating,
 * shows a loading progress dialog and starts RateThread with those values.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.TrackModel;

final class RateListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsActivity activity;
    private final EditText commentField;
    private final RatingBar ratingBar;
    private final TrackModel project;

    RateListener(ProjectDetailsActivity activity, EditText commentField, RatingBar ratingBar, TrackModel project) {
        this.activity = activity;
        this.commentField = commentField;
        this.ratingBar = ratingBar;
        this.project = project;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Values are read here, before the thread starts, so RateThread never touches the widgets.
        String comment = this.commentField.getText().toString();
        float rating = this.ratingBar.getRating();
        // Kept in activity.progressDialog so ProjectDetailsHandler can close it once RateThread
        // sends message 3.
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getResources().getString(R.string.loading), true);

        Thread thread = new RateThread(this, rating, this.project, comment);
        thread.start();
    }
}
