/*
 * Click handler that returns the selected file's path to the caller as RESULT_PATH with RESULT_OK,
 * releases the player and closes the chooser.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.view.View;

final class ConfirmSelectionListener implements View.OnClickListener {

	final FileChooserActivity activity;
	
	ConfirmSelectionListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		// With no selection the click does nothing and the chooser stays open.
		if(activity.selectedFile!=null)
		{
			activity.getIntent().putExtra("RESULT_PATH",activity.selectedFile.getPath());
	        activity.setResult(Activity.RESULT_OK,activity.getIntent());  
	        // A failing release is ignored so the activity still finishes.
	        try { activity.player.release(); } catch (Exception e) {}
			activity.finish();
		}
	}

}
