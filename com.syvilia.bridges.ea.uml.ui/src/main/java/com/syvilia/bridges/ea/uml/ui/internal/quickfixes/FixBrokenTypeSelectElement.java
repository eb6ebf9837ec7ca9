/*
 * Replaces a broken type reference in the EA database with an element the user picks. On first use
 * it reads every named object of a supported element type, joined to its package, and caches them
 * under a display key of package, name and type; the dialog lists those keys sorted. For an
 * operation, parameter or attribute the chosen element's name goes into Type and its Object_ID
 * into Classifier; for a port its GUID goes into PDATA1. Cancelling the dialog or choosing text
 * that is not a key leaves the row unchanged and returns false.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.ui.internal.dialogs.StringListDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Allows to exchange broken references by errors pointing to existing
 * references.
 *
 */
public class FixBrokenTypeSelectElement extends AbstractFixBrokenType {

	/**
	 * Filled once per instance and never refreshed; if the query finds no rows the map stays empty
	 * and is queried again on the next prompt.
	 */
	private final Map<String, IDsWithName> targetTypes = new HashMap<>();

	@Override
	public String getId() {
		return "brokenTypeSelectElement";
	}

	@Override
	public String getLabel() {
		return "Select a new type because the existing referenced type cannot be found";
	}

	private Map<String, IDsWithName> getTargetTypes(IDatabaseAccess db) throws SQLException {
		if (targetTypes.isEmpty()) {

			// For two element types A and B the clause reads o.Name IS NOT NULL AND o.Object_Type
			// in ('A','B').
			String where = "o.Name IS NOT NULL AND o.Object_Type in ('"
					+ JoinStr.join("','", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.values()) + "')";
			// The left join keeps objects without a package, whose package name then prints as
			// "null" in the key.
			String table = "t_object o left join t_package p on p.Package_ID=o.Package_ID";
			List<Map<String, Object>> rows = db.select(table, where, new String[] { "p.Name", "o.Name", "o.Object_Type",
					"o.Object_ID", "o.ea_guid" });

			for (Map<String, Object> row : rows) {
				String name = (String) row.get("o.Name");
				// Package "Types", element "Speed", type "Class" give "Types::Speed  [ Class ]"
				// with two spaces; rows with the same key overwrite each other, so only the last
				// one can be chosen.
				String nameWithType = String.format("%s::%s  [ %s ]", row.get("p.Name"), name, row.get("o.Object_Type"));
				IDsWithName ids = new IDsWithName(name, (String) row.get("o.ea_guid"),
						(Integer) row.get("o.Object_ID"), EAObjectType.ELEMENT);
				targetTypes.put(nameWithType, ids);
			}

		}
		return targetTypes;
	}

	private IDsWithName promptForNewType(IDatabaseAccess db, String objectType, String location, String feature)
			throws SQLException {

		Map<String, IDsWithName> allTargetTypes = getTargetTypes(db);

		// Must run on the SWT UI thread, since Display.getCurrent() returns null on other threads.
		Shell shell = Display.getCurrent().getActiveShell();
		String title = "Select new '" + feature + "' for " + objectType + ": " + location;
		String label = "Feature '" + feature + "' of " + objectType + " '" + location
				+ "' points to an element that could not be found. Please select another element for it:";

		List<String> names = new ArrayList<>(allTargetTypes.keySet());
		Collections.sort(names);

		StringListDialog dialog = new StringListDialog(shell, title, label, names, false, true, "OK", "Cancel");
		// The selected text is mapped back through the same key map; text that is not a key yields
		// null.
		if (dialog.openQuestion() == Dialog.OK) {
			String name = dialog.getSelectedText();
			IDsWithName ids = allTargetTypes.get(name);
			if (ids != null) {
				return ids;
			}
		}

		return null;
	}

	@Override
	protected boolean fixOperationType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {

		IDsWithName newTarget = promptForNewType(db, "Operation", location, feature);
		if (newTarget == null) {
			return false;
		}

		Map<String, Object> update = new HashMap<>(2);
		update.put("Type", newTarget.name);
		// Classifier is written as the decimal string of the chosen Object_ID.
		update.put("Classifier", String.valueOf(newTarget.id));

		db.update("t_operation", where, update);
		return true;
	}

	@Override
	protected boolean fixParameterType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {

		IDsWithName newTarget = promptForNewType(db, "Parameter", location, feature);
		if (newTarget == null) {
			return false;
		}

		Map<String, Object> update = new HashMap<>(2);
		update.put("Type", newTarget.name);
		update.put("Classifier", String.valueOf(newTarget.id));

		db.update("t_operationparams", where, update);
		return true;
	}

	@Override
	protected boolean fixAttributeType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {

		IDsWithName newTarget = promptForNewType(db, "Attribute", location, feature);
		if (newTarget == null) {
			return false;
		}

		Map<String, Object> update = new HashMap<>(2);
		update.put("Type", newTarget.name);
		update.put("Classifier", String.valueOf(newTarget.id));

		db.update("t_attribute", where, update);
		return true;
	}

	@Override
	protected boolean fixPortType(IDatabaseAccess db, String where, String location, String feature)
			throws SQLException {

		IDsWithName newTarget = promptForNewType(db, "Port", location, feature);
		if (newTarget == null) {
			return false;
		}

		Map<String, Object> update = new HashMap<>(2);
		// A port keeps its type as the target's GUID in PDATA1 instead of the name and id columns.
		update.put("PDATA1", newTarget.guid);
		
		db.update("t_object", where, update);
		return true;
	}

	/**
	 * Carries the plain element name for the Type column; the display key is used only for the
	 * dialog.
	 */
	private static class IDsWithName extends IDs {
		final String name;

		public IDsWithName(String name, String guid, int id, EAObjectType type) {
			super(guid, id, type);
			this.name = name;
		}
	}
}
