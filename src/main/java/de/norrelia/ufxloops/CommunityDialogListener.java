/*
 * Dialog button handler for the community screen whose only action is to close the dialog that was
 * clicked.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class CommunityDialogListener implements DialogInterface.OnClickListener
{
  final CommunityActivity activity;

  CommunityDialogListener(CommunityActivity paramCommunityActivity)
  {
    this.activity = paramCommunityActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
