/*
 * Confirm handler of a three-way radio dialog. It turns the checked button into an export index,
 * passes that index to ProjectChooserActivity.exportProject and closes the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.RadioButton;

final class ChoiceIndexListener implements DialogInterface.OnClickListener {

    private final RadioButton firstButton;
    private final RadioButton secondButton;
    private final RadioButton thirdButton;
    final ProjectChooserActivity activity;

    ChoiceIndexListener(ProjectChooserActivity activity, RadioButton firstButton, RadioButton secondButton, RadioButton thirdButton) {
        this.activity = activity;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Index 0 means that no button is checked. Otherwise the index is 1 to 3 for the first
        // checked button in order, so if several were checked the earliest one wins.
        int index = 0;
        if(firstButton.isChecked())
            index = 1;
        else
        if(secondButton.isChecked())
            index = 2;
        else
        if(thirdButton.isChecked())
            index = 3;
        ProjectChooserActivity.exportProject(activity, index);
        dialoginterface.dismiss();
    }
}
