/*
 * Dialog button handler that dismisses the dialog and asks the activity to start recording. Only
 * when startRecording returns true does it select the record button and switch the play button to
 * its stop image.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.ufxmedia.ufxloops.R;

final class ContinueClickListener implements DialogInterface.OnClickListener {

    final SampleEditActivity activity;

    ContinueClickListener(final SampleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        if (activity.startRecording()) {
            activity.recordButton.setSelected(true);
            activity.playButton.setImageResource(R.drawable.button_stop_sndb);
        }
    }
}
