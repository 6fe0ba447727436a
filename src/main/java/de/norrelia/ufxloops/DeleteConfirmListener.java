/*
 * Positive-button handler for the delete confirmation: stops playback if running, then has the
 * activity delete its selected file.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final DeleteFileClickListener parent;

	DeleteConfirmListener(DeleteFileClickListener parent)
	{
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Any exception from the player is swallowed so the deletion below still runs.
		try {
			if (parent.activity.player != null && parent.activity.player.isPlaying()) {
				parent.activity.player.stop();
			}
		} catch (Exception e) {
		}
		parent.activity.deleteFile(parent.activity.selectedFile);
	}

}
