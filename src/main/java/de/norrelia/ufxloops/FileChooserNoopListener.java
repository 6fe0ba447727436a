/*
 * Empty dialog button handler for the file chooser that takes no action on click.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class FileChooserNoopListener implements DialogInterface.OnClickListener
{
	final FileChooserActivity activity;

	FileChooserNoopListener(FileChooserActivity activity)
	{
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {}

}
