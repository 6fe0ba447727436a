/*
 * Stores one effect's setting within a part: its position, effect id and free-form properties.
 * save links a new setting to its part and registers it there, remove deletes it and drops the
 * link, and copyTo clones position, effect id and properties onto another setting before saving
 * that one.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.Comparator;
import java.util.Properties;

public class FxSetting extends BOBase {
	public static final Comparator posComparator = new Comparator() {
		public int compare(final Object o1, final Object o2) {
			FxSetting l1 = (FxSetting) o1;
			FxSetting l2 = (FxSetting) o2;
			// Ascending by pos; equal positions compare as 0.
			return Integer.valueOf(l1.getPos()).compareTo(l2.getPos());
		}
	};
	private int pos;

	private int fxId;

	private Properties additionalProps = new Properties();

	private Part part;

	public int getPos() {
		return pos;
	}

	public void setPos(final int pos) {
		this.pos = pos;
	}

	public Properties getAdditionalProps() {
		return additionalProps;
	}

	public void setAdditionalProps(final Properties additionalProps) {
		this.additionalProps = additionalProps;
	}

	public Part getPart() {
		return part;
	}

	public void setPart(final Part part) {
		this.part = part;
	}

	/**
	 * Does nothing when this setting has no id; the target needs its part set beforehand, because
	 * the link is built from other.getPart().
	 */
	public final void copyTo(final FxSetting other, final UnitOfWork uow) {
		if (getId() == null)
			return;
		other.setPos(getPos());
		other.setFxId(fxId);
		// A fresh Properties is filled entry by entry so later edits to either setting leave the
		// other unchanged.
		other.setAdditionalProps(new Properties());
		for (Object key : additionalProps.keySet()) {
			other.getAdditionalProps().put(key, additionalProps.get(key));
		}
		uow.addLink(new RelationLink(other.getPart(), other, "R_part_fxSetting"));
		other.save(uow);
	}

	public final void save(final UnitOfWork uow) {
		uow.markChanged(this);
		if (getId() == null) {
			// A setting without an id must have a part, since getPart() is dereferenced here.
			uow.addLink(new RelationLink(getPart(), this, "R_part_fxSetting"));
			getPart().addFxSetting(this);
		}
	}

	public final void remove(final UnitOfWork uow) {
		uow.markDeleted(this);
		// The link is removed before part is cleared, because it is built from part.
		uow.removeLink(new RelationLink(part, this, "R_part_fxSetting"));
		part = null;
	}

	public int getFxId() {
		return fxId;
	}

	public void setFxId(int fxId) {
		this.fxId = fxId;
	}

}
