/*
 * Describes one sample file's key and velocity range, parsed from note-name texts. create converts
 * the root, low and high key names to semitone numbers through SampleUtils and returns null when
 * any of them comes out zero or negative. Velocities and layer are stored as given, without range
 * checks. ROOT_KEY_ORDER sorts zones by ascending root key through RootKeyComparator.
 */
package de.norrelia.ufxloops.core;

import java.io.File;
import java.util.Comparator;

public final class KeyZone {
    public static final Comparator ROOT_KEY_ORDER = new RootKeyComparator();

    public static KeyZone create(File file, String rootKeyText, String lowKeyText, String highKeyText, int lowVelocity, int highVelocity, int layer) {
        final KeyZone keyZone = new KeyZone();
        keyZone.file = file;
        keyZone.rootKeyText = rootKeyText;
        keyZone.lowKeyText = lowKeyText;
        keyZone.highKeyText = highKeyText;
        keyZone.lowVelocity = lowVelocity;
        keyZone.highVelocity = highVelocity;
        keyZone.layer = layer;
        // The texts are kept as well, but only the converted numbers are checked and exposed
        // through getters.
        keyZone.rootKey = SampleUtils.noteNameToSemitones(keyZone.rootKeyText);
        keyZone.lowKey = SampleUtils.noteNameToSemitones(keyZone.lowKeyText);
        keyZone.highKey = SampleUtils.noteNameToSemitones(keyZone.highKeyText);

        // Reject zones without valid keys
        if (keyZone.rootKey <= 0 || keyZone.lowKey <= 0 || keyZone.highKey <= 0) {
            return null;
        }
        return keyZone;
    }

    public final File getFile() {
        return file;
    }

    public final int getRootKey() {
        return rootKey;
    }

    public final int getLowKey() {
        return lowKey;
    }

    public final int getHighKey() {
        return highKey;
    }

    public final int getLowVelocity() {
        return lowVelocity;
    }

    public final int getHighVelocity() {
        return highVelocity;
    }

    private File file;

    private String rootKeyText;
    private String lowKeyText;
    private String highKeyText;
    private int rootKey;
    private int lowKey;
    private int highKey;
    private int lowVelocity;
    private int highVelocity;
    private int layer;

    @Override
    public final String toString() {
        // The text shows the file path and the three keys only, not velocities or layer.
        return new StringBuffer()
                .append("File: ").append(file.getPath()).append(", ")
                .append("rootKey: ").append(rootKey).append(", ")
                .append("lowKey: ").append(lowKey).append(", ")
                .append("highKey: ").append(highKey)
                .toString();
    }
}
