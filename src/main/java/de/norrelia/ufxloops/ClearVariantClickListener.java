/*
 * Removes the session's selected variant from storage and from the current part, greys out its
 * button, clears the session selection and relabels the button with its letter.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.UnitOfWork;

/**
 * This class represents the on click listener for removing a variant.
 */

final class ClearVariantClickListener implements DialogInterface.OnClickListener {

    final SoundBoardActivity activity;

    ClearVariantClickListener(SoundBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The variant is detached inside a unit of work that is saved at once, before the
        // in-memory list and buttons are touched.
        UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
        AppSession.getInstance().partVariant.detach(unitOfWork, activity.appStatus);
        unitOfWork.save();

        activity.currentPart.getPartVariantsAsList().remove(AppSession.getInstance().partVariant);
        activity.variantButtons[AppSession.getInstance().partVariant.getVariantNo()].setSelected(false);
        activity.variantButtons[AppSession.getInstance().partVariant.getVariantNo()].setBackgroundResource(
                R.drawable.btn_red_disabled);

        // The number is read before the session field is set to null, because every later step
        // needs it.
        final int variantNo = AppSession.getInstance().partVariant.getVariantNo();
        AppSession.getInstance().partVariant = null;

        final String format;
        // Variants 0 to 3 map to the labels A to D, so variant 2 gets "C". Any other number
        // returns without setting a label.
        out:
        {
            switch (variantNo) {
                case 0:
                    format = "A";
                    break out;
                case 1:
                    format = "B";
                    break out;
                case 2:
                    format = "C";
                    break out;
                case 3:
                    format = "D";
                    break out;
                default:
                    return;
            }
        }
        activity.variantButtons[variantNo].setText(format);
    }
}
