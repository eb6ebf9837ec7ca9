/*
 * Names the t_attribute table and its columns as string constants, and gathers all twenty-five
 * column constants in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IAttributeRow {
	public final static String TABLE = "t_attribute";

	public final static String COL_CLASSIFIER = "Classifier";
	public final static String COL_ALLOWDUPLICATES = "AllowDuplicates";
	public final static String COL_CONST = "Const";
	public final static String COL_CONTAINER = "Container";
	public final static String COL_CONTAINMENT = "Containment";
	/**
	 * The double quotes are part of the string. They make Default, an SQL reserved word, a quoted
	 * identifier, so SQL text built from this constant reads it as a column name rather than a
	 * keyword.
	 */
	public final static String COL_DEFAULT = "\"Default\"";
	public final static String COL_DERIVED = "Derived";
	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_GENOPTION = "GenOption";
	public final static String COL_ID = "ID";
	public final static String COL_ISCOLLECTION = "IsCollection";
	public final static String COL_ISORDERED = "IsOrdered";
	public final static String COL_ISSTATIC = "IsStatic";
	public final static String COL_LENGTH = "Length";
	public final static String COL_LOWERBOUND = "LowerBound";
	public final static String COL_NAME = "Name";
	public final static String COL_NOTES = "Notes";
	public final static String COL_OBJECT_ID = "Object_ID";
	public final static String COL_POS = "Pos";
	public final static String COL_SCOPE = "Scope";
	public final static String COL_STEREOTYPE = "Stereotype";
	public final static String COL_STYLE = "Style";
	public final static String COL_STYLEEX = "StyleEx";
	public final static String COL_TYPE = "Type";
	public final static String COL_UPPERBOUND = "UpperBound";

	/**
	 * Lists every COL_ constant declared above, with Classifier moved to the front. The Default
	 * entry keeps its surrounding quotes, so comparing this array against plain column labels will
	 * not match that entry as written.
	 */
	public final static String[] TABLE_COLUMNS = { COL_CLASSIFIER, COL_ALLOWDUPLICATES, COL_CONST, COL_CONTAINER,
			COL_CONTAINMENT, COL_DEFAULT, COL_DERIVED, COL_EA_GUID, COL_GENOPTION, COL_ID, COL_ISCOLLECTION,
			COL_ISORDERED, COL_ISSTATIC, COL_LENGTH, COL_LOWERBOUND, COL_NAME, COL_NOTES, COL_OBJECT_ID, COL_POS,
			COL_SCOPE, COL_STEREOTYPE, COL_STYLE, COL_STYLEEX, COL_TYPE, COL_UPPERBOUND };
}
