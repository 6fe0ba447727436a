/*
 * Plain mutable settings holder extending Placeholder, whose getter and setter pairs store values
 * without checks. The index starts at -1, the active and locked flags start true, and locked2 and
 * dirty start false.
 */
package de.norrelia.ufxloops;

public class PlaybackSettings extends Placeholder {

    /**
     * Stays -1 until setIndex is called, and any int is accepted.
     */
    private int index = -1;

    public final int getIndex() {
        return index;
    }

    public final void setIndex(final int index) {
        this.index = index;
    }

    private boolean active = true;

    public final boolean isActive() {
        return active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    private boolean primary = true;

    private boolean locked = true;

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    private boolean locked2 = false;

    public final boolean isLocked2() {
        return locked2;
    }

    public final void setLocked2(final boolean locked2) {
        this.locked2 = locked2;
    }

    private boolean dirty = false;

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

}
