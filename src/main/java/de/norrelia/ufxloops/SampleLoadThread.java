/*
 * Background thread that runs the community search with the search field's text, the session's
 * appConfig and the relative value. It then sends message 1, so the handler closes the dialog and,
 * on success, refreshes the community list.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;

final class SampleLoadThread extends Thread
{
  final SampleChooserActivity activity;
  private final int relative;

  SampleLoadThread(SampleChooserActivity mainActivity, int relative)
  {
    this.activity = mainActivity;
    this.relative = relative;
  }

  public final void run()
  {
    SampleChooserActivity
      .searchCommunity(this.activity,
      this.activity.searchField.getText().toString(),
      AppSession.getInstance().appConfig,
      this.relative);

    this.activity.uiHandler.sendEmptyMessage(1);
  }
}
