package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;

/**
 * Variant of IEAQuickFix that edits the EA database through IDatabaseAccess rather than a loaded
 * EAResource; SQL failures reach the caller.
 */
public interface IEADatabaseQuickFix extends IEAQuickFix {

	/**
	 * Perform the fix directly on the EA database
	 * @param databaseAccess IDatabaseAccess interface
	 * @param sourceId Source element guid
	 * @param targetId Target element guid (optional)
	 * @param targetType Target element type (optional)
	 * @param targetAlias Target element alias (optional)
	 * @return true if successfully fixed, false otherwise
	 * @throws SQLException Database operations errors
	 */
	boolean fix(IDatabaseAccess databaseAccess, String sourceId, String targetId, String targetType, String targetAlias) throws SQLException;
}
