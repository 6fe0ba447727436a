/*
 * Handles taps in the project list: in listMode 1, and only while projectLoaded is false, it marks
 * a project as loaded, makes the tapped entry the session project and starts loading community
 * projects.
 */
package de.norrelia.ufxloops;

import android.view.View;
import android.widget.AdapterView;

import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.AppSession;

final class ProjectItemClickListener implements AdapterView.OnItemClickListener {

	final ProjectChooserActivity activity;

	ProjectItemClickListener(ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
		// A null entry at the tapped position is ignored, and markProjectLoaded runs before the
		// session project is set.
		if (activity.listMode == 1 && !activity.projectLoaded
				&& activity.projects.get(position) != null) {
			ProjectChooserActivity.markProjectLoaded(activity);
			AppSession.getInstance().setProject((Project) activity.projects.get(position));
			final String msg = "Set Project: " + AppSession.getInstance().project.getName() + "on App instance."; //$NON-NLS-1$ //$NON-NLS-2$
			activity.loadCommunityProjects();
		}
	}

}
