/*
 * Posts ShowCoinsProgressTask so the handler shows the dialog, clears rewardEnabled and adds
 * earned coins for the given type on this background thread. It then sends message 55 so
 * MultiSampleChooserHandler reports the reward.
 */
package de.norrelia.ufxloops;

final class RefreshCoinsThread extends Thread {
	final MultiSampleChooserActivity activity;
	private final int type;

	RefreshCoinsThread(final MultiSampleChooserActivity activity, final int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public final void run() {
		activity.handler.post(new ShowCoinsProgressTask(this));
		MultiSampleChooserActivity.clearRewardEnabled(activity);
		MultiSampleChooserActivity.addEarnedCoins(activity, type);
		activity.handler.sendEmptyMessage(55);
	}
}
