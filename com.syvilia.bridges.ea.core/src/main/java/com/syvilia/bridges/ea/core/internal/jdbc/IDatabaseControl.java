package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

public interface IDatabaseControl extends IDatabaseAccess {

	/**
	 * Interface fields are implicitly static and final, so these flags are fixed for every
	 * implementation.
	 */
	boolean COMMIT_ALLOWED = true;
	boolean DEBUG_PRINT_SQL_TO_CONSOLE = false;
	int CONNECTION_TIMEOUT = 1000;

	/**
	 * The EA database tables relevant for the model contents.
	 */
	public final static String[] RELEVANT_TABLES = new String[] { "t_attribute", "t_attributetag", "t_connector",
			"t_connectortag", "t_datatypes", "t_diagram", "t_diagramobjects", "t_diagramlinks", "t_object",
			"t_objectproperties", "t_objectrequires", "t_operation", "t_operationparams", "t_operationtag",
			"t_package", "t_taggedvalue", "t_xref", "usys_system" };

	boolean resetConnection();

	void close();

	boolean commit();

	/**
	 * @param tableName
	 * @param columnName
	 * @return the type of the given column
	 */
	String getColumnType(String tableName, String columnName);

	boolean supportsTransactions();

	/**
	 * @param newType
	 *            the column type as the database names it, e.g. LONGVARCHAR(1000)
	 * @return the SQL statement that changes the type of the given column
	 */
	String sqlAlterTable(String tableName, String columnName, String newType);
}
