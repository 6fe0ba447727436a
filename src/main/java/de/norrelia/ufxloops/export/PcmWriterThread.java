package de.norrelia.ufxloops.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Thread for Writing PCM data to a Stream.
 */
public final class PcmWriterThread extends Thread {
    /**
     * Stream to write data to.
     */
    private OutputStream stream;
    /**
     * PCM Data.
     */
    private short[] samples;
    /**
     * Constructor.
     * @param stream OutputStream für PCM.
     * @param pcm PCM Daten, die in den Stream ausgegeben werden sollen.
     */
    public PcmWriterThread(OutputStream stream, short[] pcm) {
        this.stream = stream;
        this.samples = pcm;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            // Each sample takes two bytes. ByteBuffer writes big-endian by default, so 0x1234
            // becomes the bytes 0x12 then 0x34.
            byte[] buffer = new byte[samples.length * 2];
            ByteBuffer.wrap(buffer).asShortBuffer().put(samples);
            stream.write(buffer);
        } catch (IOException ex) {
            // Cannot write PCM Data.
        } finally {
            // The stream is closed on every path, so this thread owns it once started.
            try {
                stream.close();
            } catch (IOException ex) {
                // Cannot close File Stream.
            }
        }
    }
}
