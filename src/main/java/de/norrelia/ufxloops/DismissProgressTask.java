/*
 * Runnable that closes the activity's progress dialog, unless the activity is finishing or has no
 * dialog, and then asks Tapjoy for the currency balance.
 */
package de.norrelia.ufxloops;

import com.tapjoy.Tapjoy;

final class DismissProgressTask implements Runnable
{
  final SampleChooserActivity activity;


  DismissProgressTask(SampleChooserActivity mainActivity)
  {
    activity = mainActivity;
  }

  public final void run()
  {
    if ((!activity.isFinishing()) && (activity.progressDialog != null))
    {
      activity.progressDialog.dismiss();

      Tapjoy.getCurrencyBalance(activity);
    }
  }
}
