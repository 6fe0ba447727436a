package de.norrelia.ufxloops.core;

public interface SampleProcessor
{

  public int getCount();

  public int processSamples(short[] data);

  public int getChannels();

  public float getVolume();

  public void reset();

}
