/*
 * Background job that replaces the editor's sample with a new Sample built from an imported or
 * recorded audio file, then writes trimmed, converted audio for it through SampleLoader. The new
 * sample keeps the old one's default bars, takes BPM and type from the editor's controls, and is
 * named after the file. A return of 0 from writeTrimmedSample stores the audio as pendingChunk and
 * sends message 2. Any other return, or any exception, sends message 3.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleLoader;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.export.ProjectExporter;

import java.io.File;

/**
 * Speichert ein neu importiertes (oder neu aufgenommenes) Audiofile als Sample
 * (Trimmen + Konvertieren)
 */
final class NewSampleImportThread extends Thread {
    private final double endPosSec;
    final SampleEditActivity activity;
    private final AudioFileInfo audio;
	private final double startPosSec;
    private final int rate;
	private final int forceMonoMode;
    
    NewSampleImportThread(final SampleEditActivity activity,
            final AudioFileInfo audio, final int rate,
            final int forceMonoMode, final double startPosSec, final double endPosSec) {
        this.activity = activity;
        this.audio = audio;
        this.rate = rate;
        this.forceMonoMode = forceMonoMode;
        this.startPosSec = startPosSec;
        this.endPosSec = endPosSec;

    }

    @Override
    public final void run() {
        try {
            
            activity.cleanupRecording();
            // Read before the sample is replaced, so the bar count carries over into the new
            // Sample.
            final float defaultBars = activity.sample.getDefaultBars();
            activity.sample = new Sample();
            activity.sample.setBpm(activity.bpmSlider.getCurrentValue());
            activity.sample.setDefaultBars(defaultBars);
            activity.sample.setType(activity.sampleTypeSpinner.getSelectedItemPosition());
            activity.sample.setName(ProjectExporter.baseNameWithoutExtension(audio.fileName));
            // Names starting with looperman that split on '-' into more than five parts keep only
            // the parts from index 5 onward, joined by spaces. For example,
            // looperman-l-1-2-3-Deep-Bass becomes "Deep Bass". Shorter names stay unchanged.
            if (activity.sample.getName() != null && activity.sample.getName().startsWith("looperman")) {
                String[] parts = activity.sample.getName().split("-");
                if (parts.length > 5) {
                    activity.sample.setName(parts[5]);
                    for (int i = 6; i < parts.length; i++) {
                        activity.sample.setName(activity.sample.getName() + " ");
                        activity.sample.setName(activity.sample.getName() + parts[i]);
                    }
                }
            }
            activity.sample.setRate(rate);
            activity.sample.setForceMonoMode(forceMonoMode);
            // add audio-metadata to Sample
            final Recording recording = SampleUtils.recordingFor(audio, activity.appStatus);
            // Start and end seconds are stored on the sample only when a Recording was found, but
            // writeTrimmedSample below uses them either way.
            if (recording != null) {
                activity.sample.setRecording(recording);
                activity.sample.setStartPosSec(startPosSec);
                activity.sample.setEndPosSec(endPosSec);
            }

            // Trim-Konvertieren
            System.gc();

            final int retVal = SampleLoader.writeTrimmedSample(audio, startPosSec, endPosSec,
                    activity.sample, forceMonoMode, rate);
            
            // The temporary recording file is removed after the write. Failures here are
            // swallowed, so they cannot turn a finished write into message 3.
            if (activity.recordingPath !=null) {
                try {
                    (new File(activity.recordingPath + ".ogg")).delete();
                    activity.checkPendingDeletes();
                } catch (Exception ignore) {};                
            }
        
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
