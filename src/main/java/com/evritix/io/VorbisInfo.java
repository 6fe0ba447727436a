/*
 * Public mutable settings with defaults 1, 44100, 0 and 0.4f.
 */
package com.evritix.io;

public class VorbisInfo {
    public int channels = 1;
    public int sampleRate = 44100;
    public long length;
    public float quality = 0.4f;
}
