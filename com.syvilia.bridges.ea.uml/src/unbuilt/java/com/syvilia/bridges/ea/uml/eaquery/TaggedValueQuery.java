/*
 * Loads tagged values. run gathers the distinct property keys across the given tag tables.
 * fillTaggedValueMaps reads tag rows into per-ID maps, filling only IDs already present, and
 * initTaggedValuesMap creates and registers those maps per object type. When a join filter is
 * given, buildWhereForTag rewrites it to apply to the element table.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class TaggedValueQuery implements DBRunner<Collection<String>> {
	
	private static final Pattern INDEXOF_PATTERN = Pattern.compile("(INSTR|CHARINDEX)\\(x.\\w+,\\s*[^\\)]+\\)\\s*>\\s*0", Pattern.CASE_INSENSITIVE);
	
	private static final Collection<String> TAGGED_VALUE_KEYS_BLACKLIST = Arrays.asList("ea_guid", "Implements", "_profile_data", "EABridge-hidePackage", "ImplementsGuid");

    private final String[] tables;

    TaggedValueQuery(String... tables) {
        this.tables = tables;
    }

    @Override
    public Collection<String> run(IDatabaseAccess db, QueryDataProvider provider/*ignored*/) throws SQLException {
        final Set<String> keySet = new HashSet<>();
        for (String table : tables) {
			// Keys from all tables are merged, so a key used in several tables appears once.
			List<String> keys = db.selectList(table, (String) null, "distinct " + db.escapeColumn("Property"));
			keySet.addAll(keys);
		}
        // Blacklisted keys are removed from this key set only; fillTaggedValueMaps still loads
        // them.
        keySet.removeAll(TAGGED_VALUE_KEYS_BLACKLIST);
        return keySet;
    }
    
    static void fillTaggedValueMaps(IDatabaseAccess db, EAObjectType eaType,
    		Map<Integer, Map<String, EATaggedValue>> idToTaggedValueMap, Where whereForJoin) throws SQLException {
    	if (EAFactoryHelper.nullOrEmpty(idToTaggedValueMap))
    		return;
		String tagTable = TaggedValueHelper.getTaggedValueTableEAObjectType(eaType);
		// t_objectproperties uses different column names and casing from the other tag tables,
		// matching QueryHelper's inserts.
		String idColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Object_ID" : "ElementID");
		String valueColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Value" : "VALUE");
		String keyColumn = "t.Property";
		String noteColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Notes" : "NOTES");
		// query either the tagged value table or both the tagged value and element table
		String tables = whereForJoin == null ? tagTable + " t"
				: String.format("%s t, %s e", tagTable, eaType.table);
		Where where = buildWhereForTag(idColumn, "e." + eaType.idColumn, whereForJoin);
		// collect tagged values from search result
		List<Map<String, Object>> rows = db.select(tables, where, new String[] { idColumn, keyColumn, valueColumn, noteColumn });
		// A join can return the same tag row once for each matching element row, so rows equal in
		// every selected column are handled only once.
		Set<Map<String, Object>> dups = new HashSet<>();
		for (Map<String, Object> row : rows) {
			if (!dups.add(row)) // skip duplicate result rows
				continue;
			Integer id = (Integer) row.get(idColumn);
			Map<String, EATaggedValue> taggedValues = idToTaggedValueMap.get(id);
			// only fill tagged values for IDs that are registered in the map
			if (taggedValues != null) {
				String key = (String) row.get(keyColumn);
				String value = (String) row.get(valueColumn);
				String note = (String) row.get(noteColumn);
				EATaggedValue taggedValue = taggedValues.get(key);
				EATaggedValue newTaggedValue = taggedValue == null ? new EATaggedValue(key, value, note)
						: new EATaggedValue(taggedValue, value, note);
				taggedValues.put(key, newTaggedValue);
			}
		}
    }
    
    private static Where buildWhereForTag(String tagIdColumn, String elementIdColumn, Where whereForJoin) {
        if (EAFactoryHelper.nullOrEmpty(whereForJoin))
        	return null;
		// The join filter names the element as o or c and may test x columns. For example,
		// "o.Package_ID=5 AND INSTR(x.Description,'a') > 0" becomes "e.Package_ID=5 AND 1=1",
		// since x is not part of this query. The tag-to-element ID equality is then put in front.
		String whereForTableE = whereForJoin.where.replaceAll("[oc]\\.", "e.");
		String whereForElement = INDEXOF_PATTERN.matcher(whereForTableE).replaceAll("1=1");
		return whereForJoin.withNewWhere( String.format("%s=%s AND %s", tagIdColumn, elementIdColumn, whereForElement));
    }
    
    static Map<String, EATaggedValue> initTaggedValuesMap(Integer id, EAObjectType eaObjectType,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap) {
		// A new map is returned even for a null ID, but it is registered only when the ID is
		// non-null, so tagged values are never filled for a null ID.
		Map<String, EATaggedValue> taggedValues = new HashMap<>(4);
		if (id != null) {
			Map<Integer, Map<String, EATaggedValue>> idTaggedValues = idToTaggedValueMap.get(eaObjectType);
			if (idTaggedValues == null)
				idToTaggedValueMap.put(eaObjectType, MapUtils.of(id, taggedValues));
			else
				idTaggedValues.put(id, taggedValues);
		}
		return taggedValues;
	}
}
