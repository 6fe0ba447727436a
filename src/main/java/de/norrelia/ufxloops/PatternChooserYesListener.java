/*
 * Turns automation on in the shared AppSession and finishes the chooser with RESULT_OK and its own
 * intent. The no listener returns the same result code, so only the flag differs.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.DialogInterface;

import de.norrelia.ufxloops.core.AppSession;

final class PatternChooserYesListener implements DialogInterface.OnClickListener {
    final PatternChooserActivity activity;

    PatternChooserYesListener(PatternChooserActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		AppSession.getInstance().isAutomationEnabled = true;
		
		activity.setResult(Activity.RESULT_OK, activity.getIntent());
	
		activity.finish();	
	}
}
