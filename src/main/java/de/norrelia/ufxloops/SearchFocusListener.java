/*
 * Shows the quick-search layout when the watched view gains focus; losing focus leaves the layout
 * as it is.
 */
package de.norrelia.ufxloops;

import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {
	final MultiSampleChooserActivity activity;

	SearchFocusListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(final View v, final boolean hasFocus) {
		if (hasFocus) {
			activity.quickSearchLayout.setVisibility(View.VISIBLE);
		}
	}
}
