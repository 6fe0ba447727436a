/*
 * Sends a forum post off the UI thread by passing the constructor values to
 * CommunityActivity.postForumMessage, then posts message 42, on which the handler checks
 * resultCode to report success or failure.
 */
package de.norrelia.ufxloops;

final class ActionThread extends Thread {
    final CommunityActivity activity;
    private final int action;
    private final String username;
    private final String password;
    private final Integer extra;

    ActionThread(CommunityActivity activity, int action, String username, String password, Integer extra) {
        this.activity = activity;
        this.action = action;
        this.username = username;
        this.password = password;
        this.extra = extra;
    }

    @Override
    public final void run() {
        CommunityActivity.postForumMessage(activity, action, username, password, extra);
        activity.uiHandler.sendEmptyMessage(42);
    }
}
