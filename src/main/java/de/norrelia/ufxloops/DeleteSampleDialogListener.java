/*
 * Confirms deleting a multi sample: on click it closes the dialog, then passes the multi sample
 * given at construction to the activity's deleteSample.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.MultiSample;

//confirmation listener handing the multi sample to the activity
final class DeleteSampleDialogListener implements DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final MultiSample sample;

	DeleteSampleDialogListener(MultiSampleEditActivity activity, MultiSample sample) {
		super();
		this.activity = activity;
		this.sample = sample;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
		activity.deleteSample(sample);
	}
}
