/*
 * Holds the public fields shared by library models, plus two checks of whether the item's cacheKey
 * is registered in session-wide key maps.
 */
package de.norrelia.ufxloops.library;

import de.norrelia.ufxloops.core.AppSession;

public class ModelBase 
{
	public String name;
	
	public String description;
	
	public String note;
	
	public String owner;
	
	public String category;
	
	public String tag;
	
	public int length;
	
	public int channel;
	
	public String color;
	
	public String cacheKey;
	
	public String filePath;
	
	public String fileName;
	
	public int position;
	
	public boolean visible;
	
	public boolean disabled;
	
	// "isRated" of a search hit (ItemList)
	public boolean enabled;
	
	public boolean hidden;
	
	public boolean locked;
	
	public boolean selected;
	
	public float volume;
	
	public int version;
	
	/**
	 * True only when cacheKey is set and AppSession's pendingKeys maps it to a non-null value; a
	 * null cacheKey returns false without any lookup.
	 */
	public final boolean isInSampleCache() {
		
		return cacheKey != null && AppSession.getInstance().pendingKeys.get(cacheKey) != null;
	}
	
	/**
	 * Same check, made against doneKeys.
	 */
	public final boolean isInRecordingCache() {
		
		return cacheKey != null && AppSession.getInstance().doneKeys.get(cacheKey) != null;
	}
}
