package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common interface for the queries and commits performed via
 * {@link IDatabaseAccess}.
 */
interface DBRunner<T> {

	T run(IDatabaseAccess db, QueryDataProvider dataProvider) throws SQLException;

	interface QueryDataProvider {

		/**
		 * Placeholder list standing for all available EA meta types.
		 */
		final List<String> ALL_EA_META_TYPES_PLACEHOLDER = new ArrayList<>(0);

		PackageHierarchy getPackageHierarchy(IDatabaseAccess db) throws SQLException;

		List<String> getAllAvailableEASelectableMetaTypes(IDatabaseAccess db) throws SQLException;

		List<String> getAllAvailableEAConnectorMetaTypes(IDatabaseAccess db) throws SQLException;

		EAObjectType getEASelectableObjectType(IDatabaseAccess db, String type) throws SQLException;
	}
}
