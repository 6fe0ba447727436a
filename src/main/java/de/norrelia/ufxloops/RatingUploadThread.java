/*
 * Worker that submits the rating and comment for the sample's position, but skips the upload when
 * the rating is 0. In either case it then sends message 3, so the handler closes the loading
 * dialog and refreshes the paging and coin display.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.SampleModel;

final class RatingUploadThread extends Thread
{
  final RatingConfirmListener owner;
  private final float rating;
  private final SampleModel ratingSample;
  private final String text;

  RatingUploadThread(RatingConfirmListener listener, float f, SampleModel sample, String text)
  {
    this.owner = listener;
    this.rating = f;
    this.ratingSample = sample;
    this.text = text;
  }

  public final void run()
  {
    if (this.rating != 0.0F) {
      SampleChooserActivity activity = this.owner.activity;
      int sampleId = this.ratingSample.position;
      float f = this.rating;
      String comment = this.text;
      SampleChooserActivity.submitRating(sampleId, f, comment);
    }
    owner.activity.uiHandler.sendEmptyMessage(3);
  }
}
