/*
 * Background thread that posts a progress dialog to the UI, resets and then re-adds the earned
 * coins for the given apiCode through the activity's static helpers, and finally sends message 55
 * so that ProjectChooserHandler can show the reward.
 */
package de.norrelia.ufxloops;

final class CoinUpdateThread extends Thread {

	final ProjectChooserActivity activity;

	private final int apiCode;

	CoinUpdateThread(ProjectChooserActivity activity, final int apiCode) {
		this.activity = activity;
		this.apiCode = apiCode;
	}

	@Override
	public final void run() {
		activity.handler.post(new CoinProgressRunnable(this));
		ProjectChooserActivity.resetCoinsEarned(activity);
		ProjectChooserActivity.addEarnedCoins(activity, apiCode);
		final String msg = "calling handler, emptyMessage55, apiReturnCode=" + activity.lastResultCode; //$NON-NLS-1$
		activity.handler.sendEmptyMessage(55);
	}
	
}
