/*
 * Loads forum messages in mode 0 off the UI thread, then posts message 41 so the handler rebinds
 * the list.
 */
package de.norrelia.ufxloops;

final class LoadStateThread extends Thread {
    final CommunityActivity activity;
    private final int mode;

    LoadStateThread(CommunityActivity activity) {
        this.activity = activity;
        this.mode = 0;
    }

    @Override
    public final void run() {
        CommunityActivity.loadForumMessages(activity, mode);
        activity.uiHandler.sendEmptyMessage(41);
    }
}
