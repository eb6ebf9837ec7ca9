/*
 * Names the t_objectconstraint table and its four columns, and builds a ConstraintsColumns
 * descriptor for element constraints keyed by Object_ID.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

public interface IObjectconstraintRow {
	public final static String TABLE = "t_objectconstraint";

	public final static String COL_OBJECT_ID = "Object_ID";
	/**
	 * Bracketed, as in the other constraint tables, so the reserved word Constraint is read as a
	 * column name.
	 */
	public final static String COL_CONSTRAINT = "[Constraint]";
	public final static String COL_CONSTRAINTTYPE = "ConstraintType";
	public final static String COL_NOTES = "Notes";

	public final static String[] TABLE_COLUMNS = { COL_OBJECT_ID, COL_CONSTRAINT, COL_CONSTRAINTTYPE, COL_NOTES };

	public final static ConstraintsColumns CONSTRAINT_COLUMNS = new ConstraintsColumns(EAObjectType.ELEMENT, TABLE,
			COL_OBJECT_ID, COL_CONSTRAINT, COL_CONSTRAINTTYPE, COL_NOTES);
}
