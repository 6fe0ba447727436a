package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * One numbered variant of a part, holding the slot actions placed on bars.
 */
public class PartVariant extends BOBase {

	private int variantNo;
	
	private int numBars;
	
	private Part part;
	
	private List slotActions = new ArrayList();

	private List variantsInSong = new ArrayList();
	
	public float bars;

	/**
	 * @return Returns the variant no.
	 */
	public int getVariantNo() {
		return variantNo;
	}

	/**
	 * @param group The variant no to set.
	 */
	public void setVariantNo(int group) {
		this.variantNo = group;
	}

	public Part getPart() {
		return part;
	}

	/**
	 * @param part the part to set
	 */
	public void setPart(Part part) {
		this.part = part;
	}

	/**
	 * @return Returns the numBars.
	 */
	public int getNumBars() {
		return numBars;
	}

	/**
	 * @param numBars The numBars to set.
	 */
	public void setNumBars(int numBars) {
		this.numBars = numBars;
	}

	/**
	 * @return Returns the slot actions.
	 */
	public List getSlotActions() {
		return slotActions;
	}

	/**
	 * Adds an action unless the same slot already has a function 1 action at that bar; a function
	 * 1 action at the same bar on another slot of the same nonzero track is replaced.
	 */
	public final void addSlotAction(SlotActionAssoc slotActionAssoc) {
		SlotActionAssoc toRemove = null;
		boolean inserted = false;
		for (Iterator itSlotActionAssoc = slotActions.iterator(); itSlotActionAssoc.hasNext(); ) {
			
			SlotActionAssoc otherSlotActionAssoc = (SlotActionAssoc)itSlotActionAssoc.next();
			
			if (otherSlotActionAssoc.getSlot() == slotActionAssoc.getSlot()
					&& otherSlotActionAssoc.getFunction() == 1
					&& otherSlotActionAssoc.getBar() == slotActionAssoc.getBar()) {
				
				inserted = true;
				break;
			}
			// Track 0 slots skip the same-track replacement check but still take part in the
			// duplicate check.
			if (slotActionAssoc.getSlot().getTrack() == 0) {
				
				continue;
			}
			// Another slot of the same track with an action at the same bar gets replaced
			if (otherSlotActionAssoc.getSlot().getTrack() == slotActionAssoc.getSlot().getTrack()
					&& otherSlotActionAssoc.getSlot() != slotActionAssoc.getSlot()) {
				
				if (otherSlotActionAssoc.getBar() == slotActionAssoc.getBar()
						&& otherSlotActionAssoc.getFunction() == 1) {

					// Only the last matching action is kept for removal, so at most one is
					// replaced per add.
					toRemove = otherSlotActionAssoc;
				}
			}
		}
		if (!inserted) {
			
			slotActions.add(slotActionAssoc);
			if (toRemove != null) {
				
				slotActions.remove(toRemove);
			}
			Collections.sort(slotActions, SlotActionAssoc.barOrder);
			slotActionAssoc.setPartVariant(this);
		}
	}
	
	/**
	 * Reloads slot actions by variant id and binds each to a slot of the part's racks; requires
	 * part and racks to be set.
	 */
	public final void loadSlotActions(DatabaseHelper databaseHelper) {
		
		Part part = this.part;
		
		this.slotActions = databaseHelper.query(SlotActionAssoc.class,
				"partVariantId=" + getId());

		List slotActions = getSlotActions();

		for (ListIterator itSlotAction = slotActions.listIterator(); itSlotAction.hasNext(); ) {

			SlotActionAssoc  slotActionAssoc = (SlotActionAssoc)itSlotAction.next();
			slotActionAssoc.setPartVariant(this);
			
			boolean slotFound = attachSlot(slotActionAssoc);
			// An action whose slot is no longer found is deleted in its own unit of work right away
			// and dropped from the list.
			if (!slotFound) {
				
				UnitOfWork unitOfWork = new UnitOfWork(databaseHelper);
				slotActionAssoc.delete(unitOfWork);
				unitOfWork.save();
				
				itSlotAction.remove();
			}
		}
		Collections.sort(slotActions, SlotActionAssoc.barOrder);
	}

	/**
	 * Matches by slot id; new slots with no id are never matched. The break only leaves the
	 * current rack's loop.
	 */
	private boolean attachSlot(SlotActionAssoc slotActionAssoc) {

		boolean slotFound = false;

		for (Iterator itPartRacks = part.getRacksAsList().iterator();
			itPartRacks.hasNext(); ) {

			Rack rack = (Rack)itPartRacks.next();

			for (Iterator itRackSlots = rack.getSlotsAsList().iterator();
				itRackSlots.hasNext(); ) {

				Slot slot = (Slot)itRackSlots.next();

				if (slot.getId() != null) { // not a new slot?

					if (slotActionAssoc.getSlotId().intValue() == slot.getId().intValue()) {

						slotActionAssoc.setSlot(slot);
						slotFound = true;
						break;
					}
				}
			}
		}
		
		return slotFound;
	}
	
	public final static Comparator byVariantNoComparator = new Comparator() {

		@Override
		public int compare(Object o1, Object o2) {
			
			PartVariant namedObject = (PartVariant)o1;
			PartVariant namedObject2 = (PartVariant)o2;
			
			int retval = (Integer.valueOf(namedObject.getVariantNo())).compareTo(
					Integer.valueOf(namedObject2.getVariantNo()));
			
			return retval;
		}
	};

	/**
	 * Rewrites all actions for this variant: stored rows are marked deleted, then each complete
	 * action is marked changed with its id cleared so it is inserted again.
	 */
	public final void persistSlotActions(DatabaseHelper databaseHelper,
			UnitOfWork unitOfWork) {

		if (getId() == null) { // no id => not stored in DB
			
			return;
		}
		if (getPart() == null) { // no part => nothing to persist
			
			return;
		}
		
		{
			// Ids are assigned first so the completeness check below sees a partVariantId on every
			// action.
			for (Iterator itSlotAction = this.slotActions.iterator();
				itSlotAction.hasNext(); ) {
				
				SlotActionAssoc slotActionAssoc = (SlotActionAssoc)itSlotAction.next();
				slotActionAssoc.setPartVariantId(getId());
			}
		}
		
		{
			List oldSlotActions = databaseHelper.query(SlotActionAssoc.class,
					"partVariantId=" + getId());
	
			for (Iterator itSlotAction = oldSlotActions.iterator();
				itSlotAction.hasNext(); ) {
				
				SlotActionAssoc slotActionAssoc = (SlotActionAssoc)itSlotAction.next();
				unitOfWork.markDeleted(slotActionAssoc);
			}
		}
		{
			for (Iterator itSlotAction = this.slotActions.iterator();
				itSlotAction.hasNext(); ) {
				
				SlotActionAssoc slotActionAssoc = (SlotActionAssoc)itSlotAction.next();
				
				if (slotActionAssoc.getPartVariant() != null
						&& slotActionAssoc.getPartVariantId() != null
						&& slotActionAssoc.getSlot() != null
						&& slotActionAssoc.getSlotId() != null) {

					// Set ID to null; Insert as new
					slotActionAssoc.setId(null);
					unitOfWork.markChanged(slotActionAssoc);
				}
			}
		}
	}

	/**
	 * Deletes the variant and its reloaded slot actions and detaches song uses, then clears all
	 * references and lists.
	 */
	public final void detach(UnitOfWork unitOfWork,
			DatabaseHelper databaseHelper) {

		unitOfWork.markDeleted(this);
		
		RelationLink linkToPart = new RelationLink(this.part, this, "R_part_partVariant");
		unitOfWork.removeLink(linkToPart);

		this.loadSlotActions(databaseHelper);
		
		for (Iterator itSlotActions = this.slotActions.iterator(); itSlotActions.hasNext(); ) {
			
			SlotActionAssoc slotActionAssoc = (SlotActionAssoc)itSlotActions.next();

			slotActionAssoc.delete(unitOfWork);
		}
		
		this.variantsInSong = databaseHelper.queryRelated(this,
				"R_variant_variantInSong", VariantInSong.class);
		
		for (Iterator itVariants = this.variantsInSong.iterator(); itVariants.hasNext(); ) {

			VariantInSong variantInSong = (VariantInSong)itVariants.next();
			variantInSong.detach(unitOfWork);
		}
		
		this.part = null;
		this.variantsInSong = new ArrayList();
		this.slotActions = new ArrayList();
	}

	/**
	 * Before saving, drops actions with no slot, those starting at or after numBars, and function
	 * 1 actions running past the end; with numBars 4, a 2-bar slot at bar 3 ends at 5 and is
	 * dropped.
	 */
	public final void save(UnitOfWork unitOfWork) {
		
		if (this.slotActions.size() != 0) {
			// Remove assocs that are out of bar range bounds
			
			float numBars = getNumBars();
			String s = "numBars=" + numBars;
			List slotActionsOutsideBarRange = new ArrayList();
			for (Iterator itSlotActions = slotActions.iterator(); itSlotActions.hasNext(); ) {

				SlotActionAssoc slotAction = (SlotActionAssoc)itSlotActions.next();
				if (slotAction.getSlot() == null) {
					
					slotActionsOutsideBarRange.add(slotAction);
					continue;
				}
				String slotActionDescription = "SlotAction: "  + slotAction.getSlot().getName()
						+ ", Function: " + slotAction.getFunction() + ", Bar: " + slotAction.getBar();
				if (slotAction.getBar() >= numBars) {
					
					slotActionsOutsideBarRange.add(slotAction);
					continue;
				}

				if (slotAction.getFunction() == 1) {

					if (slotAction.getBar() + slotAction.getSlot().getBars() > numBars) {
						
						slotActionsOutsideBarRange.add(slotAction);
					}
				}
			}
			if (slotActionsOutsideBarRange.size() > 0) {
				for (Iterator itToRemove = slotActionsOutsideBarRange.iterator(); itToRemove.hasNext(); ) {
					SlotActionAssoc toRemoveSlotAction = (SlotActionAssoc)itToRemove.next();
					// Removed after the scan to avoid changing the list while iterating it.
					this.slotActions.remove(toRemoveSlotAction);
				}
			}
		}
		
		unitOfWork.markChanged(this);
		
		if (getId() == null) { // no id => not stored in DB

			RelationLink link = new RelationLink(this.getPart(), this, "R_part_partVariant");
			unitOfWork.addLink(link);

			// Part is saved before the PartVariant
			if (getPart().getId() == null) {
				
				getPart().save(unitOfWork);
			}
			
			getPart().addPartVariant(this);
		}
	}
	
	/**
	 * Empty means no slot actions and zero bars.
	 */
	public boolean isEmpty() {

		return this.slotActions.size() == 0 && this.numBars == 0;
	}
}
