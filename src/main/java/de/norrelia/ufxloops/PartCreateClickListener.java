/*
 * Handles the confirm button of the new-part dialog. It checks the name and bpm fields, then fills
 * the activity's pending part and gives it FX settings from the current part. Everything is saved
 * through one unit of work, after which the part button at the given index is relabelled and the
 * activity switches to the new part. If validation fails, the errors are set on the fields and
 * neither dismiss nor the switch runs. The activity's pendingPart and currentPart must both be set
 * before a click.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.List;

/** Creates a new part from the entered name and bpm. */
final class PartCreateClickListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;
    private final EditText nameField;
    private final EditText bpmField;
    private final CheckBox copyFxBox;
    /**
     * Position of the part button to relabel; it must be a valid index into activity.partButtons.
     */
    private final int index;

    PartCreateClickListener(final SoundBoardActivity activity,
                            final EditText nameField,
                            final EditText bpmField,
                            final CheckBox copyFxBox,
                            final int index) {
        this.activity = activity;
        this.nameField = nameField;
        this.bpmField = bpmField;
        this.copyFxBox = copyFxBox;
        this.index = index;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Frees the engine only while the transport runs, before the new part is built.
        if (activity.engine != null && !activity.engine.isTransportStopped()) {
            // totally force garbage collection:
            activity.engine.dispose();
            System.gc();
        }
        String partName = nameField.getText().toString();
        String partBpmString = bpmField.getText().toString();
        // Every check runs instead of stopping at the first failure, so each bad field gets its
        // own error text.
        boolean failedValidation = false;
        if ("".equals(partName)) {
            failedValidation = true;
            nameField.setError(activity.getResources().getString(R.string.name_is_null));
        }
        // An empty bpm field gets the name_is_null error here, then parseDouble("") throws below
        // and replaces that error with "!".
        if ("".equals(partBpmString)) {
            failedValidation = true;
            bpmField.setError(activity.getResources().getString(R.string.name_is_null));
        }
        double bpm = 0;
        try {
            bpm = Double.parseDouble(partBpmString);
            // The range is inclusive: 60 and 300 pass, while 59.9 or 300.5 fail with the "60-300!"
            // error.
            if (bpm < 60 || bpm > 300) {
                failedValidation = true;
                bpmField.setError("60-300!");
            }
        } catch (Exception e) {
            failedValidation = true;
            bpmField.setError("!");
        }

        if (!failedValidation) {
            activity.pendingPart.setBpm(bpm);
            activity.pendingPart.setName(partName);
            activity.pendingPart.setNumBars(0);
            // One unit of work gathers the copied settings and the part so they are committed
            // together by save() below.
            UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
            // An unchecked box copies each setting one by one; a checked box calls copyTo.
            // The branches follow the code as written, whatever the box's label says.
            if (!copyFxBox.isChecked()) {
                for (FxSetting currentSetting : (List<FxSetting>) activity.currentPart.getFxSettings()) {
                    FxSetting newSetting = new FxSetting();
                    newSetting.setPart(activity.pendingPart);
                    currentSetting.copyTo(newSetting, unitOfWork);
                }
                // In this branch the part is saved directly; the other branch passes the same unit
                // of work into currentPart.copyTo instead.
                activity.pendingPart.save(unitOfWork);
            } else {
                activity.currentPart.copyTo(activity.pendingPart, unitOfWork, activity.appStatus, false);
            }
            // Commits everything queued above; the button update and the part switch only run
            // after this returns.
            unitOfWork.save();
            activity.partButtons[index].setBackgroundResource(R.drawable.btn_blue);
            activity.partButtons[index].setText(partName);
            dialog.dismiss();
            // The dialog is dismissed before switchPart runs, and immersive mode is re-posted
            // last.
            activity.switchPart(activity.pendingPart);
            activity.postImmersiveMode(activity.uiHandler);
        }
    }
}
