/*
 * Plain holder for one sample's metadata, with a private field and accessors for each value and no
 * parsing or validation of its own. Fields keep their Java defaults until set, and the inherited
 * index sits alongside them.
 */
package de.norrelia.ufxloops.model;

public class SampleInfo extends JsonModel {
    private String filePath;
    private String displayName;
    private int duration;
    /**
     * lastModified and createdAt are longs while the other numbers are ints, so only these two
     * hold values past the int range.
     */
    private long lastModified;
    private boolean published;
    private boolean featured;
    private boolean explicit;
    private boolean looped;
    /**
     * tags is one string; nothing here splits or joins it, so any separator is whatever the caller
     * put in.
     */
    private String tags;
    private String license;
    private String sourceUrl;
    private String thumbnailUrl;
    private int bitDepth;
    private boolean exclusive;
    private int quality;
    private int lengthMs;
    private boolean sold;
    /**
     * size and sizeKb are set independently; nothing here derives one from the other, so keeping
     * them consistent is up to the caller.
     */
    private int size;
    private int sizeKb;
    private long createdAt;
    /**
     * The counters accept any int, negative included, and are never incremented here; callers
     * replace the whole value.
     */
    private int numReviews;
    private int numPlays;

    /**
     * Each setter overwrites without comparing to the old value, so the last call wins.
     */
    public final int getNumReviews() { return numReviews; }
    public final void setNumReviews(int n) { numReviews = n; }

    public final int getNumPlays() { return numPlays; }
    public final void setNumPlays(int n) { numPlays = n; }

    /**
     * Strings pass through unchanged, so a null or empty path or URL is returned exactly as
     * stored.
     */
    public final String getFilePath() { return filePath; }
    public final void setFilePath(String f) { filePath = f; }

    public final String getDisplayName() { return displayName; }
    public final void setDisplayName(String d) { displayName = d; }

    public final int getDuration() { return duration; }
    public final void setDuration(int d) { duration = d; }

    public final long getLastModified() { return lastModified; }
    public final void setLastModified(long m) { lastModified = m; }

    public final boolean isPublished() { return published; }
    public final void setPublished(boolean p) { published = p; }

    public final boolean isFeatured() { return featured; }
    public final void setFeatured(boolean f) { featured = f; }

    public final boolean isExplicit() { return explicit; }
    public final void setExplicit(boolean e) { explicit = e; }

    public final boolean isLooped() { return looped; }
    public final void setLooped(boolean l) { looped = l; }

    public final String getTags() { return tags; }
    public final void setTags(String t) { tags = t; }

    public final String getLicense() { return license; }
    public final void setLicense(String l) { license = l; }

    public final String getSourceUrl() { return sourceUrl; }
    public final void setSourceUrl(String u) { sourceUrl = u; }

    public final String getThumbnailUrl() { return thumbnailUrl; }
    public final void setThumbnailUrl(String u) { thumbnailUrl = u; }

    public final int getBitDepth() { return bitDepth; }
    public final void setBitDepth(int d) { bitDepth = d; }

    public final boolean isExclusive() { return exclusive; }
    public final void setExclusive(boolean e) { exclusive = e; }
    public final void setQuality(int q) { quality = q; }

    public final int getLengthMs() { return lengthMs; }
    public final void setLengthMs(int l) { lengthMs = l; }

    public final boolean isSold() { return sold; }
    public final void setSold(boolean s) { sold = s; }

    public final int getSize() { return size; }
    public final void setSize(int s) { size = s; }

    public final int getSizeKb() { return sizeKb; }
    public final void setSizeKb(int s) { sizeKb = s; }

    public final long getCreatedAt() { return createdAt; }
    public final void setCreatedAt(long c) { createdAt = c; }
}
