/*
 * Plain holder for a piece of text and a start and end position in it.
 */
package de.norrelia.ufxloops.core;

public final class TextRange {
    public CharSequence text;
    public int start;
    public int end;
}
