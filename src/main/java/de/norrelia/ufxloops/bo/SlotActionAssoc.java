/*
 * Ties a slot to a part variant at a bar position with an int function code, holding both the ids
 * for storage and the object references for use in memory. create fills both from the given
 * objects. barOrder sorts by bar and breaks ties by slot length. save and delete only mark the
 * entry in a UnitOfWork.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Comparator;

public class SlotActionAssoc extends BOBase {
    private Integer                 slotId;
    private Integer                 partVariantId;
    private float                   bar;
    private int                     function;

    private Slot                    slot;
    private PartVariant             partVariant;

    /**
     * Both arguments must be non-null. Ids are read once at creation, so an unsaved slot or
     * variant leaves a null id here even if it is saved later.
     */
    public static SlotActionAssoc create(Slot slot, PartVariant partVariant,
        float bar, int function) {
        SlotActionAssoc assoc = new SlotActionAssoc();
        assoc.slotId = slot.getId();
        assoc.partVariantId = partVariant.getId();
        assoc.slot = slot;
        assoc.partVariant = partVariant;
        assoc.bar = bar;
        assoc.function = function;
        return assoc;
    }
    
    public Integer getSlotId() {
        return slotId;
    }
    
    /**
     * Uses the in-memory slot only; it returns "" when no slot object is held, even if slotId is
     * set.
     */
    public String getSlotUniqueId() {
        return slot != null ? slot.getUniqueId() :  "";
    }

    public void setSlotId(Integer slotId) {
        this.slotId = slotId;
    }

    public Integer getPartVariantId() {
        return partVariantId;
    }
    
    public String getPartVariantUniqueId() {
        return partVariant != null ? partVariant.getUniqueId() :  "";
    }

    public void setPartVariantId(Integer partVariantId) {
        this.partVariantId = partVariantId;
    }

    public float getBar() {
        return bar;
    }

    public void setBar(float bar) {
        this.bar = bar;
    }
    
    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }
    
    public Slot getSlot() {
        return slot;
    }

    public void setSlot(Slot slot) {
        this.slot = slot;
    }

    public PartVariant getPartVariant() {
        return partVariant;
    }

    public void setPartVariant(PartVariant partVariant) {
        this.partVariant = partVariant;
    }

    /**
     * Ascending by bar. On equal bars, and only when both slots are set, the slot with fewer bars
     * comes first; e.g. bar 2.0 for both with slot lengths 4 and 1 puts the second first.
     * Otherwise equal bars compare as 0.
     */
    public final static Comparator barOrder = new Comparator() {
        public int compare (Object a, Object b) {
            SlotActionAssoc assocA = (SlotActionAssoc)a;
            SlotActionAssoc assocB = (SlotActionAssoc)b;

            int result = Float.valueOf(assocA.getBar()).compareTo(assocB.getBar());
            if (result == 0 &&
                assocA.getSlot() != null &&
                assocB.getSlot() != null) {
                result = Float.valueOf(assocA.getSlot().getBars()).compareTo(
                    assocB.getSlot().getBars());
            }
            return result;
        }
    };

    public final void delete(UnitOfWork unitOfWork) {
        unitOfWork.markDeleted(this);
        // The slot object is dropped after deleting, so getSlot and getSlotUniqueId no longer
        // reflect it while slotId stays.
        this.slot = null;
    }

    /**
     * Only marks the entry changed; no relation links are queued.
     */
    public final void save(UnitOfWork unitOfWork) {
        unitOfWork.markChanged(this);
    }
}
