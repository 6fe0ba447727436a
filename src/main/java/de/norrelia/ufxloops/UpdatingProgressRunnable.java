/*
 * Shows or updates a loading dialog with the updatingCoins text on the owner's activity, doing
 * neither while the activity is finishing. An indeterminate dialog is created only when none
 * exists; otherwise the existing dialog's message is replaced.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;

import de.ufxmedia.ufxloops.R;

final class UpdatingProgressRunnable implements Runnable
{
	final CommunityLoadThread owner;
	
	UpdatingProgressRunnable( final CommunityLoadThread owner )
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		if ( ! this.owner.activity.isFinishing() && this.owner.activity.loadingDialog == null )
		{
			this.owner.activity.loadingDialog = ProgressDialog.show(this.owner.activity, "", this.owner.activity.getResources().getString(R.string.updatingCoins), true);
		}
		else if ( ! this.owner.activity.isFinishing() && this.owner.activity.loadingDialog != null )
		{
			this.owner.activity.loadingDialog.setMessage(this.owner.activity.getResources().getString(R.string.updatingCoins));
		}
	}
}
