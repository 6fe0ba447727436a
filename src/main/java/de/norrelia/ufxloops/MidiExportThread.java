/*
 * Background job that writes the project's MIDI files through the activity's static helper and
 * then sends message 900, which the handler turns into a dialog showing the export path.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Project;

final class MidiExportThread implements Runnable {

	final MidiExportDialogListener owner;
	
	private final Project project;

	MidiExportThread(MidiExportDialogListener owner, Project project) {
		this.owner = owner;
    	this.project = project;
	}
	
	@Override
	public final void run() {
		ProjectChooserActivity.writeMidiFiles(owner.activity, project);
		owner.activity.handler.sendEmptyMessage(900);
	}

}
