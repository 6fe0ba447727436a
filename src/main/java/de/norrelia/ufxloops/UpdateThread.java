/*
 * Loads one forum detail for the given value off the UI thread, then posts message 44 so the
 * handler rebinds the messages.
 */
package de.norrelia.ufxloops;

final class UpdateThread extends Thread {
    final CommunityActivity activity;
    private final int value;

    UpdateThread(CommunityActivity activity, int value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        CommunityActivity.loadForumDetail(activity, value);
        activity.uiHandler.sendEmptyMessage(44);
    }
}
