/*
 * Identity and channel count of the audio data behind a Playable.
 */
package de.norrelia.ufxloops.bo;

public interface PlayableData {
	public abstract String getUniqueId();

	public abstract Integer getId();

	public abstract int getNumChannels();

}
