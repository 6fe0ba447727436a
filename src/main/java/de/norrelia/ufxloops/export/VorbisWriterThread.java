package de.norrelia.ufxloops.export;

import com.evritix.io.AudioOutputStream;

/**
 * Schreibt Vorbis Daten.
 */
public final class VorbisWriterThread extends Thread {
    /**
     * Stream für Vorbis-Daten.
     */
    private AudioOutputStream stream;
    /**
     * Sample-Daten.
     */
    private short[] samples;
    /**
     * Constructor.
     * @param stream Vorbis Stream.
     * @param pcm PCM Daten, die in den Stream ausgegeben werden sollen.
     */
    public VorbisWriterThread(AudioOutputStream stream, short[] pcm) {
        this.stream = stream;
        samples = pcm;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            // Writes the whole array in one call. Any error is dropped and the stream is still
            // closed, so this thread owns the stream once started.
            stream.write(samples, 0, samples.length);
        } catch (Exception ex) {
            // Cannot write PCM Data.
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
                // Cannot close File Stream.
            }
        }
    }
}
