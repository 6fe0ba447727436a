/*
 * Prepares a project for community upload off the UI thread. It walks every part, rack, slot and
 * slot entry and exports each referenced sample and multi-sample whose upload status is 0 or 2,
 * including the samples inside multi-samples. Plain samples are exported as they are found, while
 * multi-samples are collected and exported after the walk. It then exports the project itself; on
 * success the upload status is set to 1 and saved, message 67 asks the handler for a toast, and
 * CommunityService is started in upload mode.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;

final class ProjectUploadThread extends Thread {
	
	final ProjectChooserActivity activity;
	
		private final Project project;
		
		ProjectUploadThread(final ProjectChooserActivity activity, final Project project) {
			this.activity = activity;
			this.project = project;
		}
		
		@Override
		public final void run() {
			// Collects what this run exports; the sample list also receives samples found inside
			// multi-samples.
			final List<Sample> sampleRefList = new ArrayList<Sample>();
			final List<MultiSample> multiSampleRefList = new ArrayList<MultiSample>();
			for (final Part part : project.getPartsAsList()) {
				for (final Rack rack : part.getRacksAsList()) {
					for (final Slot slot : rack.getSlotsAsList()) {
						for (final SampleInSlot slotSample : slot.getSamplesInSlot()) {
							// A slot entry is checked for a sample first, so an entry holding both
							// a sample and a multi-sample is handled only as a sample.
							if (slotSample.getSample() != null) {
								// samples of origin 4 are not uploaded
								if (slotSample.getSample().getOrigin() != 4) {
									if (slotSample.getSample().getUploadStatus() == 0
											|| slotSample.getSample().getUploadStatus() == 2) {
										for (final Sample sample : sampleRefList) {
											sample.getUniqueId().equals(slotSample.getSample().getUniqueId());
										}
										sampleRefList.add(slotSample.getSample());
										ProjectExporter.exportSample(slotSample.getSample());
									}
								}
							} else if (slotSample.getMultiSample() != null) {
								for (final MultiSample sample : multiSampleRefList) {
									sample.getUniqueId().equals(slotSample.getMultiSample().getUniqueId());
								}
								final MultiSample expMultiSample = slotSample.getMultiSample();
								// Multi-samples pass the same origin and status test as plain
								// samples before they are collected.
								if (expMultiSample.getOrigin() != 4
										&& (expMultiSample.getUploadStatus() == 0 || expMultiSample
										.getUploadStatus() == 2)) {
									multiSampleRefList.add(expMultiSample);
									// Each qualifying note sample has its categories loaded before
									// export, a step that plain slot samples do not get.
									for (final SampleNote sampleNote : expMultiSample.getSampleNotes()) {
										final Sample sample = sampleNote.getSample();

										if (sample != null && sample.getOrigin() != 4
												&& (sample.getUploadStatus() == 0 || sample
												.getUploadStatus() == 2)) {
											for (final Sample existsSample : sampleRefList) {
												existsSample.getUniqueId().equals(sample.getUniqueId());
											}
											sampleRefList.add(sample);
											sample.loadCategories(activity.appStatus);
											ProjectExporter.exportSample(sample);
										}

									}
								}
							}
						}
					}
				}
			}
			// Multi-sample exports run only after every sample found in the walk has been
			// exported.
			for (final MultiSample multiSample : multiSampleRefList) {
				ProjectExporter.exportMultiSample(multiSample, activity.appStatus);
			}

			boolean exportSucccessful = false;
			// Only the boolean result is used; on false nothing is saved, no message is sent and
			// the service is not started.
			exportSucccessful = ProjectExporter.exportProject(null, project, 3,
					System.currentTimeMillis(), activity.appStatus, true);

			if (exportSucccessful) {
				// Status 1 is stored through a new UnitOfWork before the upload service is
				// started.
				final UnitOfWork unitOfWork = new UnitOfWork(activity.appStatus);
				project.setUploadStatus(1);
				unitOfWork.markChanged(project);
				unitOfWork.save();
				activity.handler.sendEmptyMessage(67);
				final Intent mServiceIntent = new Intent(activity, CommunityService.class);
				mServiceIntent.putExtra("upload", true); //$NON-NLS-1$
				activity.startService(mServiceIntent);
			}

		}
		
	}
