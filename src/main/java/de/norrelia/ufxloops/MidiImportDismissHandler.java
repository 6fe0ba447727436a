/*
 * Handler that, on any message, closes the MIDI import progress dialog if it is showing and then
 * rebuilds the activity's view.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;

/**
 * Dismisses midi import progress dialog 
 */
final class MidiImportDismissHandler extends Handler {
	final MidiImportActivity activity;

	MidiImportDismissHandler(final MidiImportActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			} finally {
				// initView still runs when dismiss throws, because it sits in finally; if the
				// dialog was not showing, the view is not rebuilt.
				activity.initView();
			}
		}
	}
}
