/*
 * Plain holder for a grid position and its two scale factors.
 */
package de.norrelia.ufxloops.core;

public final class GridCell {
    public int x;
    public int y;
    public float scaleX;
    public float scaleY;
}
