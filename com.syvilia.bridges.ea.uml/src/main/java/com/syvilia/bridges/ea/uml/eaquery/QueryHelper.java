/*
 * Static helpers shared by this package's queries: they resolve GUIDs to EA types, parent IDs and
 * numeric IDs, insert tagged value rows, and parse stereotype and alias text. GUID lookups check
 * the in-memory PackageHierarchy maps first and query the database only for GUIDs not found there.
 * getGuidTypes builds on getGuidTypesAndParentIDs. The type-dispatching insertTaggedValues picks
 * the table and column names, then hands off to the private overload that writes the rows.
 * GUID_PROVIDER is static state shared by every caller that needs a new GUID.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.IGuidProvider;
import com.syvilia.bridges.ea.core.guid.DefaultGuidProvider;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueryHelper {

	private static final String EA_GUID = "ea_guid";

	private static final Pattern ALIAS_PATTERN = Pattern.compile(".*alias=(.+?);.*");
	
	static final IGuidProvider GUID_PROVIDER = new DefaultGuidProvider();

	static String newGuid() {
		return GUID_PROVIDER.createNewGuid(null);
	}

	/** guid -> ea_type */
	static Map<String, String> getGuidTypes(IDatabaseAccess db, PackageHierarchy hierarchy,
			Collection<String> allGuids) throws SQLException {
		// Runs the same two-step lookup and keeps only the type. GUIDs found nowhere are absent
		// from the result.
		Map<String, Entry<String, Integer>> map = getGuidTypesAndParentIDs(db, hierarchy, allGuids);
		Map<String, String> typeMap = new HashMap<>(map.size());
		for (String guid : map.keySet())
			typeMap.put(guid, map.get(guid).getKey());
		return typeMap;
	}

	/** guid -> (ea_type, parent ID) */
	static Map<String, Entry<String, Integer>> getGuidTypesAndParentIDs(IDatabaseAccess db, PackageHierarchy hierarchy,
			Collection<String> allGuids) throws SQLException {
		if (allGuids.isEmpty())
			return Collections.emptyMap();
		Map<String, Entry<String, Integer>> map = new HashMap<>(allGuids.size());
		// first, try the fast path: search the hierarchy tree
		Set<String> remainingGuids = new HashSet<>(allGuids);
		if (hierarchy != null) {
			for (Iterator<String> iter = remainingGuids.iterator(); iter.hasNext();) {
				String guid = iter.next();
				Integer id = hierarchy.elementGuidToIdMap.get(guid);
				// A GUID counts as found only when both its ID and its type are known. An ID
				// without a type is left for the database path.
				String type = id == null ? null : hierarchy.elementIdToEATypeMap.get(id);
				if (type != null) {
					// found; a missing parent ID is stored as 0
					Integer parentId = hierarchy.elementIdToParentIdMap.get(id);
					map.put(guid, new SimpleImmutableEntry<>(type, parentId == null ? 0 : parentId));
					iter.remove();
				}
			}
		}
		// if not found there, try the slow path: query the different EA tables
		if (!remainingGuids.isEmpty()) {
			// With sizeLimit 2, one or two remaining GUIDs are filtered in SQL; three or more pass
			// a null Where.
			int sizeLimit = 2;
			// for small amounts, filter by GUID in the query
			// for big amounts, query all rows and filter them in the callback
			Where where = remainingGuids.size() > sizeLimit ? null
					: new Where(EA_GUID + " IN ('%s')", remainingGuids, "','");
			Consumer<? super Map<String, Object>> action = eaRow -> {
				String eaGuid = (String) eaRow.get(EA_GUID);
				// remainingGuids is not shrunk here, so a GUID found in several tables is
				// overwritten by each later select: t_object beats t_operation, which beats
				// t_attribute.
				if (remainingGuids.contains(eaGuid)) {
					map.put(eaGuid, new SimpleImmutableEntry<>((String) eaRow.get("type"), (Integer) eaRow.get("parent")));
				}
			};
			// Attributes and operations have no type column, so a constant string is selected as
			// the type and the owning Object_ID serves as the parent.
			for (Map<String, Object> row : db.select("t_attribute", where,
					new String[] { EA_GUID, "Object_ID AS parent", "'Attribute' AS type" }))
				action.accept(row);
			for (Map<String, Object> row : db.select("t_operation", where,
					new String[] { EA_GUID, "Object_ID AS parent", "'Operation' AS type" }))
				action.accept(row);
			for (Map<String, Object> row : db.select("t_object", where,
					new String[] { EA_GUID, "ParentID AS parent", "Object_Type AS type" }))
				action.accept(row);
		}
		return map;
	}

	/**
	 * Returns an empty list for null or empty text, or when no stereotype entries are found.
	 * Entries whose qualified name cannot be extracted are dropped, so the result can be shorter
	 * than the entry list.
	 */
	static List<String> extractStereotypes(String desc) {
		if (desc == null || desc.length() == 0)
			return Collections.emptyList();
		List<String> entries = StringExtractor.extractStereotypeEntries(desc);
		if (entries.isEmpty())
			return Collections.emptyList();
		List<String> fqns = new ArrayList<>(entries.size());
		for (String entry : entries) {
			String fqn = StringExtractor.extractStereotypeFQName(entry, null, null);
			if (fqn != null)
				fqns.add(fqn);
		}
		return fqns;
	}

	/**
	 * For example, a null or empty name with umlType "Class" becomes "<Class>"; a non-empty name
	 * is returned unchanged.
	 */
	static String checkName(String umlType, String name) {
		if (name == null || name.length() <= 0)
			name = "<" + umlType + ">";
		return name;
	}

	/**
	 * Left join of the stereotype xrefs for the given table
	 * 
	 * @param guidTableName
	 * @return "LEFT JOIN t_xref x ON (guidTableName.ea_guid=x.Client AND
	 *         ('Stereotypes'=x.Name OR ''=x.Name OR x.Name IS NULL))"
	 */
	static String getStereotypeLeftJoin(String guidTableName) {
		// The fixed alias x is used for t_xref, so the calling query must not use x for another
		// table. As a left join it keeps owners that have no stereotype xref, and an owner with
		// several matching xrefs yields several rows.
		return "LEFT JOIN t_xref x ON (" + guidTableName + "." + EA_GUID + "=" + "x.Client AND "
				+ "('Stereotypes'=x.Name OR ''=x.Name OR x.Name IS NULL))";
	}

	/**
	 * Ensure the key is mapped to a {@link Collection} and add the value to it
	 * 
	 * @param map
	 *            The map
	 * @param key
	 *            The key to add the value to
	 * @param value
	 *            The value to add
	 */
	static <K, V> void addToCollectionMap(Map<K, Collection<V>> map, K key, V value) {
		// The values are held in a HashSet, so adding the same value twice for one key stores it
		// once.
		Collection<V> set = map.get(key);
		if (set == null) {
			set = new HashSet<>();
			map.put(key, set);
		}
		set.add(value);
	}

	static void insertTaggedValues(IDatabaseAccess db, EAObjectType objectType, Integer id,
			Map<String, EATaggedValue> taggedValues) throws SQLException {
		if (taggedValues == null)
			return;
		// Each object type has its own tag table and column-name casing. Packages are rejected
		// here.
		if (EAObjectType.ELEMENT == objectType) {
			insertTaggedValues(db, "t_objectproperties", "Object_ID", "Property", "Value", "Notes", id, taggedValues);
		} else if (EAObjectType.ATTRIBUTE == objectType) {
			insertTaggedValues(db, "t_attributetag", "ElementID", "Property", "VALUE", "NOTES", id, taggedValues);
		} else if (EAObjectType.OPERATION == objectType) {
			insertTaggedValues(db, "t_operationtag", "ElementID", "Property", "VALUE", "NOTES", id, taggedValues);
		} else if (EAObjectType.CONNECTOR == objectType) {
			insertTaggedValues(db, "t_connectortag", "ElementID", "Property", "VALUE", "NOTES", id, taggedValues);
		} else if (EAObjectType.PACKAGE == objectType) {
			throw new IllegalArgumentException("Use Element type with package element ID to add package tagged values");
		} else {
			throw new IllegalArgumentException("Invalid object type for adding tagged values: " + objectType);
		}
	}

	private static void insertTaggedValues(IDatabaseAccess db, String table, String idColumn, String propertyColumn,
			String valueColumn, String noteColumn, Integer id, Map<String, EATaggedValue> taggedValues)
			throws SQLException {
		if (taggedValues == null)
			return;
		for (String key : taggedValues.keySet()) {
			EATaggedValue taggedValue = taggedValues.get(key);
			if (taggedValue == null)
				continue;
			// Writes one row per value, all under the same property key, and gives each row a
			// fresh GUID. notes is read at the same index as values, so it must be at least as
			// long. A null note leaves the note column out of that row.
			for (int i = 0; i < taggedValue.values.size(); i++) {
				String value = taggedValue.values.get(i);
				String note = taggedValue.notes.get(i);
				Map<String, Object> map = new HashMap<>();
				map.put(EA_GUID, newGuid());
				map.put(idColumn, id);
				map.put(propertyColumn, key);
				map.put(valueColumn, value);
				if (note != null)
					map.put(noteColumn, note);
				db.insert(table, null, map);
			}
		}
	}

	/**
	 * hierarchy is dereferenced for ELEMENT and PACKAGE, so it must be non-null for those types;
	 * the other types always query the database. For example, the GUID a'b becomes ea_guid='a''b'.
	 */
	static Integer getIdForGuid(IDatabaseAccess db, PackageHierarchy hierarchy, String guid, EAObjectType objectType)
			throws SQLException {
		// quotes are doubled so the GUID cannot break out of the SQL literal
		String guidWhere = EA_GUID + "='" + (guid == null ? null : guid.replace("'", "''")) + "'";
		if (EAObjectType.ELEMENT == objectType) {
			// try the hierarchy first before querying the database
			Integer id = hierarchy.elementGuidToIdMap.get(guid);
			if (id != null)
				return id;
			return (Integer) db.selectSingle("t_object", guidWhere, "Object_ID");
		} else if (EAObjectType.PACKAGE == objectType) {
			// try the hierarchy first before querying the database
			Integer id = hierarchy.elementGuidToIdMap.get(guid);
			if (id != null)
				return id;
			return (Integer) db.selectSingle("t_package", guidWhere, "Package_ID");
		} else if (EAObjectType.ATTRIBUTE == objectType) {
			return (Integer) db.selectSingle("t_attribute", guidWhere, "ID");
		} else if (EAObjectType.OPERATION == objectType) {
			return (Integer) db.selectSingle("t_operation", guidWhere, "OperationID");
		} else if (EAObjectType.CONNECTOR == objectType) {
			return (Integer) db.selectSingle("t_connector", guidWhere, "Connector_ID");
		} else {
			throw new IllegalArgumentException("Invalid EA object type: " + objectType);
		}
	}

	/**
	 * matches() must cover the whole string, so an alias counts only when a ';' follows it. For
	 * example, "x=1;alias=Foo;y=2;" gives "Foo", while text ending in "alias=Foo" gives null.
	 */
	static String extractAlias(String styleEx) {
		if (EAFactoryHelper.nullOrEmpty(styleEx))
			return null;
		Matcher matcher = ALIAS_PATTERN.matcher(styleEx);
		if (matcher.matches())
			return matcher.group(1);
		return null;
	}
}
