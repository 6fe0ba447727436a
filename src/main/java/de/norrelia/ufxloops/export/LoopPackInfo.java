package de.norrelia.ufxloops.export;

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
    public List sampleNames;
    /**
     * List of Filenames for Tracks.
     */
    public List tracks;
    /**
     * List of Filenames for RawLoop.
     */
    public List loops;
    /**
     * List of Filenames for Layers.
     */
    public List layers;
    /**
     * List of Variants.
     */
    public List variants;

    /**
     * Constructor.
     */
    public LoopPackInfo() {
        sampleNames = new ArrayList();
        tracks = new ArrayList();
        loops = new ArrayList();
        layers = new ArrayList();
        variants = new ArrayList();
    }

    /**
     * @return index.
     */
    public final int getIndex() {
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
    public final List getSampleNames() {
        return sampleNames;
    }
    /**
     * @return List of Variants.
     */
    public final List getVariants() {
        return variants;
    }
    /**
     * @return List of Tracks.
     */
    public final List getTracks() {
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
    public final List getLoops() {
        return loops;
    }

    /**
     * List of Filenames for Layers.
     * @return List of Filenames for Layers.
     */
    public final List getLayers() {
        return layers;
    }
}
