/*
 * Mutable holder with public fields pairing an int and a String.
 */
package de.norrelia.ufxloops.core;

public final class IntStringPair {
	public int intValue;
	public String stringValue;

}
