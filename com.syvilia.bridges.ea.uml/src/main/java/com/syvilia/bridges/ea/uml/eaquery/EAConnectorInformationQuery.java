/*
 * Loads connectors from t_connector, either those with the given GUIDs or all connectors attached
 * to one element, attribute or operation, and returns them keyed by connector GUID. run builds the
 * filter through getWhereCondition, selects connector rows with their stereotypes, resolves start
 * and end object IDs to type and GUID from t_object in one batch, and fetches trigger GUIDs for
 * StateFlow connectors. Where StyleEx names an attribute or operation end, that feature replaces
 * the element as the end. Tagged values are loaded last in one pass that reuses the same filter.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Loads EA connector information for given connector GUIDs or for the connectors of a given element.
 */
final class EAConnectorInformationQuery implements DBRunner<Map<String, EAConnectorInformation>> {

	/**
	 * Exactly one of these two fields is non-null, chosen by the constructor.
	 */
	private final Collection<String> guids;
	private final String elementGuid;

	/**
	 * @param guids the GUIDs of the connectors to load
	 */
	EAConnectorInformationQuery(Collection<String> guids) {
		this.guids = guids;
		this.elementGuid = null;
	}

	/**
	 * @param elementGuid GUID of an EA element having associations/relationships with other elements
	 */
	EAConnectorInformationQuery(String elementGuid) {
		this.guids = null;
		this.elementGuid = elementGuid;
	}

	@Override
	public Map<String, EAConnectorInformation> run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
		// An empty GUID list returns at once instead of running a query with an empty IN list.
		if (guids != null && guids.isEmpty()) {
			return Collections.emptyMap();
		}

		// The same filter, with the alias c, is reused below for the trigger lookup and for tagged
		// values, so it must name the connector table as c.
		Where where = getWhereCondition(db, provider, "c");

		final List<Map<String, Object>> rows = db.select(
				"t_connector c " + QueryHelper.getStereotypeLeftJoin("c"),
				where,
				new String[]{"c.Connector_Type", "c.Start_Object_ID",
						"c.End_Object_ID", "c.SourceIsNavigable",
						"c.DestIsNavigable", "x.Description",
						"c.Connector_ID", "c.StyleEx", "c.ea_guid",
						"c.Notes", "c.Name"});
		if (rows.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, EAConnectorInformation> result = new HashMap<String, EAConnectorInformation>();
		// Deduplicates objects shared by several connectors; connectors 1->2 and 2->3 give {1, 2,
		// 3}.
		Set<Integer> objectIds = new TreeSet<Integer>();
		Map<String, List<String>> transitionTriggerGuids = new HashMap<String, List<String>>();

		for (Map<String, Object> row : rows) {
			objectIds.add((Integer) row.get("c.Start_Object_ID"));
			objectIds.add((Integer) row.get("c.End_Object_ID"));
			if ("StateFlow".equals(row.get("c.Connector_Type"))) {
				// Keys with null values mark the transitions whose triggers the xref lookup below
				// is to fill; connectors of other types get no key, so their triggerGuids stay
				// null.
				transitionTriggerGuids.put((String) row.get("c.ea_guid"), null);
			}
		}

		Map<Integer, Entry<String, String>> objIdToTypeGuid = new HashMap<Integer, Entry<String,String>>();

		if (!objectIds.isEmpty()) {
			// The IDs are integers, so they are joined with plain commas and need no quoting.
			Where where2 = new Where("Object_ID IN (%s)", objectIds,",");
			final List<Map<String, Object>> objects = db.select(
					"t_object",
					where2, 
					new String[]{"Object_ID",
							"Object_Type",
							"ea_guid"});
			for (Map<String, Object> row : objects) {
				String guid = (String) row.get("ea_guid");
				String type = (String) row.get("Object_Type");
				Entry<String, String> typeGuid = new SimpleImmutableEntry<String, String>(type, guid); 
				objIdToTypeGuid.put((Integer) row.get("Object_ID"), typeGuid);
			}
			if (!transitionTriggerGuids.isEmpty()) {
				String additionalTable = "t_connector c";
				// Builds the xref filter: the xref Client column must equal the connector GUID of
				// a StateFlow connector, and the original filter is appended with its own
				// conditions and delimiter so its %s placeholder still expands.
				Function<String, Where> additionalWhere = ((xrefTable) -> 
					new Where(String.format("%s.%s=%s AND %s='StateFlow'%s", xrefTable,
							"Client", "c.ea_guid", "c.Connector_Type", where==null ? "" : " AND "+where.where),
							where==null ? null : where.conditions, where==null ? null : where.delimiter));
				XrefQuery.fillConnectorMap(db, transitionTriggerGuids, additionalTable, additionalWhere);
			}
		}

		// Filled per connector ID by initTaggedValuesMap in the loop, then populated by the single
		// query after it.
		Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap = 
				new HashMap<EAObjectType, Map<Integer, Map<String, EATaggedValue>>>();

		for (Map<String, Object> row : rows) {
			String connectorType = (String) row.get("c.Connector_Type");
			List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get("x.Description"));
			// An end whose object ID is not found in t_object gets a null GUID and type.
			Entry<String, String> sourceTypeGuid = objIdToTypeGuid.get(row.get("c.Start_Object_ID"));
			Entry<String, String> targetTypeGuid = objIdToTypeGuid.get(row.get("c.End_Object_ID"));
			String sourceGuid = sourceTypeGuid==null ? null : sourceTypeGuid.getValue();
			String sourceType = sourceTypeGuid==null ? null : sourceTypeGuid.getKey();
			String targetGuid = targetTypeGuid==null ? null : targetTypeGuid.getValue();
			String targetType = targetTypeGuid==null ? null : targetTypeGuid.getKey();
			String styleEx = (String) row.get("c.StyleEx");
			// Index 0 holds the source feature GUID and index 1 the target one, each null when
			// StyleEx names no such feature.
			String[] featureGuids = StringExtractor.extractLinkFeatureGuids(styleEx);
			String sourceFeatureGuid = featureGuids[0];
			String targetFeatureGuid = featureGuids[1];
			if (sourceFeatureGuid != null || targetFeatureGuid != null) {
				Set<String> allFeatureGuids = new HashSet<String>(2);
				if (sourceFeatureGuid != null) {
					allFeatureGuids.add(sourceFeatureGuid);
				}
				if (targetFeatureGuid != null) {
					allFeatureGuids.add(targetFeatureGuid);
				}
				// A feature GUID replaces the element end only if its type is found; otherwise the
				// element stays the end.
				Map<String, String> guidsToType = QueryHelper.getGuidTypes(db, null, allFeatureGuids);
				String srcFeatType = guidsToType.get(featureGuids[0]);
				String trgFeatType = guidsToType.get(featureGuids[1]);
				if (srcFeatType != null) {
					sourceType = srcFeatType;
					sourceGuid = featureGuids[0];
				}
				if (trgFeatType != null) {
					targetType = trgFeatType;
					targetGuid = featureGuids[1];
				}
			}
			boolean sourceNavigable = EAFactoryHelper.convertBooleanFlag(row.get("c.SourceIsNavigable"));
			boolean targetNavigable = EAFactoryHelper.convertBooleanFlag(row.get("c.DestIsNavigable"));
			Integer connId = (Integer) row.get("c.Connector_ID");
			String notes = (String) row.get("c.Notes");
			String name = (String) row.get("c.Name");
			String guid = (String) row.get("c.ea_guid");
			// The alias is read back out of StyleEx, where the creator appends it.
			String alias = QueryHelper.extractAlias(styleEx);
			List<String> triggerGuids = transitionTriggerGuids.get(guid);

			// A later row with the same connector GUID replaces the earlier entry.
			result.put(guid, new EAConnectorInformation(connectorType, guid, name, stereotypes,
					TaggedValueQuery.initTaggedValuesMap(connId, EAObjectType.CONNECTOR, idToTaggedValueMap),
					notes, alias, sourceGuid, targetGuid, sourceType, targetType, 
					sourceNavigable, targetNavigable, triggerGuids));
		}
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(EAObjectType.CONNECTOR);
		// Fills the maps already handed to each EAConnectorInformation, so the results see the
		// tagged values without being rebuilt.
		TaggedValueQuery.fillTaggedValueMaps(db, EAObjectType.CONNECTOR, taggedValueMaps, where);
		return result;
	}

	/**
	 * For an element with a valid ID, matches connectors starting or ending at it whose StyleEx
	 * has no FSP= or FEP= marker for that end; "FSP=" also matches inside the "LFSP=" prefix the
	 * creator writes. Otherwise, if the GUID is an attribute or operation, matches connectors at
	 * its parent element whose StyleEx names that feature at the same end. Anything else yields
	 * 0=1, which matches no row. A marker counts as absent when the index from sqlIndexOf is not
	 * positive.
	 */
	private Where getWhereCondition(IDatabaseAccess db, QueryDataProvider provider, String tableVar)
			throws SQLException {
		Where where;
		if (guids != null) {
			// Each GUID has its quotes doubled before it is placed inside the quoted IN list.
			List<String> quotedGuids = new ArrayList<String>(guids.size());
			for (String guid : guids) {
				quotedGuids.add(escapeQuotes(guid));
			}
			where = new Where(tableVar + ".ea_guid IN ('%s')", quotedGuids, "','");
		} else {
			// element GUID != null, this query is used to get all connectors of this element
			PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
			Integer elementId = hierarchy.elementGuidToIdMap.get(elementGuid);
			if (IDs.isValidId(elementId)) {
				where = new Where(String.format("(%s.Start_Object_ID=%d AND (%1$s.StyleEx IS NULL OR %s<=0)) " +
						"OR (%1$s.End_Object_ID=%2$d AND (%1$s.StyleEx IS NULL OR %s<=0))",
						tableVar,
						elementId,
						db.sqlIndexOf(tableVar + ".StyleEx", "'FSP='"),
						db.sqlIndexOf(tableVar + ".StyleEx", "'FEP='")));
			} else {
				Entry<String, Integer> typeAndParentId =
						QueryHelper.getGuidTypesAndParentIDs(db, hierarchy,
								Collections.singleton(elementGuid)).get(elementGuid);
				String type = typeAndParentId == null ? null : typeAndParentId.getKey();
				Integer parentId = typeAndParentId == null ? null : typeAndParentId.getValue();
				// A GUID whose type or parent is not found falls to the 0=1 branch.
				if ("Attribute".equals(type) || "Operation".equals(type)) {
					where = new Where(String.format("(%s.Start_Object_ID=%d AND %s>0) " +
							"OR (%1$s.End_Object_ID=%2$d AND %s>0)",
							tableVar,
							parentId,
							db.sqlIndexOf(tableVar + ".StyleEx", "'FSP=" + escapeQuotes(elementGuid) + "'"),
							db.sqlIndexOf(tableVar + ".StyleEx", "'FEP=" + escapeQuotes(elementGuid) + "'")));
				} else {
					where = new Where("0=1");
				}
			}
		}
		return where;
	}

	/**
	 * Doubles single quotes for SQL string literals, so a'b becomes a''b; null stays null.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
