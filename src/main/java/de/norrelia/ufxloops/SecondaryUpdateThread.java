package de.norrelia.ufxloops;

/**
 * Deletes a forum message off the UI thread and posts 43, on which the handler reloads the
 * section.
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
