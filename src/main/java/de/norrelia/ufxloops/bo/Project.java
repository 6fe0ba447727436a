/*
 * Holds one project's name, description, sound file, grid size, upload and export data, and master
 * mix settings, along with its parts and samples. readParts and readSamples load the related rows
 * through DatabaseHelper and point each child back at this project. write, delete and copyTo do
 * not save anything directly. They record changes, deletions and relation links on a UnitOfWork,
 * so the database changes only when that unit of work is applied.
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
import java.util.Locale;
import java.util.Map;

/**
 * Encapsulates all project data
 *
 */
public class Project extends BOBase implements ListAware {
	public boolean	modified;
	private String name;
	private String description;
	private String soundFile;
	private String refId;
	private String refHash;
	private String styles;
	private String others;
	private int gridX;
	private int gridY;
	private int licenseType;
	private long lastExportAt;
	private int uploadStatus;
	private String uploadStatusText;
	private long uploadedAt;
	private float masterVolume = 1.0f;
	private boolean masterReverbOn;
	private float masterReverbGain;
	private float masterLowCut;
	private float masterHighCut;
	private int origin = 1;
	/**
	 * Orders projects by name, ignoring case and using English lowercasing so the order does not
	 * depend on the device locale. If the first name is null it returns -1, and if only the second
	 * is null it returns 1, so a project without a name sorts ahead of a named one.
	 */
	public final static Comparator nameComparator = new Comparator() {
		public int compare(Object a, Object b) {
			Project a2 = (Project) a;
			Project b2 = (Project) b;
			if(a2.getName() == null) { return -1; }
			if(b2.getName() == null) { return 1; }
			return a2.getName().toLowerCase(Locale.ENGLISH).compareTo(b2.getName().toLowerCase(Locale.ENGLISH));
		}
	};
	/**
	 * Parts are kept sorted by part number by readParts and addPart. Code that adds to this list
	 * directly skips that sort.
	 */
	private List<Part> parts = new ArrayList<Part>();
	private List samples = new ArrayList();
	private List extras = new ArrayList();

	public final void resetParts() {
		// Drops the in-memory parts without touching the database or the parts' own
		// back-references.
		parts = new ArrayList();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getGridX() {
		return gridX;
	}

	public void setGridX(int gridX) {
		this.gridX = gridX;
	}

	public int getGridY() {
		return gridY;
	}

	public void setGridY(int gridY) {
		this.gridY = gridY;
	}

	public float getMasterVolume() {
		return masterVolume;
	}

	public void setMasterVolume(float masterVolume) {
		this.masterVolume = masterVolume;
	}

	public long getLastExportAt() {
		return lastExportAt;
	}

	public void setLastExportAt(long lastExportAt) {
		this.lastExportAt = lastExportAt;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getRefHash() {
		return refHash;
	}

	public void setRefHash(String refHash) {
		this.refHash = refHash;
	}

	public String getSoundFile() {
		return soundFile;
	}

	public void setSoundFile(String soundFile) {
		this.soundFile = soundFile;
	}

	public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getUploadStatusText() {
        return uploadStatusText;
    }

    public void setUploadStatusText(String uploadStatusText) {
        this.uploadStatusText = uploadStatusText;
    }

    public long getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getStyles() {
        return styles;
    }

    public void setStyles(String styles) {
        this.styles = styles;
    }

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Gives a map for list display: the three text fields, plus the project itself under the key
     * "this" so the row can be mapped back to its object.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final Map toMap() {
		Map m = new HashMap();
		m.put("name", name);
		m.put("description", description);
		m.put("soundFile", soundFile);
		m.put("this", this);
		return m;
	}

	/**
	 * Replaces the in-memory parts with the ones linked through R_project_part, sorts them by part
	 * number, and sets each part's project to this one. getPart(index) and copyTo rely on this
	 * list being filled first.
	 */
	public final void readParts(DatabaseHelper helper) {
		parts = helper.queryRelated(this, "R_project_part", Part.class);
		Collections.sort(parts, Part.partNoComparator);
		for(Iterator iter = parts.iterator(); iter.hasNext();) {
			Part part = (Part) iter.next();
			part.setProject(this);
		}
	}

	public final void readSamples(DatabaseHelper helper) {
		// update cross relations
		samples = helper.queryRelated(this, "R_project_sample", Sample.class);
		// The queried samples do not know their owner, so each one is pointed back at this
		// project.
		for(Iterator iter = samples.iterator(); iter.hasNext();) {
			Sample sam = (Sample) iter.next();
			sam.setProject(this);
		}
	}
	
	public List getSamplesAsList() {
		return samples;
	}

	public Part getPart(int index) {
		// Returns null when no parts are loaded or the index is past the end. For example, with 3
		// parts, index 3 gives null.
		return parts != null && parts.size() > index ? (Part) parts.get(index) : null;
	}
	
	public List<Part> getPartsAsList() {
		return parts;
	}
	
	
	public final void addPart(Part p) {
		// Duplicates are detected with contains, so the part's equals decides whether it is
		// already present. The sort after each add keeps getPart(index) in part-number order.
		if(!parts.contains(p)) {
			parts.add(p);
			Collections.sort(parts, Part.partNoComparator);
			// add reverse relation
			p.setProject(this);
		}
	}
	
	
	
	/**
	 * Only marks this project as changed. Parts and samples are written separately.
	 */
	public final void write(UnitOfWork uow) {
		uow.markChanged(this);
	}

	/**
	 * Reloads the parts from the database rather than trusting the in-memory list, so every stored
	 * part is detached even if the list was reset. Then every project–sample link is queued for
	 * removal.
	 */
	public final void delete(UnitOfWork uow, DatabaseHelper helper) {
		uow.markDeleted(this);

		// read parts
		readParts(helper);
		// parts
		for(Iterator iter = getPartsAsList().iterator(); iter.hasNext();) {
			Part part = (Part) iter.next();
			// The back-reference is set again before detach, so each part can reach this project
			// while it detaches itself.
			part.setProject(this);
			part.detach(uow, helper);
		}

		// update cross relations
		readSamples(helper);
		for(Iterator iter = getSamplesAsList().iterator(); iter.hasNext();) {
			Sample sam = (Sample) iter.next();
			RelationLink rel = new RelationLink(this, sam, "R_project_sample");
			uow.removeLink(rel);
		}
	}

	public final void copyTo(Project toProject, UnitOfWork uow, DatabaseHelper helper) {
		// Master settings are copied only when the target has not been stored yet. An existing
		// target keeps its own settings, and only parts and sample links are added to it.
		if(toProject.getId() == null) {
			// write project data
			toProject.setMasterHighCut(masterHighCut);
			toProject.setMasterLowCut(masterLowCut);
			toProject.setMasterReverbGain(masterReverbGain);
			toProject.setMasterReverbOn(masterReverbOn);
			toProject.setMasterVolume(masterVolume);
			uow.markChanged(toProject);
		}

		// copy parts
		for(Iterator iter = parts.iterator(); iter.hasNext();) {
			Part part = (Part) iter.next();
			Part toPart = new Part();
			// wire up master-detail relations
			toPart.setProject(toProject);
			// Each copy is a new Part already attached to the target project, so Part.copyTo can
			// build the part-level relations against it.
			part.copyTo(toPart, uow, helper, true);
		}

		// update cross relations
		readSamples(helper);
		for(Iterator iter = samples.iterator(); iter.hasNext();) {
			Sample sam = (Sample) iter.next();
			RelationLink rel = new RelationLink(toProject, sam, "R_project_sample");
			uow.addLink(rel);
		}
	}

	public float getMasterHighCut() {
		return masterHighCut;
	}

	public void setMasterHighCut(float masterHighCut) {
		this.masterHighCut = masterHighCut;
	}

	public boolean isMasterReverbOn() {
		return masterReverbOn;
	}

	public void setMasterReverbOn(boolean masterReverbOn) {
		this.masterReverbOn = masterReverbOn;
	}

	public float getMasterReverbGain() {
		return masterReverbGain;
	}

	public void setMasterReverbGain(float masterReverbGain) {
		this.masterReverbGain = masterReverbGain;
	}

	public float getMasterLowCut() {
		return masterLowCut;
	}

	public void setMasterLowCut(float masterLowCut) {
		this.masterLowCut = masterLowCut;
	}
	
}
