package de.norrelia.ufxloops;

import android.content.Intent;
import android.os.Handler;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.export.ProjectExporter;

import java.util.ArrayList;
import java.util.List;

/**
 * thread to export this MultiSample and all contained Samples.
 */
final class SampleUploadThread extends Thread {
	final MultiSampleEditActivity activity;
	private final MultiSample sample;

	SampleUploadThread(MultiSampleEditActivity activity, MultiSample sample2) {
		super();
		this.activity = activity;
		this.sample = sample2;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {

		List<Sample> exported = new ArrayList<Sample>();

		// first, export samples
		for (SampleNote note : (List<SampleNote>) sample.getSampleNotes()) {
			Sample sampleN = note.getSample();
			// Origin 4 samples are skipped, and only upload status 0 or 2 is exported.
			if (sampleN != null && sampleN.getOrigin() != 4) {
				// origin 4 marks samples from the online library
				// only samples with upload status 0 or 2
				if (sampleN.getUploadStatus() == 0
						|| sampleN.getUploadStatus() == 2) {
					// The comparison result is discarded, so a sample in several notes is exported
					// every time.
					for (Sample sampleT : exported) {
						sampleT.getUniqueId().equals(
								sampleN.getUniqueId());
					}
					exported.add(sampleN);

					sampleN.loadCategories(activity.appStatus);
					DatabaseHelper database = activity.appStatus;

					// export each sample
					ProjectExporter.exportSample(sampleN);
				}
			}
		}

		// now export this Multisample with links to the samples
		boolean export = ProjectExporter.exportMultiSample(sample, activity.appStatus);

		// show message and start community sync thread
		Handler handler = activity.handler;
		// send an empty message to the UI thread which will show a toast
		handler.sendEmptyMessage(67);
		// The upload service starts only after a successful multi sample export.
		if (export) {
			Intent serviceIntent = new Intent(activity, CommunityService.class);
			serviceIntent.putExtra("upload", true);
			activity.startService(serviceIntent);
		}
	}
}
