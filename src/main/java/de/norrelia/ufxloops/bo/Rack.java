/*
 * Models one rack inside a part: a numbered, named list of slots, plus the Android TextView and
 * TableLayout that currently show it. readSlots loads the slots and sets their back-references.
 * write, delete and copyTo queue changes and part–rack links on a UnitOfWork, and also keep the
 * owning Part's in-memory rack list in step. write and copyTo need part to be set before they run.
 */
package de.norrelia.ufxloops.bo;

import android.widget.TableLayout;
import android.widget.TextView;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates all rack data
 *
 */
public class Rack extends BOBase {
	private String name;
	private int rackNo;
	private Part part;
	private List<Slot> slots = new ArrayList<Slot>();
	private TextView textView;
	private TableLayout tableLayout;

	/**
	 * Sorts racks by rackNo in ascending order. For example, racks 2, 0 and 1 come out as 0, 1, 2.
	 */
	public static final Comparator rackNoComparator = new Comparator() {
		public int compare(Object a, Object b) {
			Rack rack1 = (Rack) a;
			Rack rack2 = (Rack) b;
			return (new Integer(rack1.getRackNo()).compareTo(rack2.getRackNo()));
		}
	};	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Slot> getSlotsAsList() {
		return slots;
	}

	public final void addSlot(Slot slot) {
		if(! slots.contains(slot)) {
			slots.add(slot);
			slot.setRack(this);
		}
	}

	/**
	 * Replaces the list as given. The back-references of the new slots are not changed.
	 */
	public void setSlots(List slots) {
		this.slots = slots;
	}

	public int getRackNo() {
		return rackNo;
	}

	public void setRackNo(int rackNo) {
		this.rackNo = rackNo;
	}

	public Part getPart() {
		return part;
	}

	public void setPart(Part part) {
		this.part = part;
	}

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public TableLayout getTableLayout() {
		return tableLayout;
	}

	public void setTableLayout(TableLayout tableLayout) {
		this.tableLayout = tableLayout;
	}

	/**
	 * A rack counts as empty when it has no slots, or when every slot reports itself empty. It
	 * stops at the first slot that has content.
	 */
	public boolean isEmpty() {
		if(getSlotsAsList() == null || getSlotsAsList().size() == 0) {
			return true;
		}
		for(Iterator iter = getSlotsAsList().iterator(); iter.hasNext();) {
			Slot s = (Slot) iter.next();
			if(! s.isEmpty()) {
				return false;
			}
		}
		return true;

	}

	public final void readSlots(DatabaseHelper helper) {
		slots = helper.queryRelated(this, "R_rack_slot", Slot.class);
		for(Iterator iter = slots.iterator(); iter.hasNext();) {
			Slot slot = (Slot) iter.next();
			slot.setRack(this);
		}
	}

	public final void write(UnitOfWork uow) {
		uow.markChanged(this);

		// A rack without an id is treated as new. It gets its part link queued and is added to the
		// part's in-memory racks, so part must not be null here.
		if(getId() == null) {
			// add new rack to part (new relation)
			RelationLink rel = new RelationLink(getPart(), this, "R_part_rack");
			uow.addLink(rel);
			// also directly add to memory
			getPart().addRack(this);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Map toMap() {
		Map m = new HashMap();
		m.put("name", name);
		m.put("this", this);
		return m;
	}

	/**
	 * The part link is removed and the reference is cleared before the slots are reloaded from the
	 * database and each one is deleted.
	 */
	public final void delete(UnitOfWork uow, DatabaseHelper helper) {
		uow.markDeleted(this);

		// remove relation to part (link deletion); will be recreated on next write()
		RelationLink rel = new RelationLink(part, this, "R_part_rack");
		uow.removeLink(rel);
		part = null;

		// read slots
		readSlots(helper);

		// slots
		for(Iterator iter = getSlotsAsList().iterator(); iter.hasNext();) {
			Slot slot = (Slot) iter.next();
			slot.setRack(this);
			slot.delete(uow, helper);
		}
	}

	/**
	 * Only a stored source rack is copied. Name, number and part are taken from the source only
	 * where the target has none; a rackNo of 0 counts as unset. If neither rack has a part,
	 * nothing is written.
	 */
	public final void copyTo(Rack toRack, UnitOfWork uow) {
		if(getId() == null) {
			return;
		}
		if(toRack.getName() == null) {
			toRack.setName(getName());
		}
		if(toRack.getRackNo() == 0) {
			toRack.setRackNo(getRackNo());
		}
		if(toRack.getPart() == null) {
			if(getPart() == null) {
				return;
			}
			toRack.setPart(getPart());
		}
		// add new rack to part (new relation)
		toRack.getPart().addRack(toRack);
		toRack.write(uow);
		// The slot limit is the project's gridX, or 99 when the part has no project.
		int partrackLimit = toRack.getPart().getProject() != null ? toRack.getPart().getProject().getGridX() : 99;
		int x = 0;
		for(Iterator iter = slots.iterator(); iter.hasNext();) {
			Slot fromSlot = (Slot) iter.next();
			x++;
			// Copying stops at the first slot past the limit, or the first slot whose rackPos is
			// at or past it. With gridX 8, at most 8 slots are copied, and a slot at rackPos 8
			// ends the loop even when fewer have been copied.
			if(x > partrackLimit) {
				break;
			}
			if(fromSlot.getRackPos() >= partrackLimit) {
				break;
			}

			Slot toSlot = new Slot();
			toSlot.setRack(toRack);
			fromSlot.copyTo(toSlot, uow, true);
		}
	}

}
