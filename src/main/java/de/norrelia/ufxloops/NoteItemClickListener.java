/*
 * List click handler that passes the clicked row's position, not its id or view, to
 * onNoteKeySelected on the note editor.
 */
package de.norrelia.ufxloops;

import android.view.View;
import android.widget.AdapterView;

final class NoteItemClickListener implements AdapterView.OnItemClickListener {
	final SampleNoteEditActivity activity;

	NoteItemClickListener(final SampleNoteEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View v, final int position,
			final long id) {
		activity.onNoteKeySelected(position);
		
	}
}
