/*
 * Click handler that releases the media player, ignoring any release error, and closes the chooser
 * without setting a result here.
 */
package de.norrelia.ufxloops;

import android.view.View;

final class ReleaseAndRefreshListener implements View.OnClickListener {

	final FileChooserActivity activity;
	
	ReleaseAndRefreshListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		try { activity.player.release(); } catch (Exception e) {}
		activity.finish();
	}

}
