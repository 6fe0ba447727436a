/*
 * Downloads a sample off the UI thread. The steps are an optional rating, a coin deduction, the
 * download itself and marking the cache key as pending. It then clears the cached results for the
 * current instrument type and starts CommunityService with the download extra. Message 2 at the
 * end lets MultiSampleChooserHandler refresh the login line and maybe show a reward dialog.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.library.TrackModel;

final class SampleDownloadThread extends Thread {
	final DownloadSampleClickListener parent;
	private final float vote;
	private final TrackModel sample;
	private final String desc;

	SampleDownloadThread(final DownloadSampleClickListener parent, final float vote, final TrackModel sample, final String desc) {
		this.parent = parent;
		this.vote = vote;
		this.sample = sample;
		this.desc = desc;
	}

	@Override
	public final void run() {
		// A zero rating skips the rating request.
		if (vote != 0) {
			MultiSampleChooserActivity.rateInstrument(sample.position, vote, desc);
		}
		// decrement coins
		AppSession.getInstance().loadCount = AppSession.getInstance().loadCount - sample.length;
		// loadCount was already lowered by sample.length before this call; for example, 30 coins
		// and length 5 leave 25.
		MultiSampleChooserActivity.downloadInstrument(parent.activity, sample.position);
		AppSession.getInstance().markPending(sample.cacheKey);
		// Only types 1, 2 and 4 have a result list cleared; type 3 and any other value keep
		// theirs.
		if (parent.activity.instrumentType == 1) {
			MultiSampleChooserActivity.clearDrumResults(parent.activity);
		} else if (parent.activity.instrumentType == 2) {
			MultiSampleChooserActivity.clearMelodicResults(parent.activity);
		} else if (parent.activity.instrumentType == 4) {
			MultiSampleChooserActivity.clearPercussiveResults(parent.activity);
		}
		Intent serviceIntent = new Intent(parent.activity, CommunityService.class);
		serviceIntent.putExtra("download", true);
		parent.activity.startService(serviceIntent);
		parent.activity.handler.sendEmptyMessage(2);
	}
}
