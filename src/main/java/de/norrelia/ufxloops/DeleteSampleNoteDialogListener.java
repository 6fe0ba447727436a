/*
 * Deletes the activity's editingNote once confirmed. A note that already has an id is removed from
 * storage in one UnitOfWork, together with its links to the multi sample and to its sample. It is
 * then detached in memory and the list is refreshed.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

//confirmation dialog for deleting a sample note
final class DeleteSampleNoteDialogListener implements
		DialogInterface.OnClickListener {

	final MultiSampleEditActivity activity;
	private final boolean fromSecondary;
	private final int index;

	DeleteSampleNoteDialogListener(MultiSampleEditActivity activity,
			boolean secondary, int position) {
		super();
		this.activity = activity;
		this.fromSecondary = secondary;
		this.index = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// A null id means the note was never saved, so nothing in storage needs deleting.
		if (activity.editingNote.getId() != null) {
			UnitOfWork uow = new UnitOfWork(activity.appStatus);
			uow.markDeleted(activity.editingNote);
			uow.removeLink(new RelationLink(activity.multiSample,
					activity.editingNote, "R_multiSample_sampleNote"));
			if (activity.editingNote.getSample() != null) {
				uow.removeLink(new RelationLink(activity.editingNote,
						activity.editingNote.getSample(),
						"R_sampleNote_sample"));
			}
			uow.save();
		}

		activity.multiSample.getSampleNotes().remove(activity.editingNote);
		// Clearing the sample and the id leaves the note object in an unsaved state.
		activity.editingNote.setSample(null);
		activity.editingNote.setId(null);

		// Only multi sample type 2 keeps separate normal and accented lists, and fromSecondary
		// picks which list loses the entry at index.
		if (activity.multiSample.getType() == 2) {
			if (fromSecondary) {
				activity.accentedNotes.remove(index);
			} else {
				activity.normalNotes.remove(index);
			}
		}
		activity.refreshSampleList();
	}
}
