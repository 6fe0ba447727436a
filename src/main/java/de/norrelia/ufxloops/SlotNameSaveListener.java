/*
 * Save button handler for the recording name dialog that requires a non-empty name, then saves the
 * voice recording with its name and description and dismisses the dialog. An empty name sets an
 * error on the input field and skips both the save and the dismiss.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;

final class SlotNameSaveListener implements DialogInterface.OnClickListener
{
	private final EditText input;
	private final EditText narrative;
	final SlotEditActivity activity;

	SlotNameSaveListener( final SlotEditActivity activity, final EditText input, final EditText narrative )
	{
		this.activity = activity;
		this.input = input;
		this.narrative = narrative;
	}

	public final void onClick( final DialogInterface dialog, final int which )
	{
		boolean broken = false;
        // Appending an empty string turns each Editable's text into a String.
        final String name = this.input.getText() + "";
        final String narr = this.narrative.getText() + "";

        if ( "".equals(name) )
        {
            this.input.setError(this.activity.getResources().getString(R.string.name_is_null));
            broken = true;
        }

        if ( ! broken )
        {
            SlotEditActivity.saveVoiceRecording(this.activity, name, narr );
            dialog.dismiss();
        }
	}
}
