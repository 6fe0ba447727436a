/*
 * Ignores the click entirely; the activity reference it keeps is never read.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class UnusedSamplesCancelListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;

	UnusedSamplesCancelListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		// do nothing
	}
}
