/*
 * Forwards a view click to the owner's positiveListener, passing the stored dialog and -1, the
 * DialogInterface.BUTTON_POSITIVE value.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
  final ConfirmDialogBuilder owner;
  
  private final AlertDialog dialog;
  
  PositiveClickListener(ConfirmDialogBuilder owner, AlertDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View view) {
    this.owner.positiveListener.onClick(this.dialog, -1);
  }
}
