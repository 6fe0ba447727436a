package com.evritix.io;

import java.io.Closeable;
import java.io.InputStream;

/**
 * The <code>InputStream</code> of audio sample data.
 * 
 */
public abstract class AudioInputStream extends InputStream implements Closeable {
    @Override
    public abstract void close();

    /**
     * Reads samples into the given array.
     * 
     * @param b Array to read samples into.
     * @return The number of samples that have been read. If the return value is
     *         -1, it indicates that the data stream has ended.
     */
    public int read(short[] b) {
        // Delegates with the whole array, so at most b.length samples are read, starting at index
        // 0.
        return read(b, 0, b.length);
    }

    /**
     * 
     * @param b Array to read samples into.
     * @param off Start position in the array.
     * @param len Maximum number of samples to read.
     * @return The number of samples that have been read. If the return value is
     *         -1, it indicates that the data stream has ended.
     */
    public abstract int read(short[] b, int off, int len);

    @Override
    public int read() {
        short[] b = new short[1];

        // The sample is returned sign-extended, so results can be negative; a sample of -1 returns
        // the same value as end of stream.
        return (read(b, 0, 1) != -1) ? b[0] : -1;
    }
}
