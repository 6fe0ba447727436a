/*
 * ModelBase with one added int field, index.
 */
package de.norrelia.ufxloops.library;

public final class TrackModel extends ModelBase 
{
	public int index;
}
