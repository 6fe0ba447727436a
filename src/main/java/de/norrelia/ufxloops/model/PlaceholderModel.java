/*
 * Adds no members, carrying only the index inherited from JsonModel.
 */
package de.norrelia.ufxloops.model;

public class PlaceholderModel extends JsonModel {}
