/*
 * Dialog button handler that dismisses the dialog and passes the sample it was built with to the
 * activity's saveSample.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Sample;

final class DeleteSampleClickListener implements DialogInterface.OnClickListener {
    final SampleEditActivity activity;
    /**
     * This is the sample captured when the dialog was built, not the activity's current sample at
     * click time.
     */
    private final Sample sample;

    DeleteSampleClickListener(final SampleEditActivity activity,
            final Sample sample) {
        this.activity = activity;
        this.sample = sample;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        activity.saveSample(sample);
    }
}
