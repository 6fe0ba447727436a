/*
 * Receives the what codes sent by the import, SFZ and upload tasks and updates the activity. Every
 * message first closes any open import progress dialog, and the code then picks the action.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;

//the handler instance, performing UI actions for messages sent from background threads
final class SampleImportHandler extends Handler {

	final MultiSampleEditActivity activity;

	SampleImportHandler(MultiSampleEditActivity activity) {
		super();
		this.activity = activity;
	}

	
	@Override
	public final void handleMessage(Message msg) {

		// dismiss may throw; the finally block clears the field either way, so later messages skip
		// this step.
		if (activity.importDialog != null && activity.importDialog.isShowing()) {
			try {
				activity.importDialog.dismiss();
			} catch (Exception e) {
				// ignore
			} finally {
				activity.importDialog = null;
			}
		}
		// Code 1 follows an import and reloads the notes and list. Code 67 shows the
		// upload-prepared toast. Codes 11 and 12 reload and report SFZ success, with 12 adding a
		// consistency warning. Any other code only closes the dialog.
		if (msg.what == 1) {
			activity.populateNotes();
			activity.refreshSampleList();
		} else if (msg.what == 67) {
			Toast msg2 = Toast.makeText(activity, activity.getResources().getString(
					R.string.uploadPrepared), Toast.LENGTH_SHORT);
			msg2.show();
		} else if (msg.what == 11) {
			activity.populateNotes();
			activity.refreshSampleList();
			activity.showMessageDialog("SFZ Import", "SFZ import success.");
		} else if (msg.what == 12) {
			activity.populateNotes();
			activity.refreshSampleList();
			activity.showMessageDialog("SFZ Import",
					"SFZ import success with consistency warnings.");
		}
	}
	
}
