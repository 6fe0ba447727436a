/*
 * Runnable that advances the activity's progress dialog by a fixed delta, and does nothing once
 * the dialog reference is null.
 */
package de.norrelia.ufxloops;

final class ProgressIncrementRunnable implements Runnable {
  final MainActivity activity;
  private final int progressDelta;

  ProgressIncrementRunnable(MainActivity mainActivity, int delta) {
    this.activity = mainActivity;
    this.progressDelta = delta;
  }

  public final void run() {
    if (activity.progressDialog != null) {
        activity.progressDialog.incrementProgressBy(progressDelta);
    }

  }
}
