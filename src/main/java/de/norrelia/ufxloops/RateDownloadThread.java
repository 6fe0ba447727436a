/*
 * Sends a rating off the UI thread, then posts message 3 to the activity's handler.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.TrackModel;

final class RateDownloadThread extends Thread {
	final RateAndDownloadClickListener parent;
	private final float vote;
	private final TrackModel sample;
	private final String desc;

	RateDownloadThread(final RateAndDownloadClickListener parent, final float vote, final TrackModel sample, final String desc) {
		this.parent = parent;
		this.vote = vote;
		this.sample = sample;
		this.desc = desc;
	}

	@Override
	public final void run() {
		// A zero rating sends nothing, but message 3 still goes out so the loading dialog closes.
		if (vote != 0) {
			MultiSampleChooserActivity.rateInstrument(sample.position, vote, desc);
		}
		parent.activity.handler.sendEmptyMessage(3);
	}
}
