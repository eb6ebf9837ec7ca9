/*
 * Constants for the t_operationposts table, plus a ConstraintsColumns instance that bundles the
 * table and its four column names with the operation object type.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

@SuppressWarnings({ "javadoc" })
public interface IOperationpostsRow {

	// Interface fields are implicitly public, static and final, so these match the explicitly
	// public field below.
	static final String TABLE = "t_operationposts"; //$NON-NLS-1$
	static final String COL_OPERATIONID = "OperationID"; //$NON-NLS-1$
	static final String COL_POSTCONDITION = "PostCondition"; //$NON-NLS-1$
	static final String COL_TYPE = "Type"; //$NON-NLS-1$
	static final String COL_NOTES = "Notes"; //$NON-NLS-1$

	static final String[] TABLE_COLUMNS = { 
		COL_OPERATIONID,
		COL_POSTCONDITION, 
		COL_TYPE, 
		COL_NOTES };
	
	// Arguments run object type, table, owner id column, condition column, type column, notes
	// column. IOperationpresRow builds its instance the same way, with the precondition column.
	public static final ConstraintsColumns CONSTRAINT_COLUMNS =
		new ConstraintsColumns(EAObjectType.OPERATION, TABLE, COL_OPERATIONID, COL_POSTCONDITION, COL_TYPE, COL_NOTES);
}
