package com.evritix.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Background loop that hands the filled buffer of RawFileOutputStream to the file channel, then
 * closes the channel when it stops.
 */
class WriterThread extends Thread {
    final RawFileOutputStream owner;
    private FileChannel out;
    private boolean closed;
    private boolean lastRun;

    public void close() {
        lastRun = true;
    }

    public WriterThread(RawFileOutputStream o, String path) throws FileNotFoundException {
        owner = o;

        out = new FileOutputStream(path).getChannel();
    }

    @Override
    public void run() {
        while (!closed) {
            // After close(), one more pass runs so a buffer filled before closing is still
            // written.
            if (lastRun) {
                closed = true;
            }

            if (owner.activeBufferEndPos == -1) {
                try {
                    sleep(100);
                }
                catch (InterruptedException e) {}
                continue;
            }

            int buffer;
            // Uses the same lock as write(), so later samples go to the other buffer while this
            // one is written.
            synchronized (owner.shortBuffer) {
                buffer = owner.activeBuffer;
                owner.switchBuffer();
            }

            long start = System.currentTimeMillis();

            try {
                owner.shortBuffer[buffer].flip();
                owner.samplesByteBuffer[buffer].flip();
                // Short puts do not move the byte buffer's position, so its limit comes from the
                // short view: 100 samples give 200 bytes.
                owner.samplesByteBuffer[buffer].limit(owner.shortBuffer[buffer].limit() * 2);
                out.write(owner.samplesByteBuffer[buffer]);
            }
            catch (IOException e) {
                // A failed write ends the loop; samples written later are not saved.
                closed = true;
            }
        }

        try {
            out.close();
        }
        catch (IOException e) {}
    }
}
