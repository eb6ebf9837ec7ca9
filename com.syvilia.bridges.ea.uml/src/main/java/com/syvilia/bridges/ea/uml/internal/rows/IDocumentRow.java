/*
 * Names the t_document table and four columns, DocName, ElementType, BinContent and Author, all
 * gathered in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IDocumentRow {
	public final static String TABLE = "t_document";

	public final static String COL_DOC_NAME = "DocName";
	public final static String COL_ELEMENT_TYPE = "ElementType";
	public final static String COL_BIN_CONTENT = "BinContent";
	public final static String COL_AUTHOR = "Author";

	public final static String[] TABLE_COLUMNS = { COL_DOC_NAME, COL_ELEMENT_TYPE, COL_BIN_CONTENT, COL_AUTHOR };
}
