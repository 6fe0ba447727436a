/*
 * Names an effect; delayNames and reverbNames are one-entry name arrays.
 */
package de.norrelia.ufxloops.bo;

public class Fx extends BOBase {
	private String name;

	public static final String[] delayNames = new String[] { "Delay" };
	public static final String[] reverbNames = new String[] { "Reverb" };

	public Fx() {
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
