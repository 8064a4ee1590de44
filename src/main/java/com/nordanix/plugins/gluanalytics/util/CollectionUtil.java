/*
 * Builds String-keyed HashMaps for event data and adds entries only when a condition holds.
 * putIfNotEmpty and putIfNotNull both go through putIf, so a skipped value leaves any entry
 * already under that key untouched. toMap converts an Android Bundle recursively.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers for building event data.
 */
public class CollectionUtil
{
	public static Map<String, Object> createMap()
	{
		return new HashMap<>();
	}

	/**
	 * A null source adds nothing.
	 */
	public static void putAll(Map<String, Object> map, Map<String, ?> source)
	{
		if (source != null)
		{
			map.putAll(source);
		}
	}

	public static void putIf(Map<String, Object> map, boolean condition, String key, Object value)
	{
		if (condition)
		{
			map.put(key, value);
		}
	}

	public static void putIfNotEmpty(Map<String, Object> map, String key, String value)
	{
		// Both null and "" are dropped, so the key never maps to an empty string.
		putIf(map, value != null && !value.isEmpty(), key, value);
	}

	public static void putIfNotNull(Map<String, Object> map, String key, Object value)
	{
		putIf(map, value != null, key, value);
	}

	/**
	 * The bundle's values, with nested bundles as maps; null gives null.
	 */
	public static Map<String, Object> toMap(Bundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}
		Map<String, Object> map = createMap();
		for (String key : bundle.keySet())
		{
			Object value = bundle.get(key);
			// A bundle inside a bundle becomes a map inside the map; every other value, arrays
			// included, is stored as it is.
			map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
		}
		return map;
	}
}
