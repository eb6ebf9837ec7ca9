/*
 * Finds the EA database row named by a marker's URI fragment and hands it to a subclass hook that
 * repairs its broken type reference. The fragment is tried against three patterns in turn (numeric
 * id, GUID, return parameter) and the first match wins. Each path builds an SQL where clause that
 * identifies the row, and that same clause is passed unchanged to the hook for the operation,
 * parameter, attribute or port, so the hook updates exactly the row that was found. The result is
 * true only when a hook reports a change, which the caller uses to decide whether to commit.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.IEAUMLProxyUriPatterns;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;

import java.sql.SQLException;
import java.util.regex.Matcher;

/**
 * Allows to exchange broken references by errors pointing to non existing
 * references.
 * 
 */
public abstract class AbstractFixBrokenType implements IEADatabaseQuickFix {
	@Override
	public String getDescription() {
		return getLabel() + ".";
	}

	@Override
	public boolean fix(IDatabaseAccess db, String fragment, String feature, String message, String location)
			throws SQLException {
		// A missing fragment leaves nothing to locate, so no change is reported.
		if (fragment == null) {
			return false;
		}

		// Group 1 holds the key for EAObjectType.get and group 2 the number; a digit group beyond
		// int range makes parseInt throw NumberFormatException, which is not caught here.
		Matcher idMatcher = IEAUMLProxyUriPatterns.URI_FRAGMENT_PATTERN__ID.matcher(fragment);
		if (idMatcher.matches()) {
			return fixElementById(db, EAObjectType.get(idMatcher.group(1)), Integer.parseInt(idMatcher.group(2)),
					location, feature);
		}

		Matcher guidMatcher = IEAUMLProxyUriPatterns.URI_FRAGMENT_PATTERN__GUID.matcher(fragment);
		if (guidMatcher.matches()) {
			return fixElementByGuid(db, guidMatcher.group(1), location, feature);
		}

		// A return-parameter fragment carries the id of its operation, so the operation's own type
		// is the one repaired.
		Matcher operationIdMatcher = IEAUMLProxyUriPatterns.URI_FRAGMENT_PATTERN__RETURN_PARAM.matcher(fragment);
		if (operationIdMatcher.matches()) {
			return fixElementById(db, EAObjectType.OPERATION, Integer.parseInt(operationIdMatcher.group(1)), location,
					feature);
		}

		return false;
	}

	/**
	 * Tables are probed in the order attribute, parameter, operation, object, and the first table
	 * holding the GUID decides the hook, so a GUID present in two tables is treated as the earlier
	 * kind.
	 */
	private boolean fixElementByGuid(IDatabaseAccess db, String guid, String location, String feature)
			throws SQLException {

		String where = "ea_guid='" + guid + "'";

		// is attribute
		if (db.selectSingle("t_attribute", where, "ID") != null) {
			return fixAttributeType(db, where, location, feature);
		}

		// is parameter
		if (db.selectSingle("t_operationparams", where, "ea_guid") != null) {
			return fixParameterType(db, where, location, feature);
		}

		// is operation
		if (db.selectSingle("t_operation", where, "ea_guid") != null) {
			return fixOperationType(db, where, location, feature);
		}

		// is other element
		if (db.selectSingle("t_object", where, "ea_guid") != null) {
			return fixElementByObjectType(db, where, location, feature);
		}

		return false;
	}

	private boolean fixElementById(IDatabaseAccess db, EAObjectType eaObjectType, int id, String location,
			String feature) throws SQLException {

		// An unknown type key yields null here and ends in false; parameters have no case below
		// and are reachable only through the GUID path.
		if (eaObjectType != null && IDs.isValidId(id)) {

			String where = eaObjectType.idColumn + '=' + id;
			switch (eaObjectType) {
			case ELEMENT:
				return fixElementByObjectType(db, where, location, feature);
			case ATTRIBUTE:
				return fixAttributeType(db, where, location, feature);
			case OPERATION:
				return fixOperationType(db, where, location, feature);
			default:
				break;
			}

		}

		return false;
	}

	private boolean fixElementByObjectType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {

		// Only Port objects have a hook; any other Object_Type, or no row at all, is printed to
		// standard error and gives false.
		String objectType = (String) db.selectSingle("t_object", where, "Object_Type");
		if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name().equals(objectType)) {
			return fixPortType(db, where, location, feature);
		} else {
			System.err.println("AbstractFixBrokenType.fixElementByType() TODO implement for: " + objectType);
		}

		return false;
	}

	/**
	 * Each hook gets the where clause that located the row and returns true when it changed it,
	 * which makes the caller commit.
	 */
	protected abstract boolean fixOperationType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException;

	protected abstract boolean fixParameterType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException;

	protected abstract boolean fixAttributeType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException;

	protected abstract boolean fixPortType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException;

}
