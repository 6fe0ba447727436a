package de.norrelia.ufxloops.export;

import de.norrelia.ufxloops.bo.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Bündel von Loops, Variants, Sounds...
 */
public final class LoopPackInfo {
    /**
     * Index in Gruppe.
     */
    public int index;
    /**
     * Name.
     */
    public String title;
    /**
     * Description.
     */
    public String description;
    /**
     * enabled.
     */
    public boolean enabled;
    /**
     * List of Filenames for Samples.
     */
    public List<Sample> sampleNames;
    /**
     * List of Filenames for Tracks.
     */
    public List<Sample> tracks;
    /**
     * List of Filenames for RawLoop.
     */
    public List<Sample> loops;
    /**
     * List of Filenames for Layers.
     */
    public List<Sample> layers;
    /**
     * List of Variants.
     */
    public List<String> variants;

    /**
     * Constructor.
     */
    public LoopPackInfo() {
        // All lists start empty, never null, so callers can add to them right away. The public
        // fields and the getters refer to the same list objects.
        sampleNames = new ArrayList<Sample>();
        tracks = new ArrayList<Sample>();
        loops = new ArrayList<Sample>();
        layers = new ArrayList<Sample>();
        variants = new ArrayList<String>();
    }

    /**
     * @return index.
     */
    public final int getIndex() {
        // The index is the position within a group. No check is made against the group size.
        return index;
    }

    /**
     * @param index index.
     */
    public final void setIndex(int index) {
        this.index = index;
    }
    /**
     * List of Filenames for Samples.
     * @return Filenames for Samples.
     */
    public final List<Sample> getSampleNames() {
        // Returns the internal list itself. Changes the caller makes to it are changes to this
        // object.
        return sampleNames;
    }
    /**
     * @return List of Variants.
     */
    public final List<String> getVariants() {
        return variants;
    }
    /**
     * @return List of Tracks.
     */
    public final List<Sample> getTracks() {
        return tracks;
    }
    /**
     * @param title title
     */
    public final void setTitle(String title) {
        this.title = title;
    }
    /**
     * @param description description
     */
    public final void setDescription(String description) {
        this.description = description;
    }
    /**
     * @return whether this is enabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }
    /**
     * @param enabled whether this is enabled
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Filenames for raw Loops.
     * @return Filenames for raw Loops.
     */
    public final List<Sample> getLoops() {
        return loops;
    }

    /**
     * List of Filenames for Layers.
     * @return List of Filenames for Layers.
     */
    public final List<Sample> getLayers() {
        return layers;
    }
}
