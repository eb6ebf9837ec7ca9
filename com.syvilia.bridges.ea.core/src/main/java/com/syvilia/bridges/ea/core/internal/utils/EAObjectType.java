package com.syvilia.bridges.ea.core.internal.utils;

public enum EAObjectType {

	PACKAGE("t_package", "Package_ID"),
	ELEMENT("t_object", "Object_ID"),
	ATTRIBUTE("t_attribute", "ID"),
	OPERATION("t_operation", "OperationID"),
	CONNECTOR("t_connector", "Connector_ID"),
	;

	public final String table;
	public final String idColumn;
	public final String name;
	
	EAObjectType(String table, String idColumn) {
		this.table = table;
		this.idColumn = idColumn;
		// Lower-case constant name, e.g. "package"; toString returns it, so get(toString())
		// round-trips.
		this.name = super.name().toLowerCase();
	}

	/** Returns this EAObjectType as lower case {@link String}. */
	public String toString() {
		return name;
	}
	
	/** Returns the EAObjectType represented by a string in the format of {@link #toString()}. */
	public static EAObjectType get(String name) {
		if (name == null) {
			return null;
		}
		// Trimmed and upper-cased, so " Element " works; unknown names make valueOf throw
		// IllegalArgumentException.
		return valueOf(name.trim().toUpperCase());
	}
	
}
