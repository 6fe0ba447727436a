/*
 * Package-private mutable holder pairing a short with an int.
 */
package de.norrelia.ufxloops.core;

final class ShortIntPair {
	public short shortValue;
	public int intValue;

}
