/*
 * Shows the quick search layout as soon as the search view gains focus; losing focus leaves its
 * visibility unchanged.
 */
package de.norrelia.ufxloops;

import android.view.View;

final class ProjectSearchFocusListener implements View.OnFocusChangeListener {

	final ProjectChooserActivity activity;
	
	ProjectSearchFocusListener(ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onFocusChange(final View v, final boolean hasFocus) {
		if (hasFocus) {
			activity.quickSearchLayout.setVisibility(View.VISIBLE);
		}
	}

}
