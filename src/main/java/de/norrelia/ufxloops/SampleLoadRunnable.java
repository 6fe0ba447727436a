/*
 * Probes the audio file at the given path and stores the result as the activity's pendingImport
 * before sending message 7. Unlike SampleFileLoadRunnable, it takes any path and sends a different
 * message.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleLoader;

final class SampleLoadRunnable implements Runnable {

    final SampleEditActivity activity;
    private final String path;

    SampleLoadRunnable(final SampleEditActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        final AudioFileInfo audio = SampleLoader.probeFile(path);
        activity.pendingImport = audio;
        activity.handler.sendEmptyMessage(7);
    }
}
