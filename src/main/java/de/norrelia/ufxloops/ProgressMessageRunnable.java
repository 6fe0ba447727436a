/*
 * Runnable that replaces the progress dialog's message text, skipping the update when no dialog is
 * set.
 */
package de.norrelia.ufxloops;

final class ProgressMessageRunnable implements Runnable {
  final MainActivity activity;
  private final String message;

  ProgressMessageRunnable(MainActivity mainActivity, String text) {
    this.activity = mainActivity;
    this.message = text;
  }

  public final void run() {
    if (activity.progressDialog != null) {
        activity.progressDialog.setMessage(message);
    }

  }
}
