/*
 * Declares the state a searchable list carries: a fixed id, plus top position, current index and
 * last search string, each with a setter.
 */
package de.norrelia.ufxloops.bo;

public interface SearchableList {
    public int getSearchableListId();
    public int getListTop();
    public void setListTop(int listTop);
    public int getListIndex();
    public void setListIndex(int listIndex);
    public CharSequence getLastSearchString();
    public void setLastSearchString(CharSequence lastSearchString);
}
