/*
 * Dialog button handler that checks which of four radio buttons is selected and passes the stored
 * view to the matching add method on the slot edit activity, then closes the dialog. The checked
 * state is read when the button is clicked, not when the listener is built.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

final class AddTypeDialogListener implements DialogInterface.OnClickListener
{
	final SlotEditActivity activity;
	private final RadioButton melodicButton;
	private final View view;
	private final RadioButton drumsButton;
	private final RadioButton percussionButton;
	private final RadioButton samplerButton;
	
	AddTypeDialogListener( final SlotEditActivity activity, final RadioButton melodicButton, final View view, final RadioButton drumsButton, final RadioButton percussionButton, final RadioButton samplerButton )
	{
		this.activity = activity;
		this.melodicButton = melodicButton;
		this.view = view;
		this.drumsButton = drumsButton;
		this.percussionButton = percussionButton;
		this.samplerButton = samplerButton;
	}
	
	public final void onClick( final DialogInterface dialog, final int which )
	{
        // Buttons are tested in a fixed order and only the first checked one acts; if none is
        // checked, no add method runs.
        if ( this.melodicButton.isChecked() )
        {
        	this.activity.onAddMelodic( this.view );
        }
        else if ( this.drumsButton.isChecked() )
        {
        	this.activity.onAddDrums( this.view );
        }
        else if ( this.percussionButton.isChecked() )
        {
        	this.activity.onAddPercussion( this.view );
        }
        else if ( this.samplerButton.isChecked() )
        {
        	this.activity.onAddSampler( this.view );
        }
        // The dialog is dismissed on every path, including when nothing was selected.
        dialog.dismiss();
	}
}
