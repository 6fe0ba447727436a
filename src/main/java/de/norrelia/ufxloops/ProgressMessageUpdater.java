/*
 * Runnable posted to the UI thread that shows a new progress dialog with the updating-coins text
 * when none exists, or changes the message of the existing one.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;

import de.ufxmedia.ufxloops.R;

final class ProgressMessageUpdater implements Runnable
{
  final BackgroundRefreshThread task;


  ProgressMessageUpdater(BackgroundRefreshThread backgroundRefreshThread)
  {
    this.task = backgroundRefreshThread;
  }

  public final void run()
  {
    // Both branches are skipped while the activity is finishing; the dialog made here is closed by
    // the handler when message 55 arrives.
    if ((!this.task.activity.isFinishing()) && (this.task.activity.progressDialog == null))
    {
      task.activity.progressDialog = ProgressDialog.show(task.activity, "", this.task.activity.getResources().getString(R.string.updatingCoins), true);

    }
    else if ((!this.task.activity.isFinishing()) && (this.task.activity.progressDialog != null))
    {
      task.activity.progressDialog.setMessage(this.task.activity.getResources().getString(R.string.updatingCoins));
    }
  }
}
