/*
 * Handles a tap on a row of the sample list. In search mode 1 with no reload pending, it marks a
 * reload pending and puts the tapped instrument from the list for instrumentType into the session.
 * The instrument is then returned to the calling activity with its notes resolved, or opened in
 * MultiSampleEditActivity.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.core.AppSession;

import java.util.Iterator;

final class SampleItemClickListener implements AdapterView.OnItemClickListener {
	final MultiSampleChooserActivity activity;

	SampleItemClickListener(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
		// Taps in other search modes, or a repeat tap before the pending flag is cleared, are
		// ignored.
		if (activity.searchMode == 1 && !activity.reloadPending) {
			MultiSampleChooserActivity.markReloadPending(activity);
			// position indexes the list for the current type. A type outside 1 to 4 leaves the
			// session's previous multiSample in place, and that one is used below.
			if (activity.instrumentType == 2) {
				AppSession.getInstance().multiSample = (MultiSample) activity.melodicSamples.get(position);
			} else if (activity.instrumentType == 4) {
				AppSession.getInstance().multiSample = (MultiSample) activity.percussiveSamples.get(position);
			} else if (activity.instrumentType == 1) {
				AppSession.getInstance().multiSample = (MultiSample) activity.drumSamples.get(position);
			} else if (activity.instrumentType == 3) {
				AppSession.getInstance().multiSample = (MultiSample) activity.samplerSamples.get(position);
			}
			// In selection mode the notes get their samples and the instrument is returned to the
			// caller; otherwise it opens in the editor.
			if (activity.selectionMode != 0) {
				// Notes are loaded and each resolves its sample before finish, so the session's
				// instrument carries them when the caller resumes.
				AppSession.getInstance().multiSample.loadSampleNotes(activity.appStatus);
				for (Iterator iter = AppSession.getInstance().multiSample.getSampleNotes().iterator(); iter.hasNext();) {
					SampleNote note = (SampleNote) iter.next();
					note.resolveSample(activity.appStatus);
				}
				// The activity's own launch intent is handed back as the result data.
				activity.setResult(Activity.RESULT_OK, activity.getIntent());
				activity.finish();
			} else {
				Intent myIntent = new Intent(activity, MultiSampleEditActivity.class);
				activity.startActivity(myIntent);
			}
		}
	}
}
