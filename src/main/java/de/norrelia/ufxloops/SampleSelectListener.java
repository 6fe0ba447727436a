/*
 * When the track dialog is confirmed, finds the index of the checked radio button in the editor's
 * trackGroup, dismisses the dialog and imports that track from the file together with the editor's
 * midiFile.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;

import java.io.File;
import java.util.Map;

final class SampleSelectListener implements DialogInterface.OnClickListener {
    final PatternEditActivity editor;
	private final File file;
	private final Map items;

    SampleSelectListener(PatternEditActivity editor, File file, Map items) {
        this.editor = editor;
		this.file = file;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Look up the selected radio button ID. 
		int radioButtonSelectedID = editor.trackGroup.getCheckedRadioButtonId();
				
		// Determine the index of the RadioButton whose id matches radioButtonSelectedID.
		int radioButtonIndex = 0;
		// The index defaults to 0 when no child matches, which includes no button being checked;
		// with children a, b, c and b checked, the index is 1.
		for (int x=0; x < editor.trackGroup.getChildCount(); x++) {
			if (editor.trackGroup.getChildAt(x).getId() == radioButtonSelectedID) {
				radioButtonIndex = x;
				break;
			}
		}
		
		dialog.dismiss();

		items.get(radioButtonIndex);
		// Called after dismiss, so the dialog is already closed while the track imports.
		editor.importTrack(file, editor.midiFile, radioButtonIndex);
	}
}
