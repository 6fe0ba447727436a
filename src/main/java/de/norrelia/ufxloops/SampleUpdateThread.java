/*
 * Background thread that calls toggleLike for the sample's position; it posts no handler message,
 * so no dialog is closed and no view is refreshed by it.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.SampleModel;

final class SampleUpdateThread extends Thread
{
  final SampleChooserActivity activity;
  private final SampleModel sample;

  SampleUpdateThread(SampleChooserActivity mainActivity, SampleModel sample)
  {
    this.activity = mainActivity;
    this.sample = sample;
  }

  public final void run()
  {
    SampleChooserActivity activity = this.activity;
    int sampleId = this.sample.position;
    SampleChooserActivity.toggleLike(sampleId);
  }
}
