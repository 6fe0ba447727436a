/*
 * A model that adds audio properties to ModelBase, such as sample rate, bit depth, codec, gain and
 * loop range.
 */
package de.norrelia.ufxloops.library;

public final class SampleModel extends ModelBase {
	
	public int sampleRate;
	
	public int bitDepth;
	
	public String codec;
	
	public String format;
	
	public float gain;
	
	public int startTime;
	
	public int endTime;
	
	public int channelCount;
	
	public int loopCount;
}
