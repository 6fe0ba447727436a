/*
 * Runs the activity's search with the search field when the keyboard's search action fires and
 * reports the event as consumed. Any other action returns false so default handling continues.
 */
package de.norrelia.ufxloops;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final MultiSampleChooserActivity activity;

	SearchEditorActionListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		boolean consumed = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			activity.onSearch(activity.searchField);
			consumed = true;
		}
		return consumed;
	}
}
