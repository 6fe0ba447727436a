/*
 * Background thread whose run method calls checkUploadStatus for the editor's current sample away
 * from the UI thread.
 */
package de.norrelia.ufxloops;

final class SampleSaveThread extends Thread
{
  final SampleEditActivity activity;

  SampleSaveThread(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void run()
  {
    this.activity.checkUploadStatus(this.activity.sample);
  }
}
