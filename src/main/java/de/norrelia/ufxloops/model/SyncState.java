/*
 * Holds sync status: two flags, a retry counter and a last-sync time kept as a long. Setters store
 * values independently, so nothing here stops dirty and synced from both being true.
 */
package de.norrelia.ufxloops.model;

public class SyncState extends JsonModel {
    private boolean dirty;
    private boolean synced;
    private int retryCount;
    private long lastSyncTime;

    public final boolean isDirty() { return dirty; }
    public final void setDirty(boolean d) { dirty = d; }

    public final boolean isSynced() { return synced; }
    public final void setSynced(boolean s) { synced = s; }

    public final int getRetryCount() { return retryCount; }
    public final void setRetryCount(int r) { retryCount = r; }

    public final long getLastSyncTime() { return lastSyncTime; }
    public final void setLastSyncTime(long t) { lastSyncTime = t; }
}
