/*
 * Dialog button handler that disables the share and edit-recording buttons and starts a
 * SampleShareThread that reaches the activity through this listener. It then dismisses the dialog
 * and sends message 67 to the handler without waiting for the thread.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class UploadConfirmListener implements DialogInterface.OnClickListener {
    final SampleEditActivity activity;

    UploadConfirmListener(final SampleEditActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    	activity.shareButton.setEnabled(false);    
		activity.editRecordingButton.setEnabled(false);
    	
    	Thread uploadThread = new SampleShareThread(this);
    	uploadThread.start();

        dialog.dismiss();
        activity.handler.sendEmptyMessage(67);

    }
}
