package com.syvilia.bridges.ea.core.internal.utils;

import java.util.HashMap;
import java.util.Map;

/** Class to serialize maps to a string representation. */
public class MapSerializationHelper {
	
	private static final String SEPARATOR = ","; // must not contain '{' or '}'

	/**
	 * Parses a string representation of a map into a map. <br>
	 * Format is: <br>
	 * '{' or '[' + String[0..*](separated by '{@value MapSerializationHelper#SEPARATOR}') + '}' or ']'. <br>
	 * Notice that all entries are trimmed.
	 * @param serializedMap The String to parse into a map.
	 * @return A map with the parsed Strings as keys and Boolean.TRUE as values.
	 */
	public static Map<String, Boolean> parseMap(String serializedMap) {
		Map<String, Boolean> map = new HashMap<>();
		String serializedMapTrimmed = serializedMap == null ? null : serializedMap.trim();
		// Null, blank, "{}" and "[]" all yield an empty, mutable map.
		if (serializedMap == null || serializedMapTrimmed.isEmpty() || "{}".equals(serializedMapTrimmed) || "[]".equals(serializedMapTrimmed)) {
			return map;
		}
		String csvValue = removeBrackets(serializedMapTrimmed);
		// Empty pieces are skipped, so "[a, b,,c]" gives keys a, b and c.
		for (String val : csvValue.split(SEPARATOR)) {
			if (val.trim().length() > 0) {
				map.put(val.trim(), Boolean.TRUE);
			}
		}
		return map;
	}

	/** Removes a leading '[' and trailing ']' or leading '{' and trailing '}' of the value if present. */
	private static String removeBrackets(String value) {
		if (value.startsWith("{") && value.endsWith("}")) {
			// Brackets are stripped only as a matching pair; "{a]" is kept whole.
			return value.substring(1, value.length() - 1); // remove brackets
		} else if (value.startsWith("[") && value.endsWith("]")) {
			return value.substring(1, value.length() - 1); // remove brackets
		} else {
			return value;
		}
	}

	/**
	 * Serializes the given map to a string representation.
	 * It writes all entries that contain a value corresponding to 'Boolean.TRUE'.
	 * @param map To serialize.
	 * @return A string representation of the map.
	 * @see #parseMap(String)
	 */
	public static String serializeMap(Map<String, Boolean> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Keys are written unescaped in HashMap order, so a key containing a comma or outer spaces
		// does not parse back the same; false and null values are dropped.
		for (String key : map.keySet()) {
			if (Boolean.TRUE.equals(map.get(key))) {
				// A length above 1 means an entry already follows the "[", so a separator is
				// needed.
				if (sb.length() > 1) {
					sb.append(SEPARATOR);
				}
				sb.append(key);
			}
		}
		sb.append("]");
		return sb.toString();
	}

}
