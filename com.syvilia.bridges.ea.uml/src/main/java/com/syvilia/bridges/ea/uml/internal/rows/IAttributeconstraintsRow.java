/*
 * Names the t_attributeconstraints table and its five columns, and builds from them the
 * ConstraintsColumns descriptor for attribute constraints.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

public interface IAttributeconstraintsRow {
	public final static String TABLE = "t_attributeconstraints";

	public final static String COL_OBJECT_ID = "Object_ID";
	/**
	 * Square brackets quote Constraint, an SQL reserved word, so it is read as a column name.
	 */
	public final static String COL_CONSTRAINT = "[Constraint]";
	public final static String COL_TYPE = "Type";
	public final static String COL_NOTES = "Notes";
	public final static String COL_ID = "ID";

	public final static String[] TABLE_COLUMNS = { COL_OBJECT_ID, COL_CONSTRAINT, COL_TYPE, COL_NOTES, COL_ID };

	/**
	 * In this descriptor the id column is ID, not Object_ID, and the type column is Type.
	 */
	public final static ConstraintsColumns CONSTRAINT_COLUMNS = new ConstraintsColumns(EAObjectType.ATTRIBUTE, TABLE,
			COL_ID, COL_CONSTRAINT, COL_TYPE, COL_NOTES);

}
