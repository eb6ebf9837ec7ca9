/*
 * Constants naming the t_trxtypes table and its two columns.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

@SuppressWarnings({ "javadoc" })
public interface ITrxtypesRow {

	public final static String TABLE = "t_trxtypes"; //$NON-NLS-1$
	public final static String COL_DESCRIPTION = "Description"; //$NON-NLS-1$
	public final static String COL_NOTES = "Notes"; //$NON-NLS-1$

	public static final String[] TABLE_COLUMNS = { COL_DESCRIPTION, COL_NOTES };
}
