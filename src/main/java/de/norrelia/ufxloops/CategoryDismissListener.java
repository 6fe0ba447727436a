/*
 * Dialog button handler for the category chooser that only dismisses the dialog it was clicked on.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class CategoryDismissListener implements DialogInterface.OnClickListener
{
	final CategoryChooserActivity activity;

	CategoryDismissListener(CategoryChooserActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
