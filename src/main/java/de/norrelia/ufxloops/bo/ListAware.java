/*
 * Lets an object expose its fields as a map of named values.
 */
package de.norrelia.ufxloops.bo;

import java.util.Map;

public interface ListAware {
	Map toMap();
}
