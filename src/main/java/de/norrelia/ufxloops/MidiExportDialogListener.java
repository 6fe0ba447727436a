/*
 * Confirms a MIDI export: on click it closes the question dialog, shows an indeterminate progress
 * dialog and hands the project to a MidiExportThread on a new thread.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Project;

final class MidiExportDialogListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;
	
	private final Project project;

    MidiExportDialogListener(ProjectChooserActivity activity, Project project) {
		this.activity = activity;
    	this.project = project;
    }
    
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Stored on the activity so that ProjectChooserHandler can dismiss it when the export
		// thread sends message 900.
		activity.progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.midiexport), activity.getResources().getString(R.string.exporting), true);
		// MidiExportThread is a Runnable, so it is wrapped in a plain Thread here.
		new Thread(new MidiExportThread(this, project)).start();
	}
	
}
