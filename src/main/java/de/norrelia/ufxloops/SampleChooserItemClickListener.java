/*
 * Opens the tapped entry by using the click position as an index into the activity's
 * filteredSamples, so the list must show the items in that same order.
 */
package de.norrelia.ufxloops;

import android.view.View;
import android.widget.AdapterView;

import de.norrelia.ufxloops.bo.Sample;

final class SampleChooserItemClickListener implements AdapterView.OnItemClickListener
{
  final SampleChooserActivity activity;


  SampleChooserItemClickListener(SampleChooserActivity parentActivity)
  {
    this.activity = parentActivity;
  }

  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    SampleChooserActivity.openSample(activity, (Sample)activity.filteredSamples.get(position));
  }
}
