/*
 * Starts a replace import. It closes the choice dialog, shows an indeterminate progress dialog
 * held in importDialog, and runs ImportReplaceTask on a new thread so the UI thread stays free.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;

import java.util.List;

//dialog listener starting the import process
final class ImportReplaceDialogListener implements
		DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final List samples;

	ImportReplaceDialogListener(MultiSampleEditActivity activity, 
			List samples) {
		super();
		this.activity = activity;
		this.samples = samples;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.importDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name),
				activity.getResources().getString(R.string.importing_please_wait), true);
		new Thread(new ImportReplaceTask(this, samples)).start();
	}
}
