/*
 * Callback for note edits. It is told when a note is added, and its boolean result answers whether
 * a note may be removed.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.PatternNote;

public interface NoteListener {

    void onNoteAdded(PatternNote note);

    boolean confirmNoteRemoval(PatternNote note);
}
