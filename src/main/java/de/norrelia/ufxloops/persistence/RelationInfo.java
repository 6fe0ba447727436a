package de.norrelia.ufxloops.persistence;

/**
 * One link table: the classes at its two ends and the columns that hold their uniqueIds.
 */
public final class RelationInfo {

	final Class sourceClass;

	final Class targetClass;

	final String sourceColumn;

	final String targetColumn;

	/**
	 * The classes and column names are stored as given; nothing is checked here.
	 */
	public RelationInfo(Class sourceClass, Class targetClass, String sourceColumn, String targetColumn) {

		this.sourceClass = sourceClass;
		this.targetClass = targetClass;
		this.sourceColumn = sourceColumn;
		this.targetColumn = targetColumn;
	}
}
