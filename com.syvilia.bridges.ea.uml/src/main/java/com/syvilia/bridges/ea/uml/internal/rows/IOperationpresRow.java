/*
 * Constants for the t_operationpres table, plus a ConstraintsColumns instance pairing them with
 * the operation object type.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

@SuppressWarnings({ "javadoc" })
public interface IOperationpresRow {

	static final String TABLE = "t_operationpres";
	static final String COL_OPERATIONID = "OperationID";
	static final String COL_PRECONDITION = "PreCondition";
	static final String COL_TYPE = "Type";
	static final String COL_NOTES = "Notes";

	static final String[] TABLE_COLUMNS = { 
		COL_OPERATIONID,
		COL_PRECONDITION, 
		COL_TYPE, 
		COL_NOTES };
	
	// Same argument order as in IOperationpostsRow, with COL_PRECONDITION as the condition column.
	public static final ConstraintsColumns CONSTRAINT_COLUMNS =
		new ConstraintsColumns(EAObjectType.OPERATION, TABLE, COL_OPERATIONID, COL_PRECONDITION, COL_TYPE, COL_NOTES);

}
