/*
 * Describes a container of playables as playback sees it: volume, balance, effect and reverb
 * sends, bar offset, length and mute window, the playables it holds in order and in sequence, and
 * start, stop, play-range and release controls. PatternNote reaches one through its pattern's
 * sample in slot.
 */
package de.norrelia.ufxloops.bo;

import java.util.List;

public interface PlayableComponent {

	public abstract float getBalance();

	public abstract int getFxChannel();

	public abstract float getFxSend();

	public abstract float getStartBarDiff();

	public abstract float getMuteFromBar();

	public abstract float getMuteToBar();

	public abstract float getBars();

	public abstract String getName();

	public abstract boolean isMuted();

	public abstract boolean isLooped();

	public abstract float getReverbSend();

	public abstract float getVolume();

	public abstract Part getPart();

	public abstract Float getNextBar(float bar);

	public abstract List getPlayables();

	public abstract void start();

	public abstract void stop();

	public abstract void setPlayRange(float from, float till);

	public abstract void setPlayRangeStacked(float from, float till, boolean stacked);

	public abstract boolean isStacked();

	public abstract int getTrack();

	public abstract List getPlayablesInSequence();

	public abstract void release();
}
