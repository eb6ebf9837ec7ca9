/*
 * Reads EA tagged values. As a DBRunner it collects the distinct property names in the given tag
 * tables, minus a fixed list of internal keys. Its static helpers let the record queries register
 * an empty tag map per record id and later fill all registered maps with one select per object
 * type.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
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

    /**
     * Property names removed from run's result, so they never appear among the returned keys.
     */
    private static final Collection<String> TAGGED_VALUE_KEYS_BLACKLIST =
            Arrays.asList("ea_guid", "Implements", "_profile_data", "EABridge-hidePackage", "ImplementsGuid");

    private final String[] tables;


    TaggedValueQuery(String... tables) {
        this.tables = tables;
    }

    @Override
    public Collection<String> run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
        Set<String> keySet = new HashSet<>();
        for (String table : tables) {
            List<String> keys = db.selectList(table, (String) null, "distinct " + db.escapeColumn("Property"));
            keySet.addAll(keys);
        }

        keySet.removeAll(TAGGED_VALUE_KEYS_BLACKLIST);
        return keySet;

    }

    static void fillTaggedValueMaps(final IDatabaseAccess db, final EAObjectType eaType, final Map<Integer, Map<String, EATaggedValue>> idToTaggedValueMap,
            final IDatabaseAccess.Where whereForJoin) throws SQLException {
        if (EAFactoryHelper.nullOrEmpty(idToTaggedValueMap)) {
            return;
        }

        String tagTable = TaggedValueHelper.getTaggedValueTableEAObjectType(eaType);
        // Only t_objectproperties uses Object_ID, Value and Notes; every other tag table uses
        // ElementID, VALUE and NOTES.
        String tIDColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Object_ID" : "ElementID");
        String valueColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Value" : "VALUE");
        String propertyColumn = "t." + "Property";
        String notesColumn = "t." + ("t_objectproperties".equals(tagTable) ? "Notes" : "NOTES");

        // Without a join filter the whole tag table is read; with one, the type's entity table is
        // added as alias e so the filter can restrict the tag rows.
        String tables = whereForJoin == null ? tagTable + " t" : String.format("%s t, %s e", tagTable, eaType.table);
        IDatabaseAccess.Where where = buildWhereForTag(tIDColumn, "e." + eaType.idColumn, whereForJoin);
        List<Map<String, Object>> rows = db.select(tables, where, tIDColumn, propertyColumn, valueColumn, notesColumn);
        // Identical rows returned more than once, as a join can produce, are applied only once.
        Set<Map<String, Object>> dups = new HashSet<>();
        for (Map<String, Object> row : rows) {
            if (!dups.add(row)) {
                continue;
            }

            Integer id = (Integer)row.get(tIDColumn);
            Map<String, EATaggedValue> taggedValues = idToTaggedValueMap.get(id);
            if (taggedValues == null) {
                continue;
            }

            String key = (String)row.get(propertyColumn);
            if (key == null) {
                continue;
            }

            String value = (String)row.get(valueColumn);
            String note = (String)row.get(notesColumn);

            // A repeated property for the same id is built from the earlier tagged value plus the
            // new value and note, instead of simply replacing it.
            EATaggedValue taggedValue = taggedValues.get(key);
            EATaggedValue newTaggedValue = taggedValue == null ? new EATaggedValue(key, value, note) :
                    new EATaggedValue(taggedValue, value, note);
            taggedValues.put(key, newTaggedValue);
        }
    }

    /**
     * Turns the element filter into a join condition: o. and c. prefixes become e., and any INSTR
     * or CHARINDEX test on a column of alias x, which is not part of this join, becomes 1=1.
     * Example, for an id column named Object_ID: o.Object_Type IN ('Class') AND
     * INSTR(x.Description, 'abc') > 0 gives t.Object_ID=e.Object_ID AND e.Object_Type IN ('Class')
     * AND 1=1.
     */
    private static IDatabaseAccess.Where buildWhereForTag(final String tagIdColumn, final String elementIdColumn, final IDatabaseAccess.Where whereForJoin) {
        if (EAFactoryHelper.nullOrEmpty(whereForJoin)) {
            return null;
        }

        final String whereForTableE = whereForJoin.where.replaceAll("[oc]\\.", "e.");
        String whereForElement = INDEXOF_PATTERN.matcher(whereForTableE).replaceAll("1=1");
        return whereForJoin.withNewWhere(String.format("%s=%s AND %s", tagIdColumn, elementIdColumn, whereForElement));
    }

    /**
     * Returns a new empty map for the record and, for a non-null id, stores it under type and id
     * so fillTaggedValueMaps can find it; registering the same id again replaces the earlier map
     * in the lookup.
     */
    static Map<String, EATaggedValue> initTaggedValuesMap(final Integer id, final EAObjectType eaObjectType,
            final Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap) {
        Map<String, EATaggedValue> taggedValues = new HashMap<>(4);
        if (id != null) {
            // Add EA Object to Tagged Value lookup table, if ID not null. If
            // ID is null, values will never be filled, so no reason to
            // initialize anything.
            Map<Integer, Map<String, EATaggedValue>> idTaggedValues = idToTaggedValueMap.get(eaObjectType);
            if (idTaggedValues == null) {
                idToTaggedValueMap.put(eaObjectType, MapUtils.of(id, taggedValues));
            } else {
                idTaggedValues.put(id, taggedValues);
            }
        }

        return taggedValues;
    }
}
