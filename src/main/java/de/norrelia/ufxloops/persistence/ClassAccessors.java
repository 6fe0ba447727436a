package de.norrelia.ufxloops.persistence;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The bean accessors of one class, keyed by method name. Getters are the public, non-static,
 * no-argument get/is methods of a storable type (the column types of DatabaseHelper); setters
 * are the public, non-static set methods with one argument.
 */
final class ClassAccessors {

	/**
	 * getReturnType tells int from Integer, so both forms of each type are listed.
	 */
	private static final List storableTypes = Arrays.asList(new Class[] {
			String.class, Date.class, Properties.class,
			Integer.class, int.class, Boolean.class, boolean.class, Byte.class, byte.class,
			Long.class, long.class, Short.class, short.class,
			Float.class, float.class, Double.class, double.class });

	Map getters = new HashMap();

	Map setters = new HashMap();

	List propertyNames;

	ClassAccessors(Class clazz) {

		// getMethods includes inherited public methods. getClass returns Class, which is not
		// storable, so it is never a getter.
		for (Method m : clazz.getMethods()) {

			if (Modifier.isStatic(m.getModifiers()))
				continue;

			String name = m.getName();

			// Setters are kept whatever their parameter type. Overloads share a name key, so only
			// one of them is kept.
			if (m.getParameterTypes().length == 0 && storableTypes.contains(m.getReturnType())
					&& (isAccessor(name, "get") || isAccessor(name, "is")))
				getters.put(name, m);
			else if (m.getParameterTypes().length == 1 && isAccessor(name, "set"))
				setters.put(name, m);
		}
	}

	/**
	 * "getName" qualifies; "get", "getter" and "is" do not, since the character after the prefix
	 * must be upper case.
	 */
	private static boolean isAccessor(String name, String prefix) {

		return name.length() > prefix.length() && name.startsWith(prefix)
				&& Character.isUpperCase(name.charAt(prefix.length()));
	}
}
