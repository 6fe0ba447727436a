/*
 * Runs performRegistration with the four form values on a background thread, then posts message 1.
 * The handler then reads resultCode from the activity to show a registration error or to continue
 * with the login.
 */
package de.norrelia.ufxloops;

final class DetailsThread extends Thread {
    final CommunityActivity activity;
    private final String username;
    private final String password;
    private final String email;
    private final String nickname;

    DetailsThread(CommunityActivity activity, String username, String password, String email, String nickname) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.email = email;
        this.nickname = nickname;
    }

    @Override
    public final void run() {
        CommunityActivity.performRegistration(activity, username, password, email, nickname);
        activity.uiHandler.sendEmptyMessage(1);
    }
}
