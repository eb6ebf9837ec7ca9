/*
 * Clears broken type references in the EA database without asking the user. Operation, parameter
 * and attribute rows get Type set to null and Classifier set to "0", and port rows get PDATA1 set
 * to null. Every hook returns true, so the caller commits whenever a row was located, even if an
 * update touches nothing.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FixBrokenTypeUnsetRef extends AbstractFixBrokenType implements IEADatabaseQuickFix {

	/** Type name and Classifier (the element it names, '0' for none) cleared. */
	private static final Map<String, Object> NO_TYPE = new HashMap<>();
	static {
		// One shared map serves every update, so it must not be changed after this initializer.
		NO_TYPE.put("Type", null);
		NO_TYPE.put("Classifier", "0");
	}

	@Override
	public String getId() {
		return "brokenTypeUnsetRef";
	}

	@Override
	public String getLabel() {
		return "Unset type reference because its target cannot be found";
	}

	@Override
	protected boolean fixOperationType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {
		db.update("t_operation", where, NO_TYPE);
		return true;
	}

	@Override
	protected boolean fixParameterType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {
		db.update("t_operationparams", where, NO_TYPE);
		return true;
	}

	@Override
	protected boolean fixAttributeType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {
		db.update("t_attribute", where, NO_TYPE);
		return true;
	}

	@Override
	protected boolean fixPortType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {
		// A port keeps its type reference only in PDATA1, so that is the single column cleared.
		db.update("t_object", where, Collections.singletonMap("PDATA1", null));
		return true;
	}

}
