/*
 * Confirms adding samples to the multi sample being edited: it closes the dialog, passes the list
 * to the add method that fits the two types, then reloads the notes and the list.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Sample;

import java.util.List;

//confirmation dialog adding the samples according to sample and multi sample type
final class AssignSampleDialogListener implements
		DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final Sample sample;
	private final List samples;

	AssignSampleDialogListener(MultiSampleEditActivity activity,
			Sample sample, List samples) {
		super();
		this.activity = activity;
		this.sample = sample;
		this.samples = samples;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();

		// Only three type pairs add samples: sample type 1 into multi sample type 2 (melodic), 0
		// into 1 (drums) and 0 into 4 (percussive). Any other pair skips straight to the refresh.
		if (sample.getType() == 1
				&& activity.multiSample.getType() == 2)
			activity.addMelodicSamples(samples);

		else if (sample.getType() == 0
				&& activity.multiSample.getType() == 1)
			activity.addDrumSamples(samples);

		else if (sample.getType() == 0
				&& activity.multiSample.getType() == 4)
			activity.addPercussiveSamples(samples);

		activity.populateNotes();
		activity.refreshSampleList();
	}
}
