/*
 * Runs the activity's search when the keyboard's search action fires on the search field.
 */
package de.norrelia.ufxloops;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ProjectSearchActionListener implements TextView.OnEditorActionListener {

	final ProjectChooserActivity activity;

	ProjectSearchActionListener(ProjectChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// Returning true only for IME_ACTION_SEARCH consumes that action; every other action is
		// left to the default editor handling.
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			activity.onSearch(activity.searchField);
			handled = true;
		}
		return handled;
	}

}
