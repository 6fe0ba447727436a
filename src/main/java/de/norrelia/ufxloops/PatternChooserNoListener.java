/*
 * Turns automation off in the shared AppSession, then finishes the chooser with RESULT_OK. Since
 * the yes listener returns the same result, the caller has to read the session flag to tell the
 * answers apart.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class PatternChooserNoListener implements DialogInterface.OnClickListener {
    final PatternChooserActivity activity;

    PatternChooserNoListener(PatternChooserActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		AppSession.getInstance().isAutomationEnabled = false;
		
		activity.setResult(Activity.RESULT_OK, activity.getIntent());
			
		activity.finish();	
	}
}
