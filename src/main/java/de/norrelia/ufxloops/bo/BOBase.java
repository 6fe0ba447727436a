/*
 * Holds the fields shared by the persisted objects here: a database id, which their save methods
 * treat as new while it is null, a unique id, and creation and change times.
 */
package de.norrelia.ufxloops.bo;

import java.util.Comparator;
import java.util.Map;

public class BOBase implements ListAware {

	// newest change first
	public static final Comparator lastChangedComparator = new Comparator() {
		public int compare(final Object o1, final Object o2) {
			BOBase l1 = (BOBase) o1;
			BOBase l2 = (BOBase) o2;
			long t1 = l1.getLastChangedAt();
			long t2 = l2.getLastChangedAt();
			// If o1 changed at 5 and o2 at 3, this returns -1 and o1 comes first.
			return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);

		}
	};

	private Integer id;
	private String uniqueId;
	private long createdAt;
	private long lastChangedAt;

	public Integer getId() {
		return id;
	}

	public void setId(final Integer id) {
		this.id = id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(final long creationDate) {
		this.createdAt = creationDate;
	}

	public long getLastChangedAt() {
		return lastChangedAt;
	}

	public void setLastChangedAt(final long lastChangedAt) {
		this.lastChangedAt = lastChangedAt;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Subclasses without their own toMap get null here.
	 */
	@Override
	public Map toMap() {
		return null;
	}

}
