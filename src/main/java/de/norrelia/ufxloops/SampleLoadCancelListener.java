/*
 * When the dialog it is attached to is cancelled, it unchecks the community search box, the same
 * reset the handler makes on failed results.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class SampleLoadCancelListener implements DialogInterface.OnCancelListener
{
  final SampleChooserActivity activity;

  SampleLoadCancelListener(SampleChooserActivity mainActivity)
  {
    activity = mainActivity;
  }

  public final void onCancel(DialogInterface dialog)
  {
    activity.communitySearchBox.setChecked(false);
  }
}
