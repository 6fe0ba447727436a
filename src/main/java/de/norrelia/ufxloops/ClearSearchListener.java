/*
 * Click handler that clears the search through the activity, empties the name field and puts input
 * focus back on it.
 */
package de.norrelia.ufxloops;

import android.view.View;

final class ClearSearchListener implements View.OnClickListener {

	final FileChooserActivity activity;
	
	ClearSearchListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		activity.clearSearch();
		activity.nameInput.setText("");
		activity.nameInput.requestFocus();
	}

}
