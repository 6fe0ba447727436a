/*
 * Worker that records an optional rating and subtracts the sample's length from the session's coin
 * count. It then requests the download, marks the sample's cache key pending and starts
 * CommunityService with the download flag. Finally it signals the UI handler.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.library.SampleModel;

final class DownloadThread2 extends Thread
{
  final DownloadConfirmListener owner;
  private final float rating;
  private final SampleModel sample;
  private final String text;

  DownloadThread2(DownloadConfirmListener listener, float f, SampleModel sample, String text)
  {
    this.owner = listener;
    this.rating = f;
    this.sample = sample;
    this.text = text;
  }

  public final void run()
  {
    // A rating of 0 means no stars were chosen, so nothing is submitted and the comment is dropped
    // as well.
    if (this.rating != 0.0F) {
      SampleChooserActivity activity = this.owner.activity;
      int sampleId = this.sample.position;
      float f = this.rating;
      String comment = text;
      SampleChooserActivity.submitRating(sampleId, f, comment);
    }
    // For example, loadCount 50 and length 10 leave 40, which the handler then shows as the coin
    // count.
    AppSession.getInstance().loadCount -= sample.length;
    SampleChooserActivity.requestDownload(owner.activity, this.sample.position);
    AppSession.getInstance().markPending(this.sample.cacheKey);
    Intent intent = new Intent(owner.activity, CommunityService.class);
    intent.putExtra("download", true);
    owner.activity.startService(intent);
    // Message 2 closes the loading dialog and may show the first-download hint or the reward
    // dialog.
    owner.activity.uiHandler.sendEmptyMessage(2);
  }
}
