package de.norrelia.ufxloops;

import android.content.DialogInterface;

import de.norrelia.ufxloops.bo.Part;

/**
 * Dialog click handler that sets the part captured at construction to the captured BPM (the
 * imported MIDI file's tempo), then closes the dialog.
 */
final class PartClickListener implements DialogInterface.OnClickListener {

    private final Part part;
    private final int trackIndex;
    final PatternEditActivity owner;

    PartClickListener(PatternEditActivity owner, int i, Part part) {
        this.owner = owner;
        trackIndex = i;
        this.part = part;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // The BPM and part are fixed when the listener is built, not read from the dialog.
        owner.changePartBpm(trackIndex, part);
        dialoginterface.dismiss();
    }
}
