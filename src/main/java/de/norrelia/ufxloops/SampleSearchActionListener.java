/*
 * Starts a search when the keyboard's search action fires. Action id 3 is
 * EditorInfo.IME_ACTION_SEARCH; returning true consumes it, while other actions return false and
 * keep their default handling.
 */
package de.norrelia.ufxloops;

import android.view.KeyEvent;
import android.widget.TextView;

final class SampleSearchActionListener
  implements TextView.OnEditorActionListener
{
  final SampleChooserActivity activity;


  SampleSearchActionListener(SampleChooserActivity sampleChooserActivity)
  {
    this.activity = sampleChooserActivity;
  }

  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    if (actionId == 3)
    {
      activity.onSearch(activity.searchField);
      return true;
    }
    return false;
  }
}
