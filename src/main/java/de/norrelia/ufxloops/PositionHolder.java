/*
 * Placeholder subtype carrying one int position, readable directly or through its final accessors.
 */
package de.norrelia.ufxloops;

public class PositionHolder extends Placeholder {
	public int position;
	
	public PositionHolder() {
		super();
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

}
