/*
 * Plain holder for per-item display and playback settings, with one private field and one
 * getter/setter pair for each; nothing here parses JSON or checks values. Every field starts at
 * its Java default (false, 0 or null) until a setter runs, and the index comes from JsonModel.
 */
package de.norrelia.ufxloops.model;

public class ItemDetails extends JsonModel {
    private boolean downloaded;
    /**
     * Strings are stored as given, so null or empty text passes straight back out of the getter.
     */
    private String title;
    /**
     * The only long field; the other numbers are ints, so only timestamp can hold values past the
     * int range without the caller narrowing them.
     */
    private long timestamp;
    private int position;
    private boolean expanded;
    private String category;
    private String subcategory;
    private int level;
    private String folder;
    private String url;
    private boolean muted;
    /**
     * No setter here clamps or checks numbers, so volume, speed, rank, level, position and year
     * accept any int, negative included.
     */
    private int volume;
    private boolean looping;
    private boolean reversed;
    private boolean pinned;
    private boolean locked;
    private boolean hidden;
    private boolean favorite;
    private boolean archived;
    private boolean visible;
    /**
     * visible and enabled are stored apart from hidden and locked; nothing ties a flag to its
     * apparent opposite, so both can be true at once.
     */
    private boolean enabled;
    private int rank;
    private int speed;
    private String comment;
    private String summary;
    private String author;
    private String genre;
    private int year;

    /**
     * Boolean getters use the is prefix, and every flag starts false, so a freshly built instance
     * reads as not downloaded, not visible and not enabled until set.
     */
    public final boolean isDownloaded() { return downloaded; }
    public final void setDownloaded(boolean d) { downloaded = d; }

    /**
     * Getters return the stored reference itself, and since Strings are immutable, callers cannot
     * alter state through them.
     */
    public final String getTitle() { return title; }
    public final void setTitle(String t) { title = t; }

    public final long getTimestamp() { return timestamp; }
    public final void setTimestamp(long t) { timestamp = t; }

    public final int getPosition() { return position; }
    public final void setPosition(int p) { position = p; }

    public final boolean isExpanded() { return expanded; }
    public final void setExpanded(boolean e) { expanded = e; }

    public final String getCategory() { return category; }
    public final void setCategory(String c) { category = c; }

    public final String getSubcategory() { return subcategory; }
    public final void setSubcategory(String s) { subcategory = s; }

    public final int getLevel() { return level; }
    public final void setLevel(int l) { level = l; }

    public final String getFolder() { return folder; }
    public final void setFolder(String f) { folder = f; }

    public final String getUrl() { return url; }
    public final void setUrl(String u) { url = u; }

    public final boolean isMuted() { return muted; }
    public final void setMuted(boolean m) { muted = m; }

    public final int getVolume() { return volume; }
    public final void setVolume(int v) { volume = v; }

    public final boolean isLooping() { return looping; }
    public final void setLooping(boolean l) { looping = l; }

    public final boolean isReversed() { return reversed; }
    public final void setReversed(boolean r) { reversed = r; }

    public final boolean isPinned() { return pinned; }
    public final void setPinned(boolean p) { pinned = p; }

    public final boolean isLocked() { return locked; }
    public final void setLocked(boolean l) { locked = l; }

    public final boolean isHidden() { return hidden; }
    public final void setHidden(boolean h) { hidden = h; }

    public final boolean isFavorite() { return favorite; }
    public final void setFavorite(boolean f) { favorite = f; }

    public final boolean isArchived() { return archived; }
    public final void setArchived(boolean a) { archived = a; }

    public final boolean isVisible() { return visible; }
    public final void setVisible(boolean v) { visible = v; }

    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean e) { enabled = e; }

    public final int getRank() { return rank; }
    public final void setRank(int r) { rank = r; }

    public final int getSpeed() { return speed; }
    public final void setSpeed(int s) { speed = s; }

    public final String getComment() { return comment; }
    public final void setComment(String c) { comment = c; }

    public final String getSummary() { return summary; }
    public final void setSummary(String s) { summary = s; }

    public final String getAuthor() { return author; }
    public final void setAuthor(String a) { author = a; }

    public final String getGenre() { return genre; }
    public final void setGenre(String g) { genre = g; }

    public final int getYear() { return year; }
    public final void setYear(int y) { year = y; }
}
