/*
 * Finds bean-style getter and setter methods of a class and derives property names from them,
 * caching the result per class in one shared instance. Each public method first calls
 * getAccessors, which builds the ClassAccessors entry on first use. It also records every getter's
 * property name in namesByMethod, so getPropertyName answers only for getters of classes already
 * looked up.
 */
package de.norrelia.ufxloops.persistence;

import de.norrelia.ufxloops.core.SampleUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BeanReflector {
	
	/**
	 * Keyed by the class's simple name, so two classes with the same simple name in different
	 * packages share one entry.
	 */
	private Map accessorsByClass;
	
	private Map namesByMethod;
	
	private BeanReflector() {
		
		accessorsByClass = new HashMap();
		namesByMethod = new HashMap();
	}

	private static final BeanReflector instance = new BeanReflector();
	
	public final static Method findGetter(Class clazz, String uncapitalizedSignature) {
		
		ClassAccessors accessors = instance.getAccessors(clazz);
		// The name _id is treated as the property id. Example: _id looks up getId; visible tries
		// getVisible first, then isVisible.
		String signature = uncapitalizedSignature.equals("_id") ? "id" : uncapitalizedSignature;
		Method getter = (Method) accessors.getters.get("get" + SampleUtils.capitalize(signature));
		
		if (getter == null)
			getter = (Method) accessors.getters.get("is" + SampleUtils.capitalize(signature));
		
		return getter;
	}
	
	public final static Method findSetter(Class clazz, String uncapitalizedSignature) {
		
		ClassAccessors accessors = instance.getAccessors(clazz);
		String signature = uncapitalizedSignature.equals("_id") ? "id" : uncapitalizedSignature;
		Method setter = (Method) accessors.setters.get("set" + SampleUtils.capitalize(signature));

		return setter;
	}
	
	public final static List<Method> getWritableGetters(Class clazz) {
		
		ClassAccessors accessors = instance.getAccessors(clazz);
		List<Method> writableAccessors = new ArrayList<Method>();
		
		for (Iterator i = accessors.getters.entrySet().iterator(); i.hasNext(); ) {
			
			Map.Entry pair = (Map.Entry) i.next();
			
			if ("getId".equals(pair.getKey()))
				continue;
			
			// Getters that start with is lose 2 characters and all others lose 3, for get.
			// Example: isLocked needs setLocked and getTitle needs setTitle; getId is left out.
			int index = ((String) pair.getKey()).startsWith("is") ? 
					2 : 3;
			
			String setterName = "set" + ((String) pair.getKey()).substring(index);
			
			if (accessors.setters.get(setterName) != null)
				writableAccessors.add((Method) pair.getValue());
		}
		
		return writableAccessors;
	}
	
	public final static Method getIdGetter(Class clazz) {
		
		ClassAccessors accessors = instance.getAccessors(clazz);
		
		return (Method) accessors.getters.get("getId");
	}
	
	public final static String getPropertyName(Method getter) {
		
		return (String) instance.namesByMethod.get(getter);
	}
	
	public final static List getPropertyNames(Class clazz) {
		
		return instance.getAccessors(clazz).propertyNames;
	}
	
	private ClassAccessors getAccessors(Class clazz) {
		
		ClassAccessors accessors = (ClassAccessors) accessorsByClass.get(clazz.getSimpleName());
		
		if (accessors == null) {
			
			accessors = new ClassAccessors(clazz);
			
			accessorsByClass.put(clazz.getSimpleName(), accessors);
			accessors.propertyNames = new ArrayList();
			
			// Names are collected here and merged into namesByMethod after the loop. Each name is
			// the getter name without its prefix and uncapitalized, so getCreatedAt gives
			// createdAt. getId is skipped, so propertyNames never holds id.
			Map trestle = new HashMap();
			
			for (Iterator i = accessors.getters.entrySet().iterator(); i.hasNext(); ) {
				
				Map.Entry pair = (Map.Entry) i.next();
				
				if ("getId".equals(pair.getKey()))
					continue;
				
				int index = ((String) pair.getKey()).startsWith("is") ?
						2 : 3;
				
				trestle.put(
						(Method) pair.getValue(), 
						SampleUtils.uncapitalize(((String) pair.getKey()).substring(index)));
				
				accessors.propertyNames.add(
						SampleUtils.uncapitalize(((String) pair.getKey()).substring(index)));
			}
			
			namesByMethod.putAll(trestle);
		}
			
		return accessors;
	}
}
