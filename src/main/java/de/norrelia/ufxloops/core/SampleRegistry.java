/*
 * Keeps two lookup tables, one keyed by sample name and one by path name, and answers lookups by
 * casting the stored value; collectByKey scans the path table for entries of one item type.
 */
package de.norrelia.ufxloops.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SampleRegistry {

    Map samplesByName = new HashMap();
    Map entriesByName = new HashMap();
            
    SampleRegistry() {
    }

    public final SkuDetails getSample(String sampleName) {
        return (SkuDetails) samplesByName.get(sampleName);
    }


    public final Purchase getEntry(String pathName) {
        return (Purchase) entriesByName.get(pathName);
    }

    /**
     * Returns the skus of all entries whose item type matches. An entry with a null item type
     * throws.
     */
    final List collectByKey(String itemType) {
    	// Results follow HashMap iteration order, which is unspecified; no matches give an empty
    	// list.
    	List results = new ArrayList();
    	for (Iterator iter = entriesByName.values().iterator(); iter.hasNext();) {
			Purchase entry = (Purchase) iter.next();
			if (entry.itemType.equals(itemType)) {
				results.add(entry.sku);
			}
		}
    	return results;
    }

}
