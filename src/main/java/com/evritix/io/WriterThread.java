package com.evritix.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background loop that hands the filled buffer of RawFileOutputStream to the file stream, then
 * closes the stream when it stops.
 */
class WriterThread extends Thread {
    final RawFileOutputStream owner;
    private FileOutputStream out;
    private boolean closed;
    private boolean lastRun;

    public void close() {
        lastRun = true;
    }

    public WriterThread(RawFileOutputStream o, String path) throws FileNotFoundException {
        owner = o;

        // A stream and not its channel: close() interrupts this thread, and an interrupt would
        // close a channel and lose the last buffer.
        out = new FileOutputStream(path);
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
                out.write(owner.samplesByteBuffer[buffer].array(), 0, owner.samplesByteBuffer[buffer].limit());
            }
            catch (IOException e) {
                // A failed write ends the loop; samples written later are not saved, and write()
                // fails instead of waiting for room.
                closed = true;
            }
        }

        try {
            out.close();
        }
        catch (IOException e) {}
    }
}
