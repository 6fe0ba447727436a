/*
 * A plain pair of a name and a value, both strings.
 */
package de.norrelia.ufxloops.persistence;

public final class RelationIdPair {
	
	public String name;
	
	public String value;
}
