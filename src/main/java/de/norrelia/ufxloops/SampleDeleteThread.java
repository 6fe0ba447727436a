/*
 * Background thread that calls toggleDislike for the sample's position; it sends no handler
 * message, so no dialog is closed and no list is refreshed afterwards.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.SampleModel;

final class SampleDeleteThread extends Thread
{
  final SampleChooserActivity activity;
  private final SampleModel sample;

  SampleDeleteThread(SampleChooserActivity mainActivity, SampleModel sample)
  {
    this.activity = mainActivity;
    this.sample = sample;
  }

  public final void run()
  {
    SampleChooserActivity activity = this.activity;
    int sampleId = this.sample.position;
    SampleChooserActivity.toggleDislike(sampleId);
  }
}
