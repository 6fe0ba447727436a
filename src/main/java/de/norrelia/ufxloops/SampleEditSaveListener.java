/*
 * Dialog button handler that dismisses the dialog, calls the activity's cacheSample, and then
 * calls persistSample with the sample it was built with and false as its flag, in that order.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Sample;

final class SampleEditSaveListener implements DialogInterface.OnClickListener {

    final SampleEditActivity activity;
    private final Sample sample;

    SampleEditSaveListener(final SampleEditActivity activity,
            final Sample sample) {
        this.activity = activity;
        this.sample = sample;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        activity.cacheSample();
        activity.persistSample(sample, false);
    }
}
