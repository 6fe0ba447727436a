/*
 * Background job that asks the UI thread to show or retitle a progress dialog, runs two static
 * activity helpers with the estimate, and then sends message 55 so the handler closes the dialog.
 */
package de.norrelia.ufxloops;

final class BackgroundRefreshThread extends Thread
{
  final SampleChooserActivity activity;
  private final int estimate;

  BackgroundRefreshThread(SampleChooserActivity mainActivity, int estimate)
  {
    this.activity = mainActivity;
    this.estimate = estimate;
  }

  public final void run()
  {
    this.activity.uiHandler.post(new ProgressMessageUpdater(this));
    SampleChooserActivity.clearRewardCompleted(this.activity);
    SampleChooserActivity.creditEarnedCoins(this.activity, this.estimate);
    this.activity.uiHandler.sendEmptyMessage(55);
  }
}
