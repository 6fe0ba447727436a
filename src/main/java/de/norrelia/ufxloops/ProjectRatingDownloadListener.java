/*
 * Download button of the rating dialog: it reads the comment and star rating, closes the dialog,
 * shows a loading progress dialog, disables the download button and starts ProjectDownloadThread
 * with these values. The handler dismisses the progress dialog when message 200 arrives.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.MixModel;

final class ProjectRatingDownloadListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	private final EditText commentInput;
	private final RatingBar ratingBar;
	private final View downloadButton;
	private final MixModel item;
	
	ProjectRatingDownloadListener(ProjectChooserActivity activity, final EditText commentInput,
			final RatingBar ratingBar, final View downloadButton, final MixModel item) {
		this.activity = activity;
		this.commentInput = commentInput;
		this.ratingBar = ratingBar;
		this.downloadButton = downloadButton;
		this.item = item;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Text and rating are read here on the UI thread, so the worker thread receives plain
		// values instead of touching the views.
		final String comment = commentInput.getText().toString();
		final float rating = ratingBar.getRating();
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading), true); //$NON-NLS-1$
		// Disabled and shown greyed out before the thread starts, so a second tap cannot start
		// another download of the same item.
		downloadButton.setEnabled(false);
		downloadButton.setBackgroundResource(R.drawable.btn_green_disabled);
		new ProjectDownloadThread(this, rating, item, comment).start();
	}

}
