/*
 * Stores a page size and page count as plain integers, with no check that either is positive.
 */
package de.norrelia.ufxloops.model;

public class Paging extends JsonModel {
    private int pageSize;
    private int pageCount;

    public final int getPageSize() { return pageSize; }
    public final void setPageSize(int p) { pageSize = p; }

    public final int getPageCount() { return pageCount; }
    public final void setPageCount(int p) { pageCount = p; }
}
