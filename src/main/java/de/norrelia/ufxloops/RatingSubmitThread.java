/*
 * Sends the rating and comment for the item's position off the UI thread, skipping the request
 * when the rating is 0, and then sends 300 in either case.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.library.MixModel;

final class RatingSubmitThread extends Thread {

	final RatingDialogListener owner;
	
	private final float rating;
	private final MixModel item;
	private final String comment;

	RatingSubmitThread(RatingDialogListener owner, final float rating, final MixModel item, final String comment) {
		this.owner = owner;
		this.rating = rating;
		this.item = item;
		this.comment = comment;
	}
	
	@Override
	public final void run() {
		if (rating != 0) {
			ProjectChooserActivity.rateProject(item.position, rating, comment);
		}
		owner.activity.handler.sendEmptyMessage(300);
	}
	
}
