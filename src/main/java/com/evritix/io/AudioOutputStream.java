package com.evritix.io;

import java.io.Closeable;
import java.io.OutputStream;

/**
 * The <code>OutputStream</code> of audio sample data.
 * 
 */
public abstract class AudioOutputStream extends OutputStream implements Closeable {
    @Override
    public abstract void close();

    /**
     * Gets the sample rate of this stream.
     * 
     * @return The sample rate.
     */
    public abstract int getSampleRate();

    @Override
    public void write(int b) {
        // The cast keeps only the low 16 bits, so write(70000) writes the sample 4464.
        short[] bb = { (short) b };

        write(bb, 0, bb.length);
    }

    /**
     * Writes samples to the OutputStream.
     * 
     * @param b The data.
     * @param off The start offset in the data.
     * @param len The number of samples to write.
     */
    public abstract void write(short[] b, int off, int len);

    /**
     * Writes samples to the OutputStream.
     * 
     * @param b The data.
     */
    public void write(short[] b) {
        // Writes every sample in the array, starting at index 0.
        write(b, 0, b.length);
    }
}
