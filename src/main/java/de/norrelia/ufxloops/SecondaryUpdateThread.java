package de.norrelia.ufxloops;

/**
 * Posts 43 when it is done. The handler has no branch for 43, so only the loading dialog is
 * closed.
 */
final class SecondaryUpdateThread extends Thread {
    final CommunityActivity activity;
    private final int action;

    SecondaryUpdateThread(CommunityActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        CommunityActivity.deleteForumMessage(activity, action);
        activity.uiHandler.sendEmptyMessage(43);
    }
}
