/*
 * Runnable that runs its steps against one unit of work built from the listener activity's status.
 * The sample file is deleted before the unit of work is committed, and the session records the
 * sample as deleted only after save() returns.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.persistence.UnitOfWork;

/**
 * Persists a sample together with its recording, deletes the sample file and registers the sample as deleted.
 */
final class SampleWriteTask implements Runnable {

    private final Sample sample;
    private final Recording recording;
    final RecordingSaveListener host;

    SampleWriteTask(final RecordingSaveListener host, final Sample sample, final Recording recording) {
        this.host = host;
        this.sample = sample;
        this.recording = recording;
    }

    @Override
    public final void run() {
        // The sample's persistence and the recording read share this unit of work, so the single
        // save() below commits both.
        final UnitOfWork unitOfWork = new UnitOfWork(host.activity.appStatus);
        sample.persistWithRelations(unitOfWork, host.activity.appStatus);
        recording.read(unitOfWork);
        SampleFiles.deleteFile(sample);
        unitOfWork.save();
        AppSession.getInstance().addDeletedSample(sample);
    }
}
