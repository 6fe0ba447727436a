/*
 * Pairs a playable with its start time and duration, plus the component read from it at
 * construction. Ordering compares time only, while equality also needs the same playable instance.
 * Two entries at equal times therefore compare as 0 yet may be unequal.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.Playable;
import de.norrelia.ufxloops.bo.PlayableComponent;

final class TimedPlayable implements Comparable {
	final PlaybackScheduler owner;
	public Playable playable;
	public PlayableComponent component;
	public float time, duration;
	
	public final int compareTo(Object obj){
		return this.time > ((TimedPlayable) obj).time ? 1 : this.time < ((TimedPlayable) obj).time ? -1 : 0;
	}
	
	public TimedPlayable(PlaybackScheduler owner, Playable playable, float time, float duration) {
		this.owner = owner;
		this.playable = playable;
		this.component = playable.getPlayableComponent();
		this.time = time;
		this.duration = duration;
	}
	public final boolean equals(Object obj){
		return !(obj instanceof TimedPlayable) ? false : (((TimedPlayable) obj).playable == this.playable && ((TimedPlayable) obj).time == this.time);
	}
	public final int hashCode(){
		// Time is truncated before scaling. For example, time 2.7 adds 200, and entries equal by
		// equals share both parts of the hash.
		return playable.hashCode() + (((int) time) * 100);
	}
}
