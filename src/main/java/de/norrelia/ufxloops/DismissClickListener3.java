package de.norrelia.ufxloops;

import android.content.DialogInterface;

/**
 * Closes the dialog and nothing else.
 */
final class DismissClickListener3 implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;

	DismissClickListener3(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
