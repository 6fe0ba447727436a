/*
 * Background job that rewrites the editor's current sample from its source audio with a new rate,
 * mono mode and trim range through SampleLoader.writeTrimmedSample. Both branches drop the
 * sample's PCM cache first. A return of 0 stores the audio as pendingChunk and sends message 2.
 * Any other return, or an exception, sends message 3.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.export.ProjectExporter;

/**
 * Exportiert AudioFileInfo als getrimmtes Sample
 */
final class SampleReimportThread extends Thread {
    final SampleEditActivity activity;
    private final boolean markersReset;
    private final int forceMonoMode;
    private final AudioFileInfo audio;
    private final int rate;
    private final double startPosSec;
    private final double endPosSec;

    SampleReimportThread(final SampleEditActivity activity,
            final boolean markersReset, final int forceMonoMode,
            final AudioFileInfo audio, final int rate, final double startPosSec, final double endPosSec) {
        this.activity = activity;
        this.markersReset = markersReset;
        this.forceMonoMode = forceMonoMode;
        this.audio = audio;
        this.rate = rate;
        this.startPosSec = startPosSec;
        this.endPosSec = endPosSec;

    }

    @Override
    public final void run() {
        try {
            // Without a marker reset, the stored start and end seconds stay as they were, and only
            // mode, rate and a missing name are filled in. The write below still uses the passed
            // trim range either way.
            if (!markersReset) {
                activity.sample.clearPcmCache();
                // gefundene metadaten in Sample uebertragen.
                activity.sample.setForceMonoMode(forceMonoMode);
                if (activity.sample.getName() == null) {
                    activity.sample.setName(ProjectExporter.baseNameWithoutExtension(audio.fileName));
                }
                activity.sample.setRate(rate);
            } else {
                activity.sample.clearPcmCache();
                activity.sample.setRate(rate);
                activity.sample.setStartPosSec(startPosSec);
                activity.sample.setEndPosSec(endPosSec);
                // Both real marker positions go back to 0 along with the new start and end
                // seconds.
                activity.sample.setRealStartMarkerPos(0);
                activity.sample.setRealEndMarkerPos(0);
            }

            System.gc();

            final int retVal = SampleLoader.writeTrimmedSample(audio, startPosSec, endPosSec, activity.sample, forceMonoMode, rate);
            
            if (retVal == 0) {
                activity.pendingChunk = audio;
                activity.handler.sendEmptyMessage(2);
            } else {
                activity.pendingChunk = null;
                activity.handler.sendEmptyMessage(3);
            }

        } catch (Exception e) {
            activity.handler.sendEmptyMessage(3);
        }
    }
}
