/*
 * Runs the activity's import with true on a background thread, then sends message 1 so the handler
 * closes the progress dialog and reloads the notes.
 */
package de.norrelia.ufxloops;

import java.util.List;

//runs the import with the flag set to true
final class ImportReplaceTask implements Runnable {

	final ImportReplaceDialogListener owner;
	private final List samples;

	ImportReplaceTask(ImportReplaceDialogListener replaceDialogListener,
			List samples) {
		super();
		this.owner = replaceDialogListener;
		this.samples = samples;
	}

	@Override
	public final void run() {
		owner.activity.runImport(samples, true);
		owner.activity.handler.sendEmptyMessage(1);
	}
}
