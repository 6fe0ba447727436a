/*
 * Posts tick and play events to this handler's looper and delivers them to the callback target,
 * which each runnable rechecks when it runs. After clearTarget, pending events do nothing and new
 * posts return false.
 */
package de.norrelia.ufxloops.core;

import android.os.Handler;

public class PlaybackHandler extends Handler {

	/**
	 * Single reused instance, so at most one play event is pending at a time.
	 */
	private PlayRunnable playRunnable = new PlayRunnable(this);

	protected PlaybackCallback target;

	public PlaybackHandler(PlaybackCallback target){
		this.target = target;
	}
	/**
	 * Each tick gets a new runnable, so ticks are never merged or cancelled.
	 */
	public final boolean postTick() {
		return target != null ? super.post(new TickRunnable(this)) : false;
	}
	public final boolean schedulePlay(double position, long delay, StepSequence cursor){
		boolean result = false;
		if (target != null){
			playRunnable.setPosition(position);
			playRunnable.setCursor(cursor);
			// Drops any pending play so only the latest schedule fires. For example, a delay of
			// 100 posts after 75 ms, and a delay of 20 posts at once.
			super.removeCallbacks(playRunnable);
			// fires 25 ms early
			result = delay > 25 ? super.postDelayed(playRunnable, delay - 25) : super.post(playRunnable);
		}
		return result;
	}
	public final void clearTarget(){
		target = null;
	}
}
