/*
 * Callback that receives an integer through onValueChanged.
 */
package de.norrelia.ufxloops;

public interface IntValueCallback {

    public abstract void onValueChanged(int i);
}
