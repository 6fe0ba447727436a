/*
 * Calls SampleChooserActivity.loadSamples on this background thread, then sends empty message 4 to
 * the activity's uiHandler once loading returns.
 */
package de.norrelia.ufxloops;

// Referenced classes of package de.norrelia.ufxloops:
//            SampleChooserActivity

final class LoadSamplesThread extends Thread {
    final SampleChooserActivity activity;

    LoadSamplesThread(SampleChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SampleChooserActivity.loadSamples(activity);
        activity.uiHandler.sendEmptyMessage(4);
    }
}
