/*
 * Pairs a Part with an optional Slot. hasSlot tells whether the slot is set.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Slot;

public final class TrackSlotPair {
	public Part part;
	public Slot slot;
	
	public final boolean hasSlot(){
		return slot != null;
	}
}
