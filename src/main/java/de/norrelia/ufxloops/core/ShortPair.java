package de.norrelia.ufxloops.core;

/**
 * Pair of short values.
 * @see StepSequence
 */
public final class ShortPair {
    /**
     * Holds two mutable short values.
     */
    public short first;
    public short second;

    public ShortPair(short first, short second) {
        super();
        this.first = first;
        this.second = second;
    }
}
