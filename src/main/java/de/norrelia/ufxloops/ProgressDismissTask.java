/*
 * UI-thread step that closes the progress dialog only while the activity is not finishing and the
 * dialog exists. In that case it also requests the Tapjoy currency balance.
 */
package de.norrelia.ufxloops;

import com.tapjoy.Tapjoy;

final class ProgressDismissTask implements Runnable {

    final ProjectChooserActivity activity;

    ProgressDismissTask(ProjectChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(!activity.isFinishing() && activity.progressDialog != null)
        {
            activity.progressDialog.dismiss();
            Tapjoy.getCurrencyBalance(activity);
        }
    }
}
