/*
 * Same dialog handling as the slot apply listener, except that the user stays on the board: once
 * the slot, rack and part are written and committed, the dialog closes and immersive mode is
 * reapplied. Fields are read as text and the group is parsed as an integer. Only a parse failure
 * stops the apply, leaving the error shown on the group field.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class SlotEditApplyQuietListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;
    private final EditText rackNameField;
    private final EditText slotNameField;
    private final EditText groupField;
    private final Slot slot;
    private final CheckBox loopedBox;
    private final CheckBox stackedBox;

    SlotEditApplyQuietListener(final SoundBoardActivity activity,
                               final EditText rackNameField,
                               final EditText slotNameField,
                               final EditText groupField,
                               final Slot slot,
                               final CheckBox loopedBox,
                               final CheckBox stackedBox) {
        this.activity = activity;
        this.rackNameField = rackNameField;
        this.slotNameField = slotNameField;
        this.groupField = groupField;
        this.slot = slot;
        this.loopedBox = loopedBox;
        this.stackedBox = stackedBox;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
        String newRackName = rackNameField.getText().toString();
        String newSlotName = slotNameField.getText().toString();
        String groupString = groupField.getText().toString();
        boolean failedValidation = false;
        "".equals(newRackName);
        "".equals(newSlotName);
        // The group defaults to 0 when the field is empty, so clearing the field resets the slot's
        // group to 0.
        int instrumentGroup = 0;
        if (!"".equals(groupString)) {
            try {
                instrumentGroup = Integer.parseInt(groupString);
            } catch (Exception e) {
                failedValidation = true;
                groupField.setError("Not a number");
            }
        }
        if (!failedValidation) {
            // A rack name change is written right away with the rack, separately from the slot
            // save.
            if (!newRackName.equals(this.slot.getRack().getName())) {
                this.slot.getRack().setName(newRackName);
                this.slot.getRack().getTextView().setText(rackNameField.getText().toString());
                this.slot.getRack().write(unitOfWork);
            }
            boolean modified = false;
            // Renaming a slot also resets its button image to the normal launch key drawable.
            if (!newSlotName.equals(this.slot.getName())) {
                this.slot.setName(newSlotName);
                this.slot.getButtonText().setText(newSlotName);
                this.slot.setButtonImage(R.drawable.btn_launch_key_normal);
                modified = true;
            }
            if (instrumentGroup != this.slot.getInstrumentGroup()) {
                this.slot.setInstrumentGroup(instrumentGroup);
                modified = true;
            }
            boolean newLooped = loopedBox.isChecked();
            boolean newStacked = stackedBox.isChecked();
            // Example: stored not stacked and box checked makes the second half true, so the flag
            // is set and modified is marked.
            if (this.slot.isStacked() && !newStacked || !this.slot.isStacked() && newStacked) {
                this.slot.setStacked(newStacked);
                modified = true;
            }
            // Flipping looped also swaps the slot's image between the looped and unlooped
            // drawables.
            if (this.slot.isLooped() && !newLooped || !this.slot.isLooped() && newLooped) {
                this.slot.setLooped(newLooped);
                modified = true;
                if (this.slot.isLooped())
                    this.slot.getImageView().setImageResource(R.drawable.looped);
                else
                    this.slot.getImageView().setImageResource(R.drawable.unlooped);
            }
            // The rack is rewritten together with the slot, and a part without an id is saved with
            // them, so new records reach storage in the same commit.
            if (modified || this.slot.getId() == null) {
                this.slot.save(unitOfWork);
                this.slot.getRack().write(unitOfWork);
                if (this.slot.getRack().getPart().getId() == null)
                    this.slot.getRack().getPart().save(unitOfWork);
            }
            // The commit happens before the progress panel is shown and before the dialog is
            // dismissed.
            unitOfWork.save();
            if (this.slot.getProgressPanel() != null) {
                this.slot.getProgressPanel().setVisibility(View.VISIBLE);
            }
            dialog.dismiss();
            // Immersive mode is posted through the activity's UI handler after the dialog closes.
            activity.postImmersiveMode(activity.uiHandler);
        }
    }
}
