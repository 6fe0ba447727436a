/*
 * Dialog button handler for the file chooser that only dismisses the dialog it was clicked on.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class FileChooserDismissListener implements DialogInterface.OnClickListener
{
	final FileChooserActivity activity;

	FileChooserDismissListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
