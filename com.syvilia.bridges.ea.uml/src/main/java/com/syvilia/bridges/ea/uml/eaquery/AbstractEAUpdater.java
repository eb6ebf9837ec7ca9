/*
 * Compares a working copy with the snapshot it was made from and writes only the differences back
 * to the EA tables. `run` loads the package hierarchy once and passes it through three steps in
 * fixed order: scalar properties (name, notes, alias) as one UPDATE on the object's own table,
 * then tagged values, then stereotypes kept in a `t_xref` row. Each step also mirrors its change
 * into the hierarchy, so later queries that reuse the same hierarchy see the new name or
 * stereotypes. Subclasses may override the protected steps, but `info` and `base` stay fixed for
 * the updater's lifetime.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.changers.AbstractChanger;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Writes the changes of a working copy back to the EA database.
 */
abstract class AbstractEAUpdater<T extends AbstractEAInformation<?>> implements DBRunner<Void> {

	private static final Pattern XREF_STEREOTYPE_PATTERN = Pattern.compile("(@STEREO;.*?FQName=([^;]+?);.*?@ENDSTEREO;)");

	/**
	 * `info` is the edited working copy; `base` is its unchanged origin and serves only as the
	 * "before" side of every comparison.
	 */
	protected final T info;
	protected final T base;

	/**
	 * Resolved once from the working copy's type name; it decides the table, the notes and alias
	 * columns and the tagged-value key.
	 */
	protected final EAObjectType objectType;

	public AbstractEAUpdater(T info) {
		// Both copies must share guid and object type, otherwise every diff below would compare
		// unrelated objects.
		if (info.baseOfWorkingCopy == null || !info.guid.equals(info.baseOfWorkingCopy.guid)
				|| !info.eaObjectType.equals(info.baseOfWorkingCopy.eaObjectType))
			throw new IllegalArgumentException("Information object is not a working copy");
		this.info = info;
		// The cast relies on the base having been created for the same information class as the
		// working copy.
		this.base = (T) info.baseOfWorkingCopy;
		this.objectType = EAObjectType.get(info.eaObjectType);
	}

	@Override
	public Void run(IDatabaseAccess db, QueryDataProvider packageHierarchyProvider) throws SQLException {
		PackageHierarchy hierarchy = packageHierarchyProvider.getPackageHierarchy(db);
		// Collects column changes; an empty map at the end means no UPDATE is sent.
		UpdateMap updates = new UpdateMap(EAObjectType.get(info.eaObjectType));

		updateProperties(db, hierarchy, updates);

		// Tagged values are only touched when the whole maps differ, so an unchanged object costs
		// no ID lookup.
		if (!info.taggedValues.equals(base.taggedValues))
			updateTaggedValues(db, hierarchy);

		// Order is ignored but the count is not: [A,B] against [B,A] causes no write, while [A,A]
		// against [A] has equal sets but different sizes, so it still runs `updateStereotypes`.
		if (info.appliedStereotypes.size() != base.appliedStereotypes.size()
				|| !new HashSet<>(info.appliedStereotypes).equals(new HashSet<>(base.appliedStereotypes)))
			updateStereotypes(db, hierarchy);

		return null;
	}

	protected void updateProperties(IDatabaseAccess db, PackageHierarchy hierarchy, UpdateMap updates)
			throws SQLException {
		checkName(updates, hierarchy);
		checkStringField(updates, getNotesColumn(), base.notes, info.notes);
		checkAlias(updates);

		// A `ModifiedDate` is stamped only on `t_object` rows and only when some other column
		// really changed.
		if (!updates.map().isEmpty()) {
			if (objectType.table.equals("t_object")) {
				updates.putString("ModifiedDate", db.formatDate(new Date()));
			}
			// The row is addressed by its `ea_guid`, not by the numeric ID.
			db.update(objectType.table, new StringBuilder().append("ea_guid='").append(info.guid).append("'").toString(), updates.map());
		}
	}

	protected void checkName(UpdateMap updates, PackageHierarchy hierarchy) {
		// Null-safe comparison: null against null is no change, and null against "X" is a change.
		if (info.name == null ? base.name != null : !info.name.equals(base.name)) {
			// A null or empty name is stored as a single space, while the hierarchy receives the
			// raw value.
			updates.putString("Name", EAFactoryHelper.nullOrEmpty(info.name) ? " " : info.name);
			hierarchy.renameElement(info.guid, info.name);
		}
	}

	private void checkAlias(UpdateMap updates) {
		// Null and empty count as "no alias", so the column is cleared only when the base had one.
		// The column lookup happens only when there is a change, so a connector with an unchanged
		// alias never reaches the exception in `getAliasColumn`.
		if (EAFactoryHelper.nullOrEmpty(info.alias)) {
			if (!EAFactoryHelper.nullOrEmpty(base.alias))
				updates.putString(getAliasColumn(), null);
		} else if (!info.alias.equals(base.alias))
			updates.putString(getAliasColumn(), info.alias);
	}

	/**
	 * Null and empty are treated alike. For example, old "" and new null writes nothing; old "x"
	 * and new "" writes null; old null and new "y" writes "y".
	 */
	protected void checkStringField(UpdateMap updates, String column, String oldValue, String newValue) {
		if (EAFactoryHelper.nullOrEmpty(newValue)) {
			if (!EAFactoryHelper.nullOrEmpty(oldValue))
				updates.putString(column, null);
		} else if (!newValue.equals(oldValue))
			updates.putString(column, newValue);
	}

	/**
	 * Element rows use "Note" and feature and connector rows use "Notes"; any other type, such as
	 * PACKAGE, throws here.
	 */
	private String getNotesColumn() {
		switch (objectType) {
		case ELEMENT:
			return "Note";
		case ATTRIBUTE:
			return "Notes";
		case OPERATION:
			return "Notes";
		case CONNECTOR:
			return "Notes";
		default:
			throw new IllegalArgumentException(new StringBuilder().append("Invalid object type (").append(objectType).append("), supported are Attribute, Operation, Connector, and Element").toString());
		}
	}

	private String getAliasColumn() {
		switch (objectType) {
		case ELEMENT:
			return "Alias";
		case ATTRIBUTE:
			return "Style"; // attribute and operation aliases are kept in the Style column
		case OPERATION:
			return "Style";
		case CONNECTOR:
			throw new UnsupportedOperationException("Changing connector alias is currently not supported");
		default:
			throw new IllegalArgumentException(new StringBuilder().append("Invalid object type (").append(objectType).append("), supported are Attribute, Operation, Connector, and Element").toString());
		}
	}

	/**
	 * The differences come from list subtraction, and `removeAll` drops every occurrence of a
	 * matching name.
	 */
	protected void updateStereotypes(IDatabaseAccess db, PackageHierarchy hierarchy) throws SQLException {
		List<String> deletedStereotypes = new ArrayList<>(base.appliedStereotypes);
		List<String> addedStereotypes = new ArrayList<>(info.appliedStereotypes);
		deletedStereotypes.removeAll(info.appliedStereotypes);
		addedStereotypes.removeAll(base.appliedStereotypes);

		// All stereotypes of one object share a single `t_xref` row with `Name`='Stereotypes' and
		// `Client` equal to the object's guid.
		String where = new StringBuilder().append("Client='").append(info.guid).append("' AND ").append("Name").append("='Stereotypes'").toString();
		String existingDescription = (String) db.selectSingle("t_xref", where, "Description");
		if (existingDescription != null) {
			// The existing description is split into per-stereotype entries keyed by the pattern's
			// FQName group, so deleted names can be removed by key and added ones put alongside.
			Map<String, String> entries = AbstractChanger.splitDescription(existingDescription, XREF_STEREOTYPE_PATTERN);
			entries.keySet().removeAll(deletedStereotypes);
			for (String stereotype : addedStereotypes) {
				String description = getStereotypeDescription(stereotype);
				entries.put(stereotype, description);
			}
			// With no stereotype left, the row is deleted rather than kept with an empty
			// description, and the hierarchy entry is set to null.
			if (entries.isEmpty()) {
				db.delete("t_xref", where);
				hierarchy.updateStereotypes(info.guid, null);
			} else {
				// Entries are concatenated with no separator, in the map's iteration order; the
				// blocks carry their own start and end markers.
				Object descriptions = JoinStr.join("", entries.values());
				db.update("t_xref", where, Collections.singletonMap("Description", descriptions));
				hierarchy.updateStereotypes(info.guid, (String) descriptions);
			}
		} else {
			// Without an existing row, deletions have nothing to act on, and a new row is inserted
			// only when something was added.
			if (!addedStereotypes.isEmpty()) {
				String description = addNewStereotypes(db, info.guid, info.eaObjectType, addedStereotypes);
				hierarchy.updateStereotypes(info.guid, description);
			}
		}
	}

	/**
	 * Builds one concatenated description and inserts a fresh `t_xref` row with a new `XrefID`.
	 * The description is returned so the caller can update the hierarchy without reading the row
	 * back.
	 */
	static String addNewStereotypes(IDatabaseAccess db, String guid, String objectType, List<String> addedStereotypes) throws SQLException {
		List<String> stereotypeDescriptions = new ArrayList<>(addedStereotypes.size());
		for (String stereotype : addedStereotypes) {
			String description = getStereotypeDescription(stereotype);
			stereotypeDescriptions.add(description);
		}
		String description = JoinStr.join("", stereotypeDescriptions);
		Map<String, Object> insertion = new HashMap<>();
		insertion.put("XrefID", QueryHelper.newGuid());
		insertion.put("Name", "Stereotypes");
		// For example, object type "Operation" gives `Type` "operation property".
		insertion.put("Type", new StringBuilder().append(String.valueOf(objectType.toLowerCase())).append(" property").toString());
		insertion.put("Description", description);
		insertion.put("Client", guid);
		db.insert("t_xref", null, insertion);
		return description;
	}

	private static String getStereotypeDescription(String stereotype) {
		int separatorIndex = stereotype.lastIndexOf("::");
		if (separatorIndex <= 0)
			throw new IllegalArgumentException(new StringBuilder().append("Stereotypes must be fully qualified (<profile name>::<stereotype name>). Invalid: ").append(stereotype).toString());
		String name = stereotype.substring(separatorIndex + 2);
		String description = new StringBuilder().append("@STEREO;Name=").append(name).append(";FQName=").append(stereotype).append(";@ENDSTEREO;").toString();
		return description;
	}

	protected void updateTaggedValues(IDatabaseAccess db, PackageHierarchy hierarchy) throws SQLException {
		List<String> keysToBeDeleted = new ArrayList<>();
		Map<String, EATaggedValue> taggedValuesToBeAdded = new HashMap<>();
		// Tag tables reference their owner by numeric ID, so the guid must be resolved first.
		Integer id = QueryHelper.getIdForGuid(db, hierarchy, info.guid, objectType);

		if (!IDs.isValidId(id))
			throw new RuntimeException(new StringBuilder().append("Cannot determine numeric ID for element with guid: ").append(info.guid).toString());

		String where = getTaggedValueWhere(db, hierarchy, id);
		String table = TaggedValueHelper.getTaggedValueTableEAObjectType(objectType);
		String keyColumn = "Property";

		// Keys are sorted into three cases. Changed values go through `updateTaggedValue`, which
		// returns only the values still to insert, or null when it finished in place. New keys are
		// inserted whole. Keys mapped to null are deleted.
		for (String key : info.taggedValues.keySet()) {
			EATaggedValue newValue = info.taggedValues.get(key);
			EATaggedValue oldValue = base.taggedValues.get(key);
			if (oldValue != null && newValue != null) {
				// check for changes
				if (!newValue.equalsIgnoreSelfNullNotes(oldValue))
					taggedValuesToBeAdded.put(key, updateTaggedValue(db, oldValue, newValue, table, where, keyColumn));
			} else if (newValue != null) {
				// add new
				taggedValuesToBeAdded.put(key, newValue);
			} else if (oldValue != null) {
				// delete old
				keysToBeDeleted.add(escapeSql(key));
			}
		}

		if (!taggedValuesToBeAdded.isEmpty())
			QueryHelper.insertTaggedValues(db, objectType, id, taggedValuesToBeAdded);

		// Keys missing from the working copy altogether are also deleted.
		for (String key : base.taggedValues.keySet())
			if (!info.taggedValues.keySet().contains(key))
				keysToBeDeleted.add(escapeSql(key));

		if (!keysToBeDeleted.isEmpty())
			db.delete(table, new IDatabaseAccess.Where(String.format("%s AND %s IN ('%%s')", where, keyColumn), keysToBeDeleted, "','"));
	}

	private EATaggedValue updateTaggedValue(IDatabaseAccess db, EATaggedValue oldValue, EATaggedValue newValue,
			String table, String where, String keyColumn) throws SQLException {
		// `t_objectproperties` uses mixed-case column names, while the other tag tables use upper
		// case.
		String valueColumn = "t_objectproperties".equals(table) ? "Value" : "VALUE";
		String noteColumn = "t_objectproperties".equals(table) ? "Notes" : "NOTES";
		// With one value on each side, the row is updated in place by its old key and nothing is
		// left to insert.
		if (oldValue.values.size() == 1 && newValue.values.size() == 1) {
			Map<String, Object> update;
			// A null note leaves the stored note as it is instead of clearing it.
			if (newValue.notes.get(0) != null)
				update = MapUtils.of(valueColumn, newValue.values.get(0), noteColumn, newValue.notes.get(0));
			else
				update = Collections.singletonMap(valueColumn, newValue.values.get(0));
			db.update(table, String.format("%s AND %s='%s'", where, keyColumn, escapeSql(oldValue.key)), update);
			return null; // Done
		}

		// Multi-valued case: values that already exist only get their note updated, new values are
		// collected for insertion, and old values no longer present are deleted. For example, old
		// [a,b] and new [b,c] updates b's note, inserts c and deletes a.
		EATaggedValue toInsert = null;
		for (int i = 0; i < newValue.values.size(); i++) {
			String value = newValue.values.get(i);
			String note = newValue.notes.get(i);
			if (oldValue.values.contains(value)) {
				if (note != null) {
					Map<String, Object> update = Collections.singletonMap(noteColumn, note);
					db.update(table, String.format("%s AND %s='%s' AND %s='%s'", where, keyColumn, escapeSql(oldValue.key), valueColumn,
							escapeSql(value)), update);
				}
			} else {
				// The first new value starts an object under the new key; each later value is
				// added on top of the accumulated one.
				if (toInsert == null)
					toInsert = new EATaggedValue(newValue.key, value, note);
				else
					toInsert = new EATaggedValue(toInsert, value, note);
			}
		}
		Set<String> orphaned = new HashSet<>(oldValue.values);
		orphaned.removeAll(newValue.values);
		if (!orphaned.isEmpty()) {
			Set<String> escapedOrphaned = new HashSet<>();
			for (String value : orphaned)
				escapedOrphaned.add(escapeSql(value));
			db.delete(table, new IDatabaseAccess.Where(String.format("%s AND %s='%s' AND %s IN ('%%s')", where, keyColumn,
					escapeSql(oldValue.key), valueColumn), escapedOrphaned, "','"));
		}
		return toInsert;
	}

	/** Doubles single quotes so the value can be embedded in an SQL string literal. */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds the condition selecting this object's tag rows. Packages use the ID of the element
	 * mapped to them, or return null when there is no mapping. Elements match `Object_ID`, and
	 * attributes, operations and connectors match `ElementID`.
	 */
	private String getTaggedValueWhere(IDatabaseAccess db, PackageHierarchy hierarchy, Integer id) throws SQLException {
		if (EAObjectType.PACKAGE == objectType) {
			Integer elementId = hierarchy.packageIdToElementIdMap.get(id);
			if (elementId == null)
				return null;
			return new StringBuilder().append("Object_ID=").append(elementId).toString();
		} else if (EAObjectType.ELEMENT == objectType) {
			return new StringBuilder().append("Object_ID=").append(id).toString();
		} else if (EAObjectType.ATTRIBUTE == objectType) {
			return new StringBuilder().append("ElementID=").append(id).toString();
		} else if (EAObjectType.OPERATION == objectType) {
			return new StringBuilder().append("ElementID=").append(id).toString();
		} else if (EAObjectType.CONNECTOR == objectType) {
			return new StringBuilder().append("ElementID=").append(id).toString();
		} else {
			throw new UnsupportedOperationException(new StringBuilder().append("Unsupported object type: ").append(objectType).toString());
		}
	}
}
