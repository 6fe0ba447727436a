/*
 * Confirm handler of a rate-and-download dialog: on click it closes the dialog, reads the comment
 * and star rating, shows a loading progress dialog, disables the download button and starts
 * DownloadThread with those values.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.TrackModel;

final class DownloadRateListener
        implements DialogInterface.OnClickListener {
    final ProjectDetailsActivity activity;
    private final EditText commentField;
    private final RatingBar ratingBar;
    private final View button;
    private final TrackModel project;

    DownloadRateListener(ProjectDetailsActivity activity, EditText commentField, RatingBar ratingBar, View button, TrackModel project) {
        this.activity = activity;
        this.commentField = commentField;
        this.ratingBar = ratingBar;
        this.button = button;
        this.project = project;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Values are read here, before the thread starts, so DownloadThread never touches the
        // widgets.
        String comment = this.commentField.getText().toString();
        float rating = this.ratingBar.getRating();
        // Stored on the activity so ProjectDetailsHandler can dismiss it when DownloadThread sends
        // message 2.
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getResources().getString(R.string.loading), true);

        // Disabled before the thread starts, so the button cannot start a second download while
        // this one runs.
        this.button.setEnabled(false);
        this.button.setBackgroundResource(R.drawable.btn_green_disabled);

        Thread thread = new DownloadThread(this, rating, this.project, comment);
        thread.start();
    }
}
