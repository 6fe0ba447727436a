/*
 * Shows a bar count in the activity's bars view as the number, a space and the localized "bars"
 * word.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;

final class SetBarsTextRunnable implements Runnable {

    final SoundBoardActivity activity;
    private final int        bars;

    SetBarsTextRunnable(SoundBoardActivity activity, int bars) {
        this.activity = activity;
        this.bars = bars;
    }

    @Override
    public final void run() {
        // For bars = 4 the text is "4 " followed by the bars string resource.
        activity.partBarsView
                .setText(new StringBuilder(String.valueOf(bars)).append(" ").append(activity.getResources().getString(R.string.bars)).toString());
    }
}
