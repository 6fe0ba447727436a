/*
 * Empty dialog button handler for the file chooser; any closing of the dialog is left to the
 * dialog itself.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class FileChooserCancelListener implements DialogInterface.OnClickListener
{
	final FileChooserActivity activity;

	FileChooserCancelListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int whichButton)
	{
	}
}
