/*
 * Contract for adding playables, removing or scheduling components by loop length, and stopping
 * everything.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.Playable;
import de.norrelia.ufxloops.bo.PlayableComponent;

public interface PlayableListener {
	void addPlayable(Playable playable);
	void removeComponent(PlayableComponent component);
	void stopAll();
	void scheduleComponent(float loopLength, PlayableComponent source);
}
