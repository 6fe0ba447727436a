/*
 * Forwards a view click to the owner's negativeListener, passing the stored dialog and -2, the
 * DialogInterface.BUTTON_NEGATIVE value.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
  final ConfirmDialogBuilder owner;
  
  private final AlertDialog dialog;
  
  NegativeClickListener(ConfirmDialogBuilder owner, AlertDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View view) {
    this.owner.negativeListener.onClick(this.dialog, -2);
  }
}
