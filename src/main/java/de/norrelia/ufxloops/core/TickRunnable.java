/*
 * Runnable posted per tick. It calls onTick only while the handler still has a target.
 */
package de.norrelia.ufxloops.core;

final class TickRunnable implements Runnable {
	final PlaybackHandler handler;
	TickRunnable(PlaybackHandler handler){
		this.handler = handler;
	}

	public final void run() {
		if (handler.target != null){
			handler.target.onTick();
		}
	}
}
