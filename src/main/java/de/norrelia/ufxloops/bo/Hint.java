/*
 * Stores a resource key with a flag saying whether it is shown; both fields are plain properties
 * with no logic.
 */
package de.norrelia.ufxloops.bo;

public class Hint extends BOBase {
	private String resourceKey;
	private boolean show;

	public String getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(final String resourceKey) {
		this.resourceKey = resourceKey;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(final boolean show) {
		this.show = show;
	}

}
