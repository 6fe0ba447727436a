/*
 * On confirmation, dismisses the dialog, deletes the pattern given at construction, and then
 * reloads the chooser list so the deleted row disappears.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Pattern;

final class PatternDeleteConfirmListener implements DialogInterface.OnClickListener {
    final PatternChooserActivity activity;
	private final Pattern pattern;

    PatternDeleteConfirmListener(PatternChooserActivity activity, Pattern pattern) {
        this.activity = activity;
		this.pattern = pattern;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.delete(pattern);
		activity.loadList();
	}
}
