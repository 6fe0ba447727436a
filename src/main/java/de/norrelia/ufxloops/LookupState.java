/*
 * Holds a low index, a high index and a map cache; the indexes start at zero and the map starts
 * empty.
 */
package de.norrelia.ufxloops;

import java.util.HashMap;
import java.util.Map;

final class LookupState
{
	int lowIndex;
	int highIndex;
	Map cache = new HashMap();

	private LookupState()
	{
	}

	LookupState( final byte unused )
	{
		this();
	}
}
