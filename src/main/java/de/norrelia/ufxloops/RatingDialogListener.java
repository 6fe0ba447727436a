/*
 * Submit button of the rating dialog for a community item: it reads the comment and star rating,
 * closes the dialog, shows a loading progress dialog and starts RatingSubmitThread. Unlike the
 * download listener, it disables no button and charges no coins; the handler closes the progress
 * dialog on message 300.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.MixModel;

final class RatingDialogListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	private final EditText commentInput;
	private final RatingBar ratingBar;
	private final MixModel item;
	
	RatingDialogListener(ProjectChooserActivity activity, 
			final EditText commentInput, final RatingBar ratingBar, final MixModel item) {
		this.activity = activity;
		this.commentInput = commentInput;
		this.ratingBar = ratingBar;
		this.item = item;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		final String comment = commentInput.getText().toString();
		final float rating = ratingBar.getRating();
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading), true); //$NON-NLS-1$
		new RatingSubmitThread(this, rating, item, comment).start();
	}
	
}
