/*
 * Dialog button handler for the settings activity whose click only dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SettingsDismissListener implements DialogInterface.OnClickListener
{
	final SettingsActivity activity;

	SettingsDismissListener( final SettingsActivity activity )
	{
		this.activity = activity;
	}

	public final void onClick( final DialogInterface dialog, final int which )
	{
		dialog.dismiss();
	}
}
