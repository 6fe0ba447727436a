/*
 * Background job started by UploadConfirmListener that exports the editor's current sample. Only
 * if exportSample returns true does it set upload status 1, save that change through a UnitOfWork,
 * and start CommunityService with the extra "upload" set to true.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

final class SampleShareThread extends Thread {
    final UploadConfirmListener listener;
    
    SampleShareThread(final UploadConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Sample sample = listener.activity.sample;
        DatabaseHelper appConfig = listener.activity.appStatus;
        if (ProjectExporter.exportSample(sample)) {
            UnitOfWork unitOfWork = new UnitOfWork(listener.activity.appStatus);
			listener.activity.sample.setUploadStatus(1);
			unitOfWork.markChanged(listener.activity.sample);
			unitOfWork.save();
			Intent serviceIntent = new Intent(listener.activity, CommunityService.class);
			serviceIntent.putExtra("upload", true);
			listener.activity.startService(serviceIntent);
        }
    }
}
