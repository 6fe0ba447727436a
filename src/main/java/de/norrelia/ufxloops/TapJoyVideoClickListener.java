/*
 * Dialog click handler that first triggers the activity's onTapJoyVideo with a null view argument
 * and then dismisses the dialog.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

// Referenced classes of package de.norrelia.ufxloops:
//            SampleChooserActivity

final class TapJoyVideoClickListener implements DialogInterface.OnClickListener {
    final SampleChooserActivity activity;

    TapJoyVideoClickListener(SampleChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.onTapJoyVideo(null);
        dialogInterface.dismiss();
    }
}
