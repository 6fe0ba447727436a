/*
 * Started by the handler after a successful registration. Logs in with the session's email and
 * avatar on this thread, then posts message 1.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;

final class LoginThread extends Thread {
    final CommunityMessageHandler handler;

    LoginThread(CommunityMessageHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        CommunityActivity.performLogin(handler.activity, AppSession.getInstance().userEmail, AppSession.getInstance().userAvatar, null);
        handler.activity.uiHandler.sendEmptyMessage(1);
    }
}
