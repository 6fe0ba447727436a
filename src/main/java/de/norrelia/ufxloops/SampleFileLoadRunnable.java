/*
 * Probes the file at the activity's recordingPath with .ogg appended. It stores the resulting
 * AudioFileInfo as pendingImport before sending message 8 to the handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleLoader;

final class SampleFileLoadRunnable implements Runnable {

    final SampleEditActivity activity;

    SampleFileLoadRunnable(final SampleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final AudioFileInfo audio = SampleLoader.probeFile(activity.recordingPath + ".ogg");
        activity.pendingImport = audio;
        activity.handler.sendEmptyMessage(8);
    }
}
