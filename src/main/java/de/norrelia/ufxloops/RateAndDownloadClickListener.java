/*
 * Confirms the rate dialog: dismisses it, reads the description and rating, shows a loading dialog
 * stored on the activity and starts RateDownloadThread. That thread's message 3 makes
 * MultiSampleChooserHandler close the loading dialog. Unlike DownloadSampleClickListener, this
 * listener disables no button and spends no coins.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.TrackModel;

final class RateAndDownloadClickListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;
	private final EditText nameField;
	private final RatingBar ratingBar;
	private final TrackModel sample;

	RateAndDownloadClickListener(final MultiSampleChooserActivity activity, final EditText nameField, final RatingBar ratingBar, final TrackModel sample) {
		this.activity = activity;
		this.nameField = nameField;
		this.ratingBar = ratingBar;
		this.sample = sample;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
		String desc = nameField.getText().toString();
		final float vote = ratingBar.getRating();
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading), true);
		new RateDownloadThread(this, vote, sample, desc).start();
	}
}
