/*
 * Dialog button handler limited to dismissing its dialog. No other action follows the click on
 * this button.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

final class DialogNoopListener implements DialogInterface.OnClickListener {

    final PatternEditActivity owner;

    DialogNoopListener(PatternEditActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
    }
}
