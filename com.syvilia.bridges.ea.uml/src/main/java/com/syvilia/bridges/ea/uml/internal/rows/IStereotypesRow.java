/*
 * Constants naming the t_stereotypes table and its four columns, listed in TABLE_COLUMNS in
 * declaration order.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

@SuppressWarnings({ "javadoc" })
public interface IStereotypesRow {

	static final String TABLE = "t_stereotypes"; //$NON-NLS-1$
	static final String COL_STEREOTYPE = "Stereotype"; //$NON-NLS-1$
	static final String COL_APPLIESTO = "AppliesTo"; //$NON-NLS-1$
	static final String COL_DESCRIPTION = "Description"; //$NON-NLS-1$
	static final String COL_EA_GUID = "ea_guid"; //$NON-NLS-1$

	static final String[] TABLE_COLUMNS = { COL_STEREOTYPE, COL_APPLIESTO, COL_DESCRIPTION, COL_EA_GUID };
}
