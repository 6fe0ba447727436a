package com.evritix.io;

import java.io.IOException;

/**
 * Encodes interleaved 16-bit samples to an Ogg Vorbis file. The encoder runs natively on
 * libvorbisenc in the library "ufxvorbis-stream", which SampleUtils.loadNativeLibraries loads at
 * start; each open file is one native stream, named by the index that create returns.
 */
public class VorbisFileOutputStream extends AudioOutputStream {
    private final int sampleRate;
    /**
     * -1 while no native stream is open; write and close act only on a non-negative index.
     */
    private int streamIdx = -1;

    public VorbisFileOutputStream(String path, VorbisInfo info) throws IOException {
        // Kept in Java, so getSampleRate still answers after close.
        sampleRate = info.sampleRate;
        streamIdx = create(path, info.channels, info.sampleRate, info.quality);
        if (streamIdx < 0) {
            throw new IOException("Cannot open the Vorbis stream " + path);
        }
    }

    @Override
    public synchronized void close() {
        // Writes the last pages and closes the file; later calls do nothing.
        if (streamIdx >= 0) {
            int idx = streamIdx;
            // Cleared before the native close, so even a failed close leaves the stream closed and
            // a second close does nothing.
            streamIdx = -1;
            if (closeStreamIdx(idx) < 0) {
                throw new IllegalStateException("Cannot close the Vorbis stream");
            }
        }
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public synchronized void write(short[] b, int off, int len) {
        // After close, samples are dropped without an error.
        if (streamIdx >= 0) {
            if (writeStreamIdx(streamIdx, b, off, len) < 0) {
                throw new IllegalStateException("Cannot write the Vorbis stream");
            }
        }
    }

    /**
     * Opens path for writing and sets up the encoder (VBR at quality -0.1..1.0).
     * 
     * @return The index of the new stream, or a negative value when the file or the encoder could
     *         not be set up.
     */
    private static native int create(String path, int channels, int sampleRate, float quality);

    /**
     * Encodes len interleaved samples of pcm from off on (len / channels frames).
     * 
     * @return The number of samples taken, or a negative value on an error.
     */
    private static native int writeStreamIdx(int idx, short[] pcm, int off, int len);

    /**
     * Ends the stream, flushes its pages, closes the file and frees the index.
     * 
     * @return 0, or a negative value on an error.
     */
    private static native int closeStreamIdx(int idx);
}
