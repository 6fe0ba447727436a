/*
 * Holds one int version number through a plain getter and setter.
 */
package de.norrelia.ufxloops.model;

public class VersionInfo extends JsonModel {
    private int version;

    public final int getVersion() { return version; }
    public final void setVersion(int v) { version = v; }
}
