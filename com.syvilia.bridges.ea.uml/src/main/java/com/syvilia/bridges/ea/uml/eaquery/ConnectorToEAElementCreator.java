/*
 * Finds or creates a connector of a given type from a source element, attribute or operation to a
 * target element that is matched by type and name. Returns the connector's GUID. run resolves the
 * source's type. getSourceIdOrConnectorGuid then either finds an existing connector and returns
 * its GUID, or returns the source's Object_ID. In the second case run locates the package from
 * packageFqn, reuses or inserts the target in t_object, and inserts a t_connector row. Requested
 * tagged values are reconciled with those the target already has. A new element is also added to
 * the shared PackageHierarchy.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a new {@code Connector} from the element with the given {@code sourceElementGuid} but only if there is no
 * matching connector to the element with given {@code elementType}, {@code elementName}, {@code packageFqn} and
 * {@code taggedValues} in the EA model already.
 */
@Deprecated
final class ConnectorToEAElementCreator implements DBRunner<String> {
    /**
     * All six values are set once in the constructor and only read by run and its helpers.
     */
    private final String connectorType;
    private final List<String> packageFqn;
    private final Map<String, String> taggedValues;
    private final String elementName;
    private final String sourceElementGuid;
    private final String elementType;

    ConnectorToEAElementCreator(String connectorType, List<String> packageFqn,
        Map<String, String> taggedValues, String elementName, String sourceElementGuid, String elementType) {
        this.connectorType = connectorType;
        this.packageFqn = packageFqn;
        this.taggedValues = taggedValues;
        this.elementName = elementName;
        this.sourceElementGuid = sourceElementGuid;
        this.elementType = elementType;
    }

    @Override
    public String run(IDatabaseAccess db, QueryDataProvider packageHierarchyProvider)
        throws SQLException {
        PackageHierarchy hierarchy = packageHierarchyProvider.getPackageHierarchy(db);
        // The returned map is keyed by GUID, so a GUID with no entry means no source exists and
        // the call fails before anything is written.
        Map<String, String> types = QueryHelper.getGuidTypes(db, hierarchy, Collections.singleton(sourceElementGuid));
        String sourceElementType = types.get(sourceElementGuid);
        if (types.isEmpty() || sourceElementType == null) {
            throw new IllegalArgumentException("No element found with GUID = " + sourceElementGuid);
        }
        
        // Attributes and operations have no t_connector row of their own. Their connectors start
        // at the owning object, and StyleEx carries an "LFSP=<guid>" marker for them.
        boolean isAttributeSource = "Attribute".equals(sourceElementType);
        boolean isOperationSource = "Operation".equals(sourceElementType);
        
        // The result has two kinds: a String is the GUID of an existing matching connector, and an
        // Integer is the source Object_ID to continue with.
        Object sourceIdOrConnectorGuid = getSourceIdOrConnectorGuid(db, isAttributeSource, isOperationSource);
        
        if (sourceIdOrConnectorGuid instanceof String) {
            // We're actually done, the connector already exists!
            return (String) sourceIdOrConnectorGuid;
        }
        
        Integer sourceId = (Integer) sourceIdOrConnectorGuid;
        
        // Only package names that occur in packageFqn are collected, and equal names share a set.
        // For example, fqn [Model, Domain] with packages 1=Model, 5=Domain and 9=Domain gives
        // {Model={1}, Domain={5,9}}, which findPackage then resolves to one ID or null.
        Map<String, Set<Integer>> nameToIdMap = new HashMap<>(packageFqn.size());
        for (Map.Entry<Integer, String> entry : hierarchy.packageIdToNameMap.entrySet()) {
            if (packageFqn.contains(entry.getValue())) {
                MapUtils.addToSetMap(nameToIdMap, entry.getValue(), entry.getKey());
            }
        }
        Integer packageId = hierarchy.findPackage(nameToIdMap, packageFqn);
        if (packageId == null) {
            throw new IllegalStateException
                (String.format(
                    "Related element '%s' not found in model, but attempt to create a new element failed because package not found with fully qualified name: %s",
                    elementName, packageFqn));
        }

        Integer targetId = getOrCreateTargetElement(db, hierarchy, packageId);
        
        // The GUID is made here so that the same value is stored in the row and returned to the
        // caller.
        String connectorGuid = QueryHelper.newGuid();
        createNewConnector(db, sourceId, targetId, connectorGuid, isAttributeSource, isOperationSource);
        
        return connectorGuid;
    }

    private Integer getOrCreateTargetElement(IDatabaseAccess db, PackageHierarchy hierarchy,
        Integer packageId) throws SQLException {
        // The package ID is not part of this filter, so an element of the same type and name in
        // any package is reused.
        String whereObj =
            String.format("%s='%s' AND %s='%s'", "Object_Type", escape(this.elementType),
                "Name", escape(this.elementName));
        Integer targetId = (Integer) db.selectSingle("t_object", whereObj, "Object_ID");
        if (targetId != null) {
            // An existing target keeps its tags. Only absent ones are added, and a conflicting
            // value throws before any insert.
            if (taggedValues != null && !taggedValues.isEmpty()) {
                Map<String, String> missingTaggedValues = getMissingTaggedValues(db, targetId, taggedValues, elementName);
                QueryHelper.insertTaggedValues(db, EAObjectType.ELEMENT, targetId, toTaggedValues(missingTaggedValues));
            }
            return targetId;
        }
        
        return createNewElement(db, hierarchy, packageId);
    }

    private Object getSourceIdOrConnectorGuid(IDatabaseAccess db, boolean isAttributeSource, boolean isOperationSource)
        throws SQLException {
        // The LEFT JOINs keep a row for the source even when it has no connector of this type. The
        // t columns are non-null only when a connector ends at an element with the requested type
        // and name.
        String table =
            String.format(
                "(t_object s LEFT JOIN t_connector c ON (s.Object_ID=c.Start_Object_ID AND c.Connector_Type='%s')) LEFT JOIN t_object t ON (t.Object_ID=c.End_Object_ID AND t.Object_Type='%s' AND t.Name='%s')",
                escape(this.connectorType), escape(this.elementType), escape(this.elementName));
        
        // An attribute or operation source is found through the StyleEx marker via sqlIndexOf with
        // a result above zero. An element source is found by its own ea_guid.
        String where = (isAttributeSource || isOperationSource) 
            ? db.sqlIndexOf("c.StyleEx", "'" + "LFSP=" + escape(this.sourceElementGuid) + "'") + ">0"
            : "s." + "ea_guid"
                + "='" + escape(this.sourceElementGuid) + "'";
        
        List<Map<String, Object>> rows = db.select(table, where,
                new String[] {"s.Object_ID", "c.ea_guid", "t.Object_ID", "c.StyleEx"});
        
        // The first row with a matching target ends the search, so later rows are not examined.
        for (Map<String, Object> row : rows) {
            Integer targetId = (Integer) row.get("t.Object_ID");
            if (targetId != null) {
                if (taggedValues != null && !taggedValues.isEmpty()) {
                    Map<String, String> missingTaggedValues = getMissingTaggedValues(db, targetId, taggedValues, elementName);
                    QueryHelper.insertTaggedValues(db, EAObjectType.ELEMENT, targetId, toTaggedValues(missingTaggedValues));
                }
                // We're actually done, the connector already exists!
                return row.get("c.ea_guid");
            }
        }
        // Rows but no target means the source exists and has no matching connector, so its
        // Object_ID becomes the connector's start.
        if (!rows.isEmpty()) {
            return rows.get(0).get("s.Object_ID");
        }
        
        // Without rows, an attribute or operation has no marked connector yet, so its owner's
        // Object_ID is read from its own table by GUID. An element source with no rows does not
        // exist.
        if (isAttributeSource || isOperationSource) {
            String sourceTable = isAttributeSource ? "t_attribute" : "t_operation";
            String column = isAttributeSource ? "Object_ID" : "Object_ID";
            String sourceWhere = "ea_guid" + "='" + escape(sourceElementGuid) + "'";
            return db.selectSingle(sourceTable, sourceWhere, column);
        } else {
            throw new IllegalArgumentException("No element found with GUID = " + sourceElementGuid);
        }
    }

    private void createNewConnector(IDatabaseAccess db, Integer sourceId, Integer targetId, String connectorGuid,
        boolean isAttributeSource, boolean isOperationSource) throws SQLException {
        Map<String, Object> map = new HashMap<>();
        map.put("ea_guid", connectorGuid);
        map.put("Start_Object_ID", sourceId);
        map.put("End_Object_ID", targetId);
        map.put("Connector_Type", this.connectorType);
        // Only the destination end is marked navigable, matching the Source -> Destination
        // direction.
        map.put("Direction", "Source -> Destination");
        map.put("SourceStyle", "Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Non-Navigable;");
        map.put("DestStyle", "Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Navigable;");
        if (isAttributeSource || isOperationSource) {
            // The stored "LFSP=<guid>R;" contains the "LFSP=<guid>" text searched for in
            // getSourceIdOrConnectorGuid, so a later run finds this connector instead of adding a
            // second one.
            map.put("StyleEx", "LFSP=" + this.sourceElementGuid + "R;");
        }
        // The key column argument is null here, whereas createNewElement passes "Object_ID" and
        // uses the returned value as the new ID.
        db.insert("t_connector", null, map);
    }

    private Integer createNewElement(IDatabaseAccess db, PackageHierarchy hierarchy,
        Integer packageId) throws SQLException {
        Map<String, Object> map = new HashMap<>();
        String guid = QueryHelper.newGuid();
        map.put("ea_guid", guid);
        map.put("Name", elementName);
        map.put("Object_Type", elementType);
        map.put("Package_ID", packageId);
        // This ParentID of 0 is the same value passed as the second argument to
        // addElementWithoutStereotype below.
        map.put("ParentID", 0);
        
        Integer targetId = db.insert("t_object", "Object_ID", map);
        
        // A new element receives every requested tagged value; a null map is passed on as null.
        QueryHelper.insertTaggedValues(db, EAObjectType.ELEMENT, targetId, toTaggedValues(this.taggedValues));
        // Registering the element keeps the in-memory hierarchy consistent with the table for
        // later lookups through the same provider.
        hierarchy.addElementWithoutStereotype(targetId, 0, packageId, guid, elementType, elementName);
        return targetId;
    }

    /** Each entry becomes a tagged value with that one value; null stays null. */
    private static Map<String, EATaggedValue> toTaggedValues(Map<String, String> taggedValues) {
        if (taggedValues == null) return null;
        Map<String, EATaggedValue> result = new HashMap<>();
        taggedValues.forEach((key, value) -> result.put(key, new EATaggedValue(key, value)));
        return result;
    }

    private Map<String, String> getMissingTaggedValues(IDatabaseAccess db, Integer targetId,
        Map<String, String> taggedValues, String elementName) throws SQLException {
        
        // The copy leaves the caller's map untouched. Each stored property is removed from it, so
        // what remains is what the element lacks. For example, requested {a=1, b=2} against stored
        // a=1 and c=9 yields {b=2}; stored a=3 would throw instead.
        Map<String, String> missingTaggedValues = new HashMap<>(taggedValues);
        List<Map<String, Object>> rows = db.select("t_objectproperties", 
            "Object_ID" + "=" + targetId, new String[] {"Property", "Value"});
        for (Map<String, Object> tag : rows) {
            String key = (String) tag.get("Property");
            String value = (String) tag.get("Value");
            // A stored property that was not requested, or one already removed by an earlier row,
            // yields null and is not compared.
            String expectedValue = missingTaggedValues.remove(key);
            if (expectedValue != null && !expectedValue.equals(value)) {
                throw new IllegalStateException
                    (String.format(
                        "Connected element '%s' found but it already has a tagged value %s='%s' whose value is different from '%s'",
                        elementName, key, value, expectedValue));
            }
        }
        return missingTaggedValues;
    }

    /** Doubles single quotes so the value can be placed inside an SQL string literal. */
    private static String escape(String value) {
        // Null is returned unchanged, and String.format in the callers then writes it as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }
}
