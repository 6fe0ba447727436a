/*
 * Persisted item with a name, an active flag and a hash string, all plain properties without
 * further logic.
 */
package de.norrelia.ufxloops.bo;

public class Item extends BOBase {
	private String name;
	private boolean active;
	private String hash;


	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(final String hash) {
		this.hash = hash;
	}


}
