/*
 * Click handler that asks for confirmation before deleting the chooser's selected file, wiring OK
 * to DeleteConfirmListener and cancel to DeleteCancelListener.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.view.View;

import de.ufxmedia.ufxloops.R;

final class DeleteFileClickListener implements View.OnClickListener {

	final FileChooserActivity activity;
	
	DeleteFileClickListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		// Without a selection no dialog opens; the file to delete is read again from the activity
		// when OK is pressed.
		if(activity.selectedFile!=null)
		{
			// The dialog uses the activity's popupThemeId and shows the selected file's name as its
			// title.
			new AlertDialog.Builder(activity, activity.popupThemeId)
		    .setTitle(activity.selectedFile.getName())
		    .setMessage(activity.getResources().getString(R.string.delete_file_confirm))
		    .setPositiveButton(activity.getResources().getString(R.string.ok), new DeleteConfirmListener(this))
		    .setNegativeButton(activity.getResources().getString(R.string.cancel), new DeleteCancelListener(this))
		    .show();
			
		}
	}

}
