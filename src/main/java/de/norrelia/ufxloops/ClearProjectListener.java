/*
 * On a dialog click it empties the activity's midiChannels and patternsByPart collections, sets
 * the session project to null and then dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class ClearProjectListener implements DialogInterface.OnClickListener {

	final ProjectChooserActivity activity;

	ClearProjectListener(ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.midiChannels.clear();
		activity.patternsByPart.clear();
		AppSession.getInstance().setProject(null);
		dialog.dismiss();
	}

}
