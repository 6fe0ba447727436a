/*
 * Hands out ShortPair values in order, then the shared EMPTY pair on every later call.
 */
package de.norrelia.ufxloops.core;

/**
 * Sequence of ShortPair values, returning EMPTY once exhausted.
 */
public final class StepSequence {
    public static ShortPair EMPTY = new ShortPair((short)0, (short)0);

    private ShortPair[] pairs;
    private int index;

    public StepSequence(ShortPair[] pairs) {
        super();
        this.pairs = pairs;
    }

    public final ShortPair first() {
        // Reads the first pair without moving the position.
        return pairs.length > 0 ? pairs[0] : EMPTY;
    }
    
    public final ShortPair next() {
        // The index only advances while pairs remain, so it never runs past the array.
        return index < pairs.length ? pairs[index++] : EMPTY;
    }
}
