/*
 * Collects pending inserts, updates, deletes and link changes, then writes them all in one
 * DatabaseHelper.applyChanges call. Before the write, save and saveLenient stamp timestamps,
 * unique ids and sample hashes on the pending items. After a successful write they clear every
 * list. The two methods differ in which fields they overwrite and in whether the lists survive a
 * failed write.
 */
package de.norrelia.ufxloops.persistence;

import de.norrelia.ufxloops.bo.BOBase;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class UnitOfWork {
	
	private DatabaseHelper store;
	
	private List deletedItems;
	
	private List updatedItems;
	
	private List newItems;
	
	private List newLinks;
	
	private List removedLinks;

	public UnitOfWork(DatabaseHelper store) {
		
		this.deletedItems = new ArrayList();
		this.updatedItems = new ArrayList();
		this.newItems = new ArrayList();
		this.newLinks = new ArrayList();
		this.removedLinks = new ArrayList();
		
		this.store = store;
	}

	/**
	 * Only items with an id are recorded, since an item without one was never stored; duplicates
	 * are found with equals. An item already in updatedItems stays there.
	 */
	public final void markDeleted(BOBase item) {
		
		if (item.getId() != null && !deletedItems.contains(item))
			deletedItems.add(item);
	}

	/**
	 * A null item is ignored. Marking a stored item as changed cancels an earlier markDeleted for
	 * it.
	 */
	public final void markChanged(BOBase item) {
		
		if (item != null) {
			
			if (item.getId() == null) {
				
				if (newItems.contains(item) == false)
					newItems.add(item);
				
			} else {
				
				if (deletedItems.contains(item))
					deletedItems.remove(item);
				
				if (updatedItems.contains(item) == false)
					updatedItems.add(item);
			}
		}
	}
	
	public final void addLink(RelationLink pair) {
		
		// Links with a null side, which RelationLink leaves when a class does not match its
		// relation, are dropped without notice.
		if (pair.fromItem != null && pair.toItem != null && !newLinks.contains(pair))
			newLinks.add(pair);
	}
	
	public final void removeLink(RelationLink pair) {
		
		if (pair.fromItem != null && pair.toItem != null && !removedLinks.contains(pair))
			removedLinks.add(pair);
	}
	
	public final boolean save() {
		
		boolean result = false;
		
		try {
			
			// One Date serves the whole save, so every item stamped here gets the same millisecond
			// value.
			Date now = new Date();
			
			for (Iterator i = newItems.iterator(); i.hasNext(); ) {
				
				BOBase item = (BOBase) i.next();
				item.setCreatedAt(now.getTime());
				item.setLastChangedAt(now.getTime());
				
				if (item.getUniqueId() == null)
					item.setUniqueId("" + UUID.randomUUID());
				
				if (item instanceof Sample) {
					
					Sample sample = (Sample) item;
					// The hash is recomputed for every new sample, replacing any value already
					// set.
					sample.setRefHash(SampleUtils.computeSampleHash(sample));
				}
			}
			
			for (Iterator i = updatedItems.iterator(); i.hasNext(); ) {
				
				BOBase item = (BOBase) i.next();
				item.setLastChangedAt(now.getTime());
			}
			
			store.applyChanges(newItems, updatedItems, deletedItems, newLinks, removedLinks);
			
			clearPending();
			
			result = true;
		
		} catch (DataAccessException e) {
			
			// The lists are cleared even when the write fails, so a retry has nothing left to
			// send.
			clearPending();
		}
		
		return result;		
	}
	
	public final boolean saveLenient() {
		
		boolean result = false;
		
		try {
			
			Date now = new Date();
			
			for (Iterator i = newItems.iterator(); i.hasNext(); ) {
				
				BOBase item = (BOBase) i.next();
				
				// Samples, recordings and projects keep their timestamps and get a unique id only
				// when they lack one. Other new items get fresh timestamps and a new unique id,
				// except multi-samples, whose unique id is left unchanged.
				if (item instanceof Sample || item instanceof Recording || item instanceof Project) {
					
					if (item.getUniqueId() == null)
						item.setUniqueId("" + UUID.randomUUID());
					
				} else {
					
					item.setCreatedAt(now.getTime());
					item.setLastChangedAt(now.getTime());
					
					if (!(item instanceof MultiSample))
						item.setUniqueId("" + UUID.randomUUID());
				}
				
				if (item instanceof Sample) {
					
					Sample sample = (Sample) item;
					
					if (sample.getRefHash() == null)
						sample.setRefHash(SampleUtils.computeSampleHash(sample));
				}
			}
			
			for (Iterator i = updatedItems.iterator(); i.hasNext(); ) {
				
				BOBase item = (BOBase) i.next();
				
				// Samples, patterns and multi-samples keep their existing lastChangedAt on update.
				if (!(item instanceof Sample || item instanceof Pattern || item instanceof MultiSample))
					item.setLastChangedAt(now.getTime());
			}
			
			store.applyChanges(newItems, updatedItems, deletedItems, newLinks, removedLinks);
			
			clearPending();
			
			result = true;
		
		} catch (DataAccessException e) {
			
		}
		
		// After a failed write the pending lists are still filled, so a later save call sends them
		// again.
		return result;		
	}
	
	private void clearPending() {
		
		newItems.clear();
		updatedItems.clear();
		deletedItems.clear();
		newLinks.clear();
		removedLinks.clear();
	}
}
