/*
 * Constants naming the t_operation table and its 26 columns. TABLE_COLUMNS gathers all of them in
 * one array. Nothing here holds state or runs logic; every field is a compile-time constant except
 * the array.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IOperationRow {

	public static final String TABLE = "t_operation";
	public static final String COL_ABSTRACT = "Abstract";
	public static final String COL_BEHAVIOUR = "Behaviour";
	public static final String COL_CLASSIFIER = "Classifier";
	public static final String COL_CODE = "Code";
	public static final String COL_CONCURRENCY = "Concurrency";
	public static final String COL_CONST = "Const";
	/**
	 * Lower-case, unlike the neighbouring capitalised column names; keep the spelling exactly as
	 * given wherever names are compared as strings.
	 */
	public static final String COL_EA_GUID = "ea_guid";
	public static final String COL_GENOPTION = "GenOption";
	public static final String COL_ISLEAF = "IsLeaf";
	public static final String COL_ISQUERY = "IsQuery";
	public static final String COL_ISROOT = "IsRoot";
	public static final String COL_ISSTATIC = "IsStatic";
	public static final String COL_NAME = "Name";
	public static final String COL_NOTES = "Notes";
	public static final String COL_OBJECT_ID = "Object_ID";
	public static final String COL_OPERATIONID = "OperationID";
	public static final String COL_POS = "Pos";
	public static final String COL_PURE = "Pure";
	public static final String COL_RETURNARRAY = "ReturnArray";
	public static final String COL_SCOPE = "Scope";
	public static final String COL_STEREOTYPE = "Stereotype";
	public static final String COL_STYLE = "Style";
	public static final String COL_STYLEEX = "StyleEx";
	public static final String COL_SYNCHRONIZED = "Synchronized";
	public static final String COL_THROWS = "Throws";
	public static final String COL_TYPE = "Type";

	/**
	 * Holds each of the 26 column constants exactly once, sorted alphabetically by constant name.
	 * A column added above must also be added here, or anything driven by this array will not see
	 * it. The array is a mutable Java array, so a write through it changes the list for every
	 * user.
	 */
	public static final String[] TABLE_COLUMNS = {
			COL_ABSTRACT,
			COL_BEHAVIOUR,
			COL_CLASSIFIER,
			COL_CODE,
			COL_CONCURRENCY,
			COL_CONST,
			COL_EA_GUID,
			COL_GENOPTION,
			COL_ISLEAF,
			COL_ISQUERY,
			COL_ISROOT,
			COL_ISSTATIC,
			COL_NAME,
			COL_NOTES,
			COL_OBJECT_ID,
			COL_OPERATIONID,
			COL_POS,
			COL_PURE,
			COL_RETURNARRAY,
			COL_SCOPE,
			COL_STEREOTYPE,
			COL_STYLE,
			COL_STYLEEX,
			COL_SYNCHRONIZED,
			COL_THROWS,
			COL_TYPE
	};
}
