/*
 * Holds only string constants and one array, with no logic.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

/**
 * This interface describes all constants (Table/Column names) for the special
 * table t_package.
 */
@SuppressWarnings({ "javadoc" })
public interface IPackageRow {

	public static final String TABLE = "t_package";

	public static final String COL_CREATEDDATE = "CreatedDate";
	public static final String COL_EA_GUID = "ea_guid";
	public static final String COL_ISCONTROLLED = "IsControlled";
	public static final String COL_MODIFIEDDATE = "ModifiedDate";
	public static final String COL_NAME = "Name";
	public static final String COL_NAMESPACE = "Namespace";
	public static final String COL_NOTES = "Notes";
	public static final String COL_PACKAGE_ID = "Package_ID";
	public static final String COL_PARENT_ID = "Parent_ID";
	public static final String COL_PKGOWNER = "PkgOwner";
	public static final String COL_PROTECTED = "Protected";
	public static final String COL_TPOS = "TPos";
	public static final String COL_UMLVERSION = "UMLVersion";
	public static final String COL_VERSION = "Version";
	public static final String COL_PACKAGEFLAGS = "PackageFlags";

	// Lists all 15 column constants, sorted alphabetically by value. That is why PackageFlags,
	// although declared last, sits between Package_ID and Parent_ID. A new column needs an entry
	// both above and here.
	public static final String[] TABLE_COLUMNS = { COL_CREATEDDATE, COL_EA_GUID,
			COL_ISCONTROLLED, COL_MODIFIEDDATE, COL_NAME, COL_NAMESPACE, COL_NOTES, COL_PACKAGE_ID, COL_PACKAGEFLAGS,
			COL_PARENT_ID, COL_PKGOWNER, COL_PROTECTED, COL_TPOS, COL_UMLVERSION, COL_VERSION };
}
