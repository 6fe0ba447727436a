/*
 * Dialog click handler whose only effect is to dismiss the dialog that was clicked, whichever
 * button index is passed in.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

// Referenced classes of package de.norrelia.ufxloops:
//            SampleChooserActivity

final class SampleChooserVideoDeclineListener implements DialogInterface.OnClickListener {
    final SampleChooserActivity activity;

    SampleChooserVideoDeclineListener(SampleChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
