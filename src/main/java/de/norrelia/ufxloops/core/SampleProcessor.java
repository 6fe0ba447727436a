/*
 * Contract for a source of 16-bit samples with rate, channels, duration, reset.
 */
package de.norrelia.ufxloops.core;

public interface SampleProcessor
{

  public int getSampleRate();

  public int processSamples(short[] data);

  public int getChannels();

  public float getDuration();

  public void reset();

}
