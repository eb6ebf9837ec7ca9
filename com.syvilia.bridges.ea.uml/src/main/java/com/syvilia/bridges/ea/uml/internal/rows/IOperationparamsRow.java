/*
 * Constants naming the t_operationparams table and its twelve columns, gathered alphabetically in
 * TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IOperationparamsRow {

	public static final String TABLE = "t_operationparams";
	public static final String COL_CLASSIFIER = "Classifier";
	public static final String COL_CONST = "Const";
	/**
	 * Unlike the other names, this value includes its own double quotes. In standard SQL that
	 * makes it a delimited identifier, which is needed because DEFAULT is a reserved word.
	 */
	public static final String COL_DEFAULT = "\"Default\"";
	public static final String COL_EA_GUID = "ea_guid";
	public static final String COL_KIND = "Kind";
	public static final String COL_NAME = "Name";
	public static final String COL_NOTES = "Notes";
	public static final String COL_OPERATIONID = "OperationID";
	public static final String COL_POS = "Pos";
	public static final String COL_STYLE = "Style";
	public static final String COL_STYLEEX = "StyleEx";
	public static final String COL_TYPE = "Type";

	public static final String[] TABLE_COLUMNS = { COL_CLASSIFIER, COL_CONST, COL_DEFAULT, COL_EA_GUID, COL_KIND,
			COL_NAME, COL_NOTES, COL_OPERATIONID, COL_POS, COL_STYLE, COL_STYLEEX, COL_TYPE };
}
