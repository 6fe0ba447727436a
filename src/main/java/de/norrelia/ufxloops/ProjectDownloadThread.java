/*
 * Background step of a community download: it optionally submits a rating, lowers the session coin
 * count by the item's length, records the purchase, marks the item's cacheKey pending and starts
 * CommunityService in download mode, then sends 200 to the handler.
 */
package de.norrelia.ufxloops;

import android.content.Intent;

import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.library.MixModel;

final class ProjectDownloadThread extends Thread {

	final ProjectRatingDownloadListener owner;
	
	private final float rating;
	private final MixModel item;
	private final String comment;

	ProjectDownloadThread(ProjectRatingDownloadListener owner, final float rating, final MixModel item, final String comment) {
		this.owner = owner;
		this.rating = rating;
		this.item = item;
		this.comment = comment;
	}
	
	@Override
	public final void run() {
		// A zero rating is not sent; the comment is sent only together with a non-zero rating.
		if (rating != 0) {
			ProjectChooserActivity.rateProject(item.position, rating, comment);
		}
		// Coins are deducted locally before purchaseProject runs; for example, a loadCount of 20
		// and a length of 5 leave 15.
		AppSession.getInstance().loadCount = AppSession.getInstance().loadCount - item.length;
		ProjectChooserActivity.purchaseProject(owner.activity, item.position);
		AppSession.getInstance().markPending(item.cacheKey);
		final Intent mServiceIntent = new Intent(owner.activity, CommunityService.class);
		mServiceIntent.putExtra("download", true); //$NON-NLS-1$
		owner.activity.startService(mServiceIntent);
		owner.activity.handler.sendEmptyMessage(200);
	}
	
}
