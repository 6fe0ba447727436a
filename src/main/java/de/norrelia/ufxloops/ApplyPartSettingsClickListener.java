/*
 * Validates the part settings dialog and, when name and BPM pass, writes the name, BPM and shuffle
 * values into the activity's current part, saves it, and refreshes the part button and BPM label.
 * The listener reads and changes the activity's current part, part buttons and handler directly.
 * When the BPM changed and the apply-to-all box is checked, every other part that has an id gets
 * the same BPM in the same unit of work. A changed BPM also shows a progress dialog and starts an
 * ApplyBpmRunnable on a new thread, which applies the change and then sends message 1 to the UI
 * handler.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.List;

/**
 * Applies the name, BPM and shuffle settings entered in the part settings
 * dialog.
 */

final class ApplyPartSettingsClickListener implements DialogInterface.OnClickListener {

    final   SoundBoardActivity activity;
    private final EditText     nameInput;
    private final EditText     bpmInput;
    private final CheckBox     applyAllBox;
    private final CheckBox     shuffleBox;
    private final RadioButton  eighthsButton;

    ApplyPartSettingsClickListener(final SoundBoardActivity activity, final EditText nameInput, final EditText bpmInput, final CheckBox applyAllBox,
                                   final CheckBox shuffleBox, final RadioButton eightsButton) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.bpmInput = bpmInput;
        this.applyAllBox = applyAllBox;
        this.shuffleBox = shuffleBox;
        this.eighthsButton = eightsButton;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final String nameText = this.nameInput.getText().toString();
        final String bpmText  = this.bpmInput.getText().toString();

        // Every check below runs even after an earlier failure, so each faulty field gets its
        // error mark in one pass, and nothing is saved while hasError is true.
        boolean hasError = false;
        if ("".equals(nameText)) {
            this.nameInput.setError(this.activity.getResources().getString(R.string.name_is_null));
            hasError = true;
        }
        if ("".equals(bpmText)) {
            this.bpmInput.setError(this.activity.getResources().getString(R.string.name_is_null));
            hasError = true;
        }
        double bpm = 0.0;
        try {
            // Empty or non-numeric text throws here, and the catch then sets the error to "!",
            // replacing any message set above. The range is inclusive, so 60 and 300 pass while
            // 59.9 fails with "60-300!".
            bpm = Double.parseDouble(bpmText);
            if (bpm < 60.0 || bpm > 300.0) {
                this.bpmInput.setError("60-300!");
                hasError = true;
            }
        } catch (final Exception e) {
            this.bpmInput.setError("!");
            hasError = true;
        }
        final boolean applyToAll = this.applyAllBox.isChecked();
        if (!hasError) {
            this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.bpmButton.getWindowToken(), 0);
            boolean bpmChanged = false;
            // Only an actual difference in BPM sets bpmChanged, which drives both the apply-to-all
            // loop and the background BPM job.
            if (this.activity.currentPart.getBpm() != bpm) {
                this.activity.currentPart.setBpm(bpm);
                bpmChanged = true;
            }
            this.activity.currentPart.setName(nameText);
            this.activity.currentPart.setShuffle(this.shuffleBox.isChecked());
            this.activity.currentPart.setShuffle8ths(this.eighthsButton.isChecked());
            this.activity.currentPart.setShufflePercent(this.activity.shuffleSeekBar.getProgress());
            String displayName = this.activity.currentPart.getName() != null ? this.activity.currentPart.getName() : "";
            // On narrow screens the button label is cut to nine characters, so "Verse Part 2"
            // becomes "Verse Par"; the stored name keeps its full length.
            if (displayName.length() > 9 && !AppSession.getInstance().isWideScreen()) {
                displayName = displayName.substring(0, 9);
            }
            this.activity.partButtons[this.activity.currentPart.getPartNo()].setText(displayName);
            this.activity.currentPart.setNumBars(0);
            final UnitOfWork unitOfWork = new UnitOfWork(this.activity.appStatus);
            this.activity.currentPart.save(unitOfWork);
            if (bpmChanged && applyToAll) {
                // Parts without an id and the current part are skipped. The rest are only marked
                // changed, and the single save below stores them together with the current part.
                for (final Part part : (List<Part>) SoundBoardActivity.refreshProject().getPartsAsList()) {
                    if (part.getId() == null) continue;
                    if (part.getId().intValue() == this.activity.currentPart.getId().intValue()) continue;
                    part.setBpm(bpm);
                    unitOfWork.markChanged(part);
                }
            }
            unitOfWork.save();
            // Concatenating the double gives text such as "120.0 BPM".
            this.activity.bpmButton.setText(this.activity.currentPart.getBpm() + " BPM");
            SoundBoardActivity.displayPartInfo(this.activity, this.activity.currentPart, this.activity.currentPart.getProject());
            if (bpmChanged) {
                final double newBpm = this.activity.currentPart.getBpm();
                this.activity.loadingDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.app_name),
                                                                  this.activity.getResources().getString(R.string.loading_please_wait), true);
                new Thread(new ApplyBpmRunnable(this, newBpm)).start();
            }
            dialogInterface.dismiss();
            this.activity.postImmersiveMode(this.activity.uiHandler);
        }
    }

}
