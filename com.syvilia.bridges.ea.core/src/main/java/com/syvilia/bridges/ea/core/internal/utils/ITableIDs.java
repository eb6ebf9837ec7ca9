package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Provides Enterprise Architect database column IDs for tables. 
 * 
 */
public interface ITableIDs {
	
	/** 
	 * Column name that might be used for a uuid if a table does not yet have a well defined column for it.
	 */
	public static final String COL_GUID = "ea_guid";
	
	/** 
	 * A mapping from table names to the column names used to reference entries of that table.
	 */
	static final Map<String, String> TABLE_TO_GUID_COLUMN = Collections.unmodifiableMap(MapUtils.of(
			"t_xref", "XrefID",
			"t_taggedvalue", "PropertyID"
	));
	
	/**
	 * Represents the ID column of a table.<br>
	 * The key is the table name.<br>
	 * The value is the column's identifier.<br>
	 */
	public static final Map<String, String> TABLE_TO_ID_COLUMN = Collections.unmodifiableMap(MapUtils.of(
			"t_attribute", "ID",
			"t_attributetag", "PropertyID",
			"t_connector", "Connector_ID",
			"t_connectortag", "PropertyID",
			"t_diagramlinks", "Instance_ID",
			"t_diagramobjects", "Instance_ID",
			"t_diagram", "Diagram_ID",
			"t_objectproperties", "PropertyID",
			"t_object", "Object_ID",
			"t_operation", "OperationID",
			"t_operationtag", "PropertyID",
			"t_package", "Package_ID"
	));

}
