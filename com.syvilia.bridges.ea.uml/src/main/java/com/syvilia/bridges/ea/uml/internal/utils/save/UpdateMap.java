package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map of table column names to values, where all values are added via 
 * dedicated type-specific <code>put</code> methods, asserting 
 * (via {@link #checkColumn(String)}) that no column value is added twice.
 * 
 * Each UpdateMap contains an optional {@link EAObjectType} as type hint.
 * 
 */
@SuppressWarnings("nls")
public class UpdateMap {

	/**
	 * A non-null type hint or null.
	 */
	public final EAObjectType eaObjectType;
	
	/**
	 * Keys are column names. A column mapped to null counts as unset for checkColumn.
	 */
	private final Map<String, Object> map = new HashMap<>();

	/**
	 * Constructor.
	 * @param eaType a non-null type hint or null
	 */
	public UpdateMap(final EAObjectType eaType) {
		this.eaObjectType = eaType;
	}
	
	/**
	 * Constructor, assuming eaObjectType = null.
	 */
	public UpdateMap() {
		this(null);
	}

	/**
	 * Construct a minimal map with single string value.
	 * @param columnName
	 * @param value
	 */
	public UpdateMap(final String columnName, final String value) {
		this(null);
		putString(columnName, value);
	}
	
	/**
	 * @return an unmodifiable view of the enclosed map
	 */
	public Map<String, Object> map() {
		// A read-only view that reflects later puts. It is not a copy.
		return Collections.unmodifiableMap(this.map);
	}
	
	/**
	 * @param column non-null
	 * @param value non-null
	 * @return <code>this</code>
	 * @throws IllegalArgumentException if the column already has a value
	 */
	public UpdateMap putString(final String column, final String value) {
		// Throws before writing, so a rejected put leaves the map unchanged.
		checkColumn(column);
		map.put(column, value);
		return this;
	}
	
	/**
	 * @param column non-null
	 * @param value non-null
	 * @return <code>null</code> or existing value for given <code>column</code> before enlargement
	 * 
	 * @throws IllegalArgumentException if the value is null
	 */
	public String putOrExtendString(final String column, final String value) {
		if (value == null) {
			throw new IllegalArgumentException("Value must not be null");
		}
		final String existingValue = (String) this.map.get(column);
		// Bypasses checkColumn on purpose: repeated calls append to the same column. For example,
		// "a" then "b" gives "ab" and returns "a".
		this.map.put(column, (existingValue == null) ? value : existingValue + value);
		return existingValue;
	}

	/**
	 * @param column non-null
	 * @param value non-null
	 * @return <code>this</code>
	 */
	public UpdateMap putInteger(final String column, final Integer value) {
		checkColumn(column);
		map.put(column, value);
		return this;
	}

	/**
	 * @param column non-null
	 * @param value non-null
	 * @return <code>this</code>
	 */
	public UpdateMap putBoolean(final String column, final Boolean value) {
		checkColumn(column);
		this.map.put(column, value);
		return this;
	}

	/**
	 * Add all values from map except the "ea_guid" entry, each column checked
	 * via {@link #checkColumn(String)}.
	 * @param map non-null
	 */
	protected void putAll(final Map<String, Object> map) {
		// Stops at the first column that already has a value, leaving the columns copied so far in
		// place.
		for (String key : map.keySet()) {
			// the GUID is not copied
			if ("ea_guid".equals(key)) {
				continue;
			}
			checkColumn(key);
			this.map.put(key, map.get(key));
		}
	}

	/**
	 * Asserts that no value is given two times to entries, throws an
	 * {@link IllegalArgumentException} if this was tried.
	 * 
	 * @param column non-null name
	 */
	private void checkColumn(String column) {
		Object existingValue = this.map.get(column);
		// Only non-null values block a column, so a column put with null can be assigned again.
		if (existingValue != null) {
			throw new IllegalArgumentException(
					"Column '" + column + "' has already a value assigned: " 
					+ existingValue);
		}
	}
	
	/**
	 * @param key a column name
	 * @return <code>true</code> if the map has a value for <code>key</code>, <code>false</code>, otherwise
	 */
	public boolean containsKey(String key) {
		return this.map.containsKey(key);
	}
	
	/**
	 * @return used for log messages, containing the map's class name and content
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(Type: " + eaObjectType + ") " + this.map.toString();
	}
	

}
