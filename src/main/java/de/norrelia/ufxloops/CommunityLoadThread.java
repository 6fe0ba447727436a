/*
 * Background task that posts a progress runnable to the activity's UI handler, resets bonus coins,
 * claims them for the given list position, and then sends message 55 to that handler.
 */
package de.norrelia.ufxloops;

final class CommunityLoadThread extends Thread {
	final CommunityActivity activity;
	private final int position;

	CommunityLoadThread(final CommunityActivity activity,
			                   final int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void run() {
		this.activity.uiHandler.post(new UpdatingProgressRunnable(this));
		CommunityActivity.resetBonusCoins(this.activity);
		CommunityActivity.claimBonusCoins(this.activity, position);
		this.activity.uiHandler.sendEmptyMessage(55);
	}
}
