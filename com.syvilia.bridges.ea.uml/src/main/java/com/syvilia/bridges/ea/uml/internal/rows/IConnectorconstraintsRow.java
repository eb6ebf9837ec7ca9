/*
 * Names the t_connectorconstraint table and its four columns, and builds the ConstraintsColumns
 * descriptor for connector constraints.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

public interface IConnectorconstraintsRow {
	public final static String TABLE = "t_connectorconstraint";

	public final static String COL_CONNECTORID = "ConnectorID";
	public final static String COL_CONSTRAINT = "[Constraint]";
	public final static String COL_CONSTRAINTTYPE = "ConstraintType";
	public final static String COL_NOTES = "Notes";

	public final static String[] TABLE_COLUMNS = { COL_CONNECTORID, COL_CONSTRAINT, COL_CONSTRAINTTYPE, COL_NOTES };

	/**
	 * Here the id column is ConnectorID and the type column is ConstraintType. Code that reads
	 * constraints must take names from the descriptor rather than assume Type or ID.
	 */
	public final static ConstraintsColumns CONSTRAINT_COLUMNS = new ConstraintsColumns(EAObjectType.CONNECTOR, TABLE,
			COL_CONNECTORID, COL_CONSTRAINT, COL_CONSTRAINTTYPE, COL_NOTES);
}
