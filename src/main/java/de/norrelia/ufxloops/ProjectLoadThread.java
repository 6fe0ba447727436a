/*
 * Runs a community search for the given name and mode off the UI thread, then sends 100 so that
 * the handler shows the results or an error dialog.
 */
package de.norrelia.ufxloops;

final class ProjectLoadThread extends Thread {
	
	final ProjectChooserActivity activity;

	private final String name;
	private final int mode;
	
	ProjectLoadThread(ProjectChooserActivity activity, final String name, final int mode) {
		this.activity = activity;
		this.name = name;
		this.mode = mode;
	}
	
	@Override
	public final void run() {
		ProjectChooserActivity.searchCommunity(activity, name, mode);
		activity.handler.sendEmptyMessage(100);
	}
	
}
