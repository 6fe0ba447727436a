/*
 * Holds one part of a project (name, number, length in bars, tempo, pitch and shuffle settings)
 * and owns its racks, FX settings and part variants, setting each child's part reference back to
 * itself when it is added or loaded. Children are read from a DatabaseHelper through named
 * relations. save and detach record changes and relation links in a UnitOfWork instead of writing
 * them directly. copyTo copies the settings and the in-memory racks and FX settings of a stored
 * part into another part. Child lists must be loaded before copyTo or getFxSettingForChannel can
 * see them.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Part extends BOBase {

	/**
	 * Part description
	 */
	private String name;
	
	/**
	 * Part no within the project
	 */
	private int partNo;

	/**
	 * Part length in bars
	 */
	private int numBars;
	
	private int slotNumBars;
	
	/**
	 * Part-level bpm
	 */
	private double bpm;
	
	/**
	 * Beats per bar
	 */
	private int beatsPerBar;
	
	/**
	 * Part-level pitch in semi tones
	 */
	private int pitchSemiTones;
	
	/**
	 * Part-level shuffle
	 */
	private boolean shuffle;
	
	/**
	 * Shuffle amount in percent
	 */
	private int shufflePercent;
	
	/**
	 * Applies 8th (true) or 16th (false) shuffle
	 */
	private boolean shuffle8ths;

	private Project project;
	
	/**
	 * Each of the three child lists starts empty and is replaced wholesale by its load method or
	 * setter, so a list reference taken earlier goes stale after a reload.
	 */
	private List<Rack> racks = new ArrayList<Rack>();
	
	private List<FxSetting> fxSettings = new ArrayList<FxSetting>();
	
	private List<PartVariant> partVariants = new ArrayList<PartVariant>();
	
	public double getBpm() {
		return bpm;
	}

	public void setBpm(double bpm) {
		this.bpm = bpm;
	}

	/**
	 * @return Returns the numBars.
	 */
	public int getNumBars() {
		return numBars;
	}

	public int getSlotNumBars() {
		return slotNumBars;
	}

	/**
	 * @param slotNumBars The slotNumBars to set.
	 */
	public final void setSlotNumBars(int slotNumBars) {
		this.slotNumBars = slotNumBars;
	}
	
	/**
	 * @param numBars The numBars to set.
	 */
	public void setNumBars(int numBars) {
		this.numBars = numBars;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the no.
	 */
	public int getPartNo() {
		return partNo;
	}

	/**
	 * @param no The no to set.
	 */
	public void setPartNo(int no) {
		this.partNo = no;
	}

	/**
	 * @return Returns the beatsPerBar.
	 */
	public int getBeatsPerBar() {
		return beatsPerBar;
	}

	/**
	 * @param beatsPerBar The beatsPerBar to set.
	 */
	public void setBeatsPerBar(int beatsPerBar) {
		this.beatsPerBar = beatsPerBar;
	}

	/**
	 * @return Returns the racks.
	 */
	public List<Rack> getRacksAsList() {
		return racks;
	}

	public List<FxSetting> getFxSettings() {
		return fxSettings;
	}
	
	public List<PartVariant> getPartVariantsAsList() {
		return partVariants;
	}
	
	/**
	 * @param rack The rack to add.
	 */
	public final void addRack(Rack rack) {
		// Duplicates are detected with contains, so Rack's equals decides. A rack already in the
		// list is neither re-sorted nor given this part again. The sort after each insert keeps
		// the list in rackNo order.
		if (!this.racks.contains(rack)) {
			this.racks.add(rack);
			Collections.sort(racks, Rack.rackNoComparator);
			rack.setPart(this);
		}
	}
	
	/**
	 * Like addRack: ignores duplicates and keeps the list sorted with FxSetting.posComparator.
	 */
	public final void addFxSetting(FxSetting fxSetting) {
		if (!this.fxSettings.contains(fxSetting)) {
			this.fxSettings.add(fxSetting);
			Collections.sort(fxSettings, FxSetting.posComparator);
			fxSetting.setPart(this);
		}
	}

	public final void addPartVariant(PartVariant partVariant) {
		// Before the new variant is added, every unsaved variant (null id) with the same variantNo
		// is removed. Re-adding a variant that is already listed but unsaved therefore leaves one
		// entry, not two. Stored variants with the same number stay, so two entries can share a
		// variantNo.
		for (ListIterator itPartVariants = this.partVariants.listIterator(); itPartVariants.hasNext(); ) {
			PartVariant oldPartVariant = (PartVariant)itPartVariants.next();
			if (oldPartVariant.getVariantNo() == partVariant.getVariantNo()
				&& oldPartVariant.getId() == null) {
				
				itPartVariants.remove();
			}
		}
		this.partVariants.add(partVariant);
		Collections.sort(partVariants, PartVariant.byVariantNoComparator);
		partVariant.setPart(this);
	}
	

	/**
	 * @param racks The racks to set.
	 */
	public void setRacks(List racks) {
		this.racks = racks;
	}

	public void setPartVariants(List partVariants) {
		this.partVariants = partVariants;
	}
	
	/**
	 * @return Returns the project.
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param project The project to set.
	 */
	public void setProject(Project project) {
		this.project = project;
	}
	
	/**
	 * In semi tones
	 */
	public int getPitchSemiTones() {
		return this.pitchSemiTones;
	}

	/**
	 * In semi tones
	 * @param pitchSemiTones The pitchSemiTones to set.
	 */
	public void setPitchSemiTones(int pitchSemiTones) {
		this.pitchSemiTones = pitchSemiTones;
	}

	/**
	 * Orders parts by ascending partNo. It is a raw Comparator that casts both arguments, so
	 * anything that is not a Part throws ClassCastException.
	 */
	public final static Comparator partNoComparator = new Comparator() {

		@Override
		public int compare(Object o1, Object o2) {
			
			Part namedObject = (Part)o1;
			Part namedObject2 = (Part)o2;
			
			int retval = (Integer.valueOf(namedObject.getPartNo())).compareTo(
					Integer.valueOf(namedObject2.getPartNo()));
			
			return retval;
		}
		
	};

	public final void loadRacks(DatabaseHelper databaseHelper) {

		// The query result replaces the list, dropping racks that were only added in memory. The
		// result is not re-sorted with rackNoComparator.
		this.racks = databaseHelper.queryRelated(this,
				"R_part_rack", Rack.class);

		for (Iterator itRacks = this.racks.iterator(); itRacks.hasNext();) {
			
			Rack rack = (Rack)itRacks.next();
			
			rack.setPart(this);
		}
	}
	
	public final void loadFxSettings(DatabaseHelper databaseHelper) {

		this.fxSettings = databaseHelper.queryRelated(this,
				"R_part_fxSetting", FxSetting.class);

		for (Iterator itFxSettings = this.fxSettings.iterator(); itFxSettings.hasNext();) {
			
			FxSetting fxSetting = (FxSetting)itFxSettings.next();
			
			fxSetting.setPart(this);
		}
	}
	
	public final void loadPartVariants(DatabaseHelper databaseHelper) {

		this.partVariants = databaseHelper.queryRelated(this,
				"R_part_partVariant", PartVariant.class);

		for (Iterator itPartVariants = this.partVariants.iterator(); itPartVariants.hasNext();) {
			
			PartVariant partVariant = (PartVariant)itPartVariants.next();
			
			partVariant.setPart(this);
		}
	}
	
	/**
	 * A part without an id is new, so the project link is registered and the part is added to its
	 * project. A new part with no project fails here with a NullPointerException.
	 */
	public final void save(UnitOfWork unitOfWork) {

		unitOfWork.markChanged(this);
		
		if (getId() == null) {
			
			RelationLink link = new RelationLink(this.getProject(), this, "R_project_part");
			unitOfWork.addLink(link);
			getProject().addPart(this);
		}
	}
	
	@Override
	public final Map toMap() {

		// Primitive fields are autoboxed. The "this" entry carries the part itself for consumers
		// of the map. Shuffle and beatsPerBar are not included.
		Map retMap = new HashMap();
		
		retMap.put("name", this.name);
		retMap.put("pitch", this.pitchSemiTones);
		retMap.put("bpm", this.bpm);
		retMap.put("numbars", this.numBars);
		retMap.put("partno", this.partNo);
		retMap.put("this", this);
		
		return retMap;
	}

	public final void detach(UnitOfWork unitOfWork,
			DatabaseHelper databaseHelper) {

		unitOfWork.markDeleted(this);
		
		// The link is built while project is still set, so the project must only be cleared after
		// removeLink.
		RelationLink linkToProject = new RelationLink(this.getProject(), this, "R_project_part");
		unitOfWork.removeLink(linkToProject);
		this.project = null;

		// Each child list is reloaded from the database before it is deleted. Children that exist
		// only in memory are therefore discarded rather than deleted.
		this.loadRacks(databaseHelper);
		
		for (Iterator itRacks = this.racks.iterator(); itRacks.hasNext(); ) {
			
			Rack rack = (Rack)itRacks.next();
			rack.setPart(this);
			rack.delete(unitOfWork, databaseHelper);
		}
		
		this.loadPartVariants(databaseHelper);
		
		for (Iterator itPartVariants = this.partVariants.iterator(); itPartVariants.hasNext(); ) {

			PartVariant partVariant = (PartVariant)itPartVariants.next();
			partVariant.setPart(this);
			partVariant.detach(unitOfWork, databaseHelper);
		}
		
		this.loadFxSettings(databaseHelper);
		
		for (Iterator itFxSettings = this.fxSettings.iterator(); itFxSettings.hasNext(); ) {

			FxSetting fxSetting = (FxSetting)itFxSettings.next();
			fxSetting.setPart(this);
			fxSetting.remove(unitOfWork);
		}
	}
	
	public final void copyTo(Part toPart, UnitOfWork unitOfWork,
			DatabaseHelper databaseHelper, boolean copyPartNo) {

		// Only a stored part is copied. For an unsaved source, toPart is left untouched.
		if (getId() == null) { // no id => not stored in DB
			
			return;
		}

		// A zero or null field on the target counts as unset and takes the source value, so values
		// already set on toPart win. The three shuffle fields are always overwritten, and pitch is
		// never copied.
		if (toPart.getBeatsPerBar() == 0) {
			
			toPart.setBeatsPerBar(this.getBeatsPerBar());
		}
		if (toPart.getName() == null) {
			
			toPart.setName(this.getName());
		}
		if (toPart.getNumBars() == 0) {
		
			toPart.setNumBars(this.getNumBars());
		}
		if (toPart.getBpm() == 0.0) {
		
			toPart.setBpm(getBpm());
		}
		toPart.setShuffle(this.isShuffle());
		toPart.setShuffle8ths(this.isShuffle8ths());
		toPart.setShufflePercent(this.getShufflePercent());
		
		if (copyPartNo) {
			
			toPart.setPartNo(this.getPartNo());
		}

		// Without a project on either part the method returns here, after toPart's fields were
		// already changed but before anything is saved or linked.
		if (toPart.getProject() == null) {
			if (getProject() != null) {
	
				toPart.setProject(getProject());
			} else {
				
				return;
			}
		}
		
		toPart.getProject().addPart(toPart);
		
		toPart.save(unitOfWork);
		
		// Only FX settings already in memory are copied, so the source must have loaded them
		// before this call.
		for (Iterator itFxSetting = this.fxSettings.iterator(); itFxSetting.hasNext();) {

			FxSetting fxSetting = (FxSetting)itFxSetting.next();
			FxSetting fxSettingCopy = new FxSetting();
			fxSettingCopy.setPart(toPart);
			fxSetting.copyTo(fxSettingCopy, unitOfWork);
		}

		// Copying stops at the first rack that is past the gridY-th rack or whose rackNo is at
		// least gridY. Example with gridY = 2 and racks 0, 1, 2: racks 0 and 1 are copied (count 1
		// and 2). Rack 2 raises the count to 3, which is more than 2, so the loop breaks. Because
		// of the break, a later rack with a small rackNo is skipped as well.
		int numRackFills = 0;
		int gridY = toPart.getProject().getGridY();

		for (Iterator itOrigRacks = this.racks.iterator(); itOrigRacks.hasNext();) {

			Rack origRack = (Rack)itOrigRacks.next();
			if (++numRackFills > gridY || origRack.getRackNo() >= gridY) {
				break;
			}
			Rack toRack = new Rack();
			toRack.setPart(toPart);
			origRack.copyTo(toRack, unitOfWork);
		}
	}

	public boolean isShuffle() {
		return this.shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public int getShufflePercent() {
		return this.shufflePercent;
	}

	public void setShufflePercent(int shufflePercent) {
		this.shufflePercent = shufflePercent;
	}

	public boolean isShuffle8ths() {
		return shuffle8ths;
	}

	public void setShuffle8ths(boolean eightths) {
		this.shuffle8ths = eightths;
	}

	/**
	 * Matches the FX setting's pos against channelNo and returns the first match in list order, or
	 * null when no setting matches or the list is not loaded.
	 */
	public FxSetting getFxSettingForChannel(int channelNo) {
		
		for (Iterator itFxSettings = fxSettings.iterator(); itFxSettings.hasNext(); ) {
			
			FxSetting fxSetting = (FxSetting)itFxSettings.next();
			
			if (fxSetting.getPos() == channelNo) {
				
				return fxSetting;
			}
		}
		
		return null;
	}
}
