package com.evritix.io;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Double-buffered writer: callers fill the active buffer while WriterThread drains the other one
 * to the file.
 */
public class RawFileOutputStream extends AudioOutputStream {
    /**
     * Counted in samples; each buffer takes twice this many bytes because a sample is two bytes.
     */
    static int BUFFERSIZE = 200000; //samples

    int activeBuffer;
    ByteBuffer[] samplesByteBuffer = new ByteBuffer[2];
    ShortBuffer[] shortBuffer = new ShortBuffer[2];
    /**
     * -1 means the active buffer holds nothing to flush; WriterThread polls this value.
     */
    int activeBufferEndPos = -1;

    private WriterThread myThread;

    public RawFileOutputStream(String path) throws FileNotFoundException {
        samplesByteBuffer[0] = ByteBuffer.allocate(BUFFERSIZE * 2);
        samplesByteBuffer[1] = ByteBuffer.allocate(BUFFERSIZE * 2);

        shortBuffer[0] = samplesByteBuffer[0].asShortBuffer();
        shortBuffer[1] = samplesByteBuffer[1].asShortBuffer();

        myThread = new WriterThread(this, path);
        myThread.start();
    }

    @Override
    public void close() {
        // lastRun gives the writer one more pass, interrupt cuts short its 100 ms sleep, and close
        // waits for the writer to end.
        myThread.close();
        myThread.interrupt();

        try {
            myThread.join();
        }
        catch (Exception e) {}
    }

    final void switchBuffer() {
        // Holding the lock on shortBuffer makes the swap and reset atomic with respect to write.
        synchronized (shortBuffer) {
            if (activeBuffer == 0) {
                activeBuffer = 1;
            }
            else {
                activeBuffer = 0;
            }

            activeBufferEndPos = -1;
            samplesByteBuffer[activeBuffer].clear();
            shortBuffer[activeBuffer].clear();
        }
    }

    @Override
    public synchronized void write(short[] b, int off, int len) {
        while (true) {
            synchronized (shortBuffer) {
                // Polls every 30 ms until the whole requested range fits in the active buffer, so
                // a range is never split across buffers; a writer that has stopped leaves no room.
                if (activeBufferEndPos < BUFFERSIZE - len) {
                    shortBuffer[activeBuffer].put(b, off, len);
                    activeBufferEndPos += len;
                    break;
                }
            }

            if (!myThread.isAlive()) {
                throw new IllegalStateException("Cannot write the raw stream");
            }
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException e) {}
        }
    }

    @Override
    public int getSampleRate() {
        return 0;
    }
}
