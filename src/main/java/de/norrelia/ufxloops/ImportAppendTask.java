/*
 * Runs the activity's import with false on a background thread, then sends message 1 so the
 * handler closes the progress dialog and reloads the notes.
 */
package de.norrelia.ufxloops;

import java.util.List;

//runs the import with the flag set to false
final class ImportAppendTask implements Runnable {

	final ImportAppendDialogListener owner;
	private final List samples;

	ImportAppendTask(ImportAppendDialogListener appendDialogListener,
			List samples) {
		super();
		this.owner = appendDialogListener;
		this.samples = samples;
	}

	@Override
	public final void run() {
		owner.activity.runImport(samples, false);
		owner.activity.handler.sendEmptyMessage(1);
	}
}
