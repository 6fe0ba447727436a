/*
 * Declares what playback code asks of a playable item: bar timing, loop and queue data, volume and
 * balance over time, cached PCM data and its sources, mute state, and reset and tick hooks.
 */
package de.norrelia.ufxloops.bo;

public interface Playable {

	public boolean isMuted();

	float getStartBar();

	String getName();

	float getLoopBars();

	float getPlayBars();

	int getLoopCount();

	float getVolume();

	double getBpm();

	boolean isFreshlyQueued();

	float getQueuedBar(int queueIndex);

	float getVolumeAt(double bar);

	float getBalanceAt(double bar);

	boolean isMultiSampled();

	short[] getCachedPCMData();

	float getBalance();

	PlayableData getPlayableData();

	int getNumChannels();

	MultiSample getMultiSample();

	PlayableComponent getPlayableComponent();

	boolean isTempMuted();

	Pattern getPattern();

	void reset();

	Integer getId();

	void tick(float delta);

}
