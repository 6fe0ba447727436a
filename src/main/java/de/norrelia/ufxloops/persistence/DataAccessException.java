/*
 * A checked exception that wraps a lower-level data access failure.
 */
package de.norrelia.ufxloops.persistence;

public final class DataAccessException extends Exception {
	
	public DataAccessException(Throwable e) {
		
		super(e);
	}
}
