/*
 * Receives the tick and play events that PlaybackHandler runs on its looper.
 */
package de.norrelia.ufxloops.core;

public interface PlaybackCallback {
	void onTick();
	void onPlay(double position, StepSequence cursor);
}
