/*
 * Background thread that loads one community page for the activity's current instrument type,
 * using the given name as search term and the given type. It then sends message 1 so
 * MultiSampleChooserHandler shows the page and closes the progress dialog.
 */
package de.norrelia.ufxloops;

final class MultiSampleLoadThread extends Thread {
	final MultiSampleChooserActivity activity;
	private final String name;
	private final int type;

	MultiSampleLoadThread(final MultiSampleChooserActivity activity, final String name, final int type) {
		this.activity = activity;
		this.name = name;
		this.type = type;
	}

	@Override
	public final void run() {
		// load samples
		PositionHolder currPosition = new PositionHolder();
		currPosition.setPosition(activity.instrumentType);
		String searchTerm = name;
		// A null name is searched as the empty string rather than passed on as null.
		if (name == null) {
			searchTerm = "";
		}
		MultiSampleChooserActivity.loadCommunityPage(activity, searchTerm, currPosition, type);
		activity.handler.sendEmptyMessage(1);
	}
}
