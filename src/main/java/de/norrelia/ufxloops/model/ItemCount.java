/*
 * Holds one count number through a plain getter and setter.
 */
package de.norrelia.ufxloops.model;

public class ItemCount extends JsonModel {
    private int count;

    public final int getCount() { return count; }
    public final void setCount(int c) { count = c; }
}
