/*
 * Starts an append import. It closes the choice dialog, shows an indeterminate progress dialog
 * stored in the activity's importDialog, and runs ImportAppendTask on a new thread so the UI
 * thread stays free.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;

import java.util.List;

//listener for starting append import, waiting dialog and task
final class ImportAppendDialogListener implements
		DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final List samples;

	ImportAppendDialogListener(MultiSampleEditActivity activity,
			List samples) {
		super();
		this.activity = activity;
		this.samples = samples;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The activity's handler closes and clears importDialog when the task sends its message.
		activity.importDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name),
				activity.getResources().getString(R.string.importing_please_wait), true);
		new Thread(new ImportAppendTask(this, samples)).start();		
	}
}
