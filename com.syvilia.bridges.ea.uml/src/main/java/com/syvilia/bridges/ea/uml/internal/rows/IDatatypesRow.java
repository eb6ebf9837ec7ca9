/*
 * Names the t_datatypes table and its columns as string constants, and gathers twelve of them in
 * TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IDatatypesRow {
	public final static String TABLE = "t_datatypes";

	public final static String COL_TYPE = "Type";
	public final static String COL_PRODUCT_NAME = "ProductName";
	public final static String COL_DATA_TYPE = "DataType";
	public final static String COL_SIZE = "Size";
	public final static String COL_MAX_LEN = "MaxLen";
	public final static String COL_MAX_PREC = "MaxPrec";
	public final static String COL_MAX_SCALE = "MaxScale";
	public final static String COL_DEFAULT_LEN = "DefaultLen";
	public final static String COL_DEFAULT_PREC = "DefaultPrec";
	public final static String COL_DEFAULT_SCALE = "DefaultScale";
	/**
	 * The double quotes are part of the string. They make User, an SQL reserved word, a quoted
	 * column identifier.
	 */
	public final static String COL_USER = "\"User\"";
	public final static String COL_GENERIC_TYPE = "GenericType";
	public final static String COL_DATATYPE_ID = "DatatypeID";

	/**
	 * Holds every constant above except COL_DATATYPE_ID, so DatatypeID is not part of this array
	 * and is reached only through its own constant.
	 */
	public final static String[] TABLE_COLUMNS = { COL_TYPE, COL_PRODUCT_NAME, COL_DATA_TYPE, COL_SIZE, COL_MAX_LEN,
			COL_MAX_PREC, COL_MAX_SCALE, COL_DEFAULT_LEN, COL_DEFAULT_PREC, COL_DEFAULT_SCALE, COL_USER,
			COL_GENERIC_TYPE };
}
