/*
 * Exports the chooser's patterns through ProjectExporter on a background thread; nothing is
 * reported back to the activity when it finishes.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.export.ProjectExporter;

final class PatternSyncThread extends Thread {
    final PatternChooserActivity activity;

    PatternSyncThread(PatternChooserActivity activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
		ProjectExporter.exportPatterns(activity.appStatus);
	}		
}
