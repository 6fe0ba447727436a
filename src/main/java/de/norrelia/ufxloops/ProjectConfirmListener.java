/*
 * After confirmation it dismisses the dialog first and then hands the project given at
 * construction to ProjectChooserActivity.startUpload.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Project;

final class ProjectConfirmListener implements DialogInterface.OnClickListener {

	private final Project project;
	final ProjectChooserActivity activity;
	
	ProjectConfirmListener(ProjectChooserActivity activity, Project project) {
		this.activity = activity;
		this.project = project;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		ProjectChooserActivity.startUpload(activity, project);
	}
	
}
