/*
 * Pairs an EAObjectType with a table name and the names of that table's id, constraint, type and
 * note columns. The row interfaces each build one instance per constraint source, naming their own
 * columns. The fields are public, final and set once in the constructor, which accepts any value,
 * null included.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

public class ConstraintsColumns {

	public final String table;

	public final String idColumn;
	
	public final String constraintColumn;

	public final String typeColumn;

	/**
	 * May be null: IObjectRow's descriptor passes null because its constraint text is read from
	 * t_object, which has no separate note column here.
	 */
	public final String noteColumn;

	public final EAObjectType eaElementType;

	public ConstraintsColumns(EAObjectType eaElementType, String table, String idColumn, String constraintColumn,
			String typeColumn, String noteColumn) {
		this.eaElementType = eaElementType;
		this.table = table;
		this.idColumn = idColumn;
		this.constraintColumn = constraintColumn;
		this.typeColumn = typeColumn;
		this.noteColumn = noteColumn;
	}
}
