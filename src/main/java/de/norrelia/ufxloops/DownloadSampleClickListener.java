/*
 * Confirms a sample download from a dialog. It reads the typed description and the star rating,
 * shows a loading dialog and disables the download button with its disabled look. It then starts a
 * SampleDownloadThread, which reaches the activity through this listener's activity field.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.TrackModel;

final class DownloadSampleClickListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;
	private final EditText nameField;
	private final RatingBar ratingBar;
	private final View button;
	private final TrackModel sample;

	DownloadSampleClickListener(final MultiSampleChooserActivity activity, final EditText nameField, final RatingBar ratingBar, final View button, final TrackModel sample) {
		this.activity = activity;
		this.nameField = nameField;
		this.ratingBar = ratingBar;
		this.button = button;
		this.sample = sample;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
		String desc = nameField.getText().toString();
		final float vote = ratingBar.getRating();
		// The dialog is stored on the activity because MultiSampleChooserHandler dismisses
		// activity.progressDialog when the thread sends message 2.
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading), true);
		// Further taps on this button stay blocked from here until something re-enables it.
		button.setEnabled(false);
		button.setBackgroundResource(R.drawable.btn_green_disabled);
		new SampleDownloadThread(this, vote, sample, desc).start();
	}
}
