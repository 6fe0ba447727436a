/*
 * Dialog click listener whose onClick does nothing for any dialog or button.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
  final ConfirmDialogBuilder owner;
  
  NoOpClickListener(ConfirmDialogBuilder owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
