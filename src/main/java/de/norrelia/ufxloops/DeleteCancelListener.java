/*
 * Negative-button handler for the delete confirmation dialog; it does nothing, so cancelling
 * leaves the file untouched.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener
{
	final DeleteFileClickListener parent;

	DeleteCancelListener(DeleteFileClickListener parent)
	{
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}

}
