/*
 * Logs in off the UI thread with the username, a salted hash of the password and the session's
 * userId, then posts message 1 so the handler shows the result. The plain password only goes to
 * SampleUtils.saltedHash, and performLogin receives the hash.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

final class PasswordHashThread extends Thread {
    final CommunityActivity activity;
    private final String username;
    private final String password;

    PasswordHashThread(CommunityActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public final void run() {
        CommunityActivity.performLogin(activity, username, SampleUtils.saltedHash(password), AppSession.getInstance().userId);
        activity.uiHandler.sendEmptyMessage(1);
    }
}
