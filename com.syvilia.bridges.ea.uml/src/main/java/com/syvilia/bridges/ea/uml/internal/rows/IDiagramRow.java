/*
 * Names the "t_diagram" table and its columns as string constants, and gathers the column
 * constants into one alphabetically ordered array, so code can refer to columns by constant rather
 * than by literal text.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

/**
 * Interface fields are implicitly public, static and final, so any class implementing this type
 * can use these names unqualified; the type declares no methods.
 */
public interface IDiagramRow {
	/**
	 * Table name that the column constants below belong to.
	 */
	public final static String TABLE = "t_diagram";

	public final static String COL_ATTPRI = "AttPri";
	public final static String COL_ATTPRO = "AttPro";
	public final static String COL_ATTPUB = "AttPub";
	public final static String COL_AUTHOR = "Author";
	public final static String COL_CREATEDDATE = "CreatedDate";
	/**
	 * Lower case here, unlike the other column names in this table.
	 */
	public final static String COL_CX = "cx";
	/**
	 * Like cx, this name is lower case.
	 */
	public final static String COL_CY = "cy";
	public final static String COL_DIAGRAM_ID = "Diagram_ID";
	public final static String COL_DIAGRAM_TYPE = "Diagram_Type";
	/**
	 * Another break from the capitalised pattern, lower case with an underscore, so the exact
	 * spelling here matters wherever names are matched case-sensitively.
	 */
	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_HTMLPATH = "HTMLPath";
	public final static String COL_MODIFIEDDATE = "ModifiedDate";
	public final static String COL_NAME = "Name";
	public final static String COL_NOTES = "Notes";
	public final static String COL_ORIENTATION = "Orientation";
	public final static String COL_PACKAGE_ID = "Package_ID";
	public final static String COL_PARENTID = "ParentID";
	/**
	 * Written entirely in capitals, unlike its neighbours.
	 */
	public final static String COL_PDATA = "PDATA";
	public final static String COL_SCALE = "Scale";
	public final static String COL_SHOWBORDER = "ShowBorder";
	public final static String COL_SHOWDETAILS = "ShowDetails";
	public final static String COL_SHOWFOREIGN = "ShowForeign";
	public final static String COL_SHOWPACKAGECONTENTS = "ShowPackageContents";
	public final static String COL_STEREOTYPE = "Stereotype";
	public final static String COL_STYLEEX = "StyleEx";
	public final static String COL_SWIMLANES = "Swimlanes";
	public final static String COL_TPOS = "TPos";
	public final static String COL_VERSION = "Version";

	/**
	 * Holds column constants in alphabetical order. A new column constant must also be added here
	 * to be part of this list.
	 */
	public final static String[] TABLE_COLUMNS = { COL_ATTPRI, COL_ATTPRO, COL_ATTPUB, COL_AUTHOR, COL_CREATEDDATE,
			COL_CX, COL_CY, COL_DIAGRAM_ID, COL_DIAGRAM_TYPE, COL_EA_GUID, COL_HTMLPATH, COL_MODIFIEDDATE, COL_NAME, COL_NOTES,
			COL_ORIENTATION, COL_PACKAGE_ID, COL_PARENTID, COL_PDATA, COL_SCALE, COL_SHOWBORDER, COL_SHOWDETAILS,
			COL_SHOWFOREIGN, COL_SHOWPACKAGECONTENTS, COL_STEREOTYPE, COL_STYLEEX, COL_SWIMLANES, COL_TPOS,
			COL_VERSION };
}
