/*
 * A model that adds offset, sequence and size fields to ModelBase.
 */
package de.norrelia.ufxloops.library;

public final class MixModel extends ModelBase 
{
	public int offsetX;
	
	public int offsetY;
	
	public int sequence;
	
	public int width;
	
	public int height;
	
	public int depth;
}
