/*
 * Imports each chosen sample in turn through one shared UnitOfWork. For each sample it loads the
 * recording and, when that recording lists exactly one sample, reads it into the unit and deletes
 * its raw source. It then persists the sample with its relations, deletes the sample's file and
 * adds it to the session's deleted list.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.export.SampleFiles;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Iterator;
import java.util.List;

final class ImportSamplesClickListener implements DialogInterface.OnClickListener {
	final MultiSampleChooserActivity activity;
	private final List samples;

	ImportSamplesClickListener(final MultiSampleChooserActivity activity, final List samples) {
		this.activity = activity;
		this.samples = samples;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		UnitOfWork unit = new UnitOfWork(activity.appStatus);
		for (Iterator iter = samples.iterator(); iter.hasNext();) {
			Sample sample = (Sample) iter.next();
			sample.loadRecording(activity.appStatus);
			if (sample.getRecording() != null) {
				sample.getRecording().readSamples(activity.appStatus);
				// A recording whose sample list has more or fewer than one entry is neither read
				// into the unit nor has its raw source removed.
				if (sample.getRecording().getSamples().size() == 1) {
					sample.getRecording().read(unit);
					if (sample.getRecording().getSourceFileName() != null) {
						ProjectExporter.deleteRecordingRaw(sample.getRecording());
					}
				}
			}
			sample.persistWithRelations(unit, activity.appStatus);
			SampleFiles.deleteFile(sample);
			AppSession.getInstance().deletedSamples.add(sample);
			// save runs inside the loop, so each sample is committed on its own pass; a failure
			// partway leaves the earlier samples saved.
			unit.save();
		}
	}

}
