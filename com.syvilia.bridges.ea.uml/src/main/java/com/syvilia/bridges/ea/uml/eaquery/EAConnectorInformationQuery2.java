/*
 * Loads connector information for the requested connector types with one joined select over each
 * connector and its start and end objects, then turns each row into an EAConnectorInformation.
 * Rows whose StyleEx links an end to a feature are held back until the types of all linked feature
 * GUIDs have been fetched in one batch, so those ends can point at the feature instead of the
 * owning object. StateFlow connectors also get their trigger GUIDs from an xref lookup before any
 * row is converted. Tagged values are filled last, into the maps that were registered while the
 * rows were converted.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class EAConnectorInformationQuery2 implements DBRunner<List<EAConnectorInformation>> {

	private final List<String> eaConnectorMetaTypes;

	/**
	 * The list may be the QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER instance, which run
	 * replaces with every connector type the provider knows.
	 */
	EAConnectorInformationQuery2(final List<String> eaConnectorMetaTypes) {
		this.eaConnectorMetaTypes = eaConnectorMetaTypes;
	}

	@Override
	public List<EAConnectorInformation> run(IDatabaseAccess db, final QueryDataProvider provider)
			throws SQLException {
		// The placeholder is matched by identity, so only that exact list instance selects all
		// types; an equal list built elsewhere is used as given.
		List<String> eaMetaTypesToProcess = (eaConnectorMetaTypes == QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER)?
				provider.getAllAvailableEAConnectorMetaTypes(db) : eaConnectorMetaTypes;
				
		if (eaMetaTypesToProcess == null || eaMetaTypesToProcess.isEmpty()) return Collections.<EAConnectorInformation> emptyList();

		// Plain %s takes arguments in order while %2$s and %3$s reuse earlier ones, giving
		// "((t_connector c INNER JOIN t_object s ON (s.Object_ID=c.Start_Object_ID)) INNER JOIN
		// t_object e ON (e.Object_ID=c.End_Object_ID))" followed by the stereotype join.
		final String table = String.format("((%s c INNER JOIN %s s ON (s.%s=c.%s)) INNER JOIN %2$s e ON (e.%3$s=c.%s)) %s",
				"t_connector",
				"t_object",
				"Object_ID",
				"Start_Object_ID",
				"End_Object_ID",
				QueryHelper.getStereotypeLeftJoin("c"));
		List<String> quotedMetaTypes = new ArrayList<>(eaMetaTypesToProcess.size());
		for (String metaType : eaMetaTypesToProcess) {
			quotedMetaTypes.add(toSqlStringLiteral(metaType));
		}
		// This condition is reused below to restrict both the trigger xref query and the tagged
		// value query to the same connector types.
		IDatabaseAccess.Where where = new IDatabaseAccess.Where(
				"c.Connector_Type IN ("+JoinStr.join(",", quotedMetaTypes)+")");
		List<Map<String,Object>> connRows = db.select(table, where, new String[] {
				"c.Connector_Type",
				"c.ea_guid",
				"c.Start_Object_ID",
				"c.End_Object_ID",
				"c.SourceIsNavigable",
				"c.DestIsNavigable",
				"x.Description",
				"c.Connector_ID",
				"c.StyleEx",
				"s.ea_guid",
				"e.ea_guid",
				"s.Object_Type",
				"e.Object_Type",
				"c.Notes",
				"c.Name" });
		Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap = new HashMap<>();
		List<EAConnectorInformation> result = new ArrayList<>(connRows.size());
		Map<String[], Map<String, Object>> featureConnectorRows = new HashMap<>();
		Set<String> allFeatureGuids = new HashSet<>();
		
		// query transition triggers
		final Map<String, List<String>> transitionTriggerGuids = new HashMap<>();
		// Each StateFlow GUID is first entered with a null value, and fillConnectorMap then fills
		// in the trigger GUIDs for those keys.
		if (eaMetaTypesToProcess.contains("StateFlow")) {
			for (Map<String,Object> row : connRows) {
				if ("StateFlow".equals(row.get("c.Connector_Type"))) {
					transitionTriggerGuids.put((String)row.get("c.ea_guid"), null);
				}
			}
			
			if (!transitionTriggerGuids.isEmpty()) {
				String additionalTable = "t_connector c";
				// restricts the xref rows to StateFlow connectors of the queried types
				Function<String, IDatabaseAccess.Where> additionalWhere = xrefTable -> new IDatabaseAccess.Where(
						String.format("%s.%s=%s AND %s='StateFlow'", xrefTable,
								"Client", "c.ea_guid", "c.Connector_Type"),
								where.conditions, where.delimiter);
				XrefQuery.fillConnectorMap(db, transitionTriggerGuids, additionalTable, additionalWhere);
			}
		}
		
		for (Map<String,Object> row : connRows) {
			String styleEx = (String) row.get("c.StyleEx");
			String[] featureGuids = StringExtractor.extractLinkFeatureGuids(styleEx);
			// The link feature GUIDs are read from StyleEx; when neither end names a feature, the
			// start and end objects of the join are the endpoints.
			if (featureGuids[0]==null && featureGuids[1]==null) {
				String sourceGuid = (String) row.get("s.ea_guid");
				String targetGuid = (String) row.get("e.ea_guid");
				String sourceObjectType = (String) row.get("s.Object_Type");
				String targetObjectType = (String) row.get("e.Object_Type");
				List<String> triggerGuids = transitionTriggerGuids.get(row.get("c.ea_guid"));
				EAConnectorInformation connectorInfo = createConnectorInfoFromRow(idToTaggedValueMap, row, sourceGuid,
						targetGuid, sourceObjectType, targetObjectType, triggerGuids);
				result.add(connectorInfo);
			} else {
				// The key is the array itself, which hashes by identity, so every deferred row
				// stays a separate entry even if two rows name the same features.
				featureConnectorRows.put(featureGuids, row);
				if (featureGuids[0] != null) allFeatureGuids.add(featureGuids[0]);
				if (featureGuids[1] != null) allFeatureGuids.add(featureGuids[1]);
			}
		}
		// One lookup resolves the types of all feature GUIDs collected above instead of one query
		// per connector.
		Map<String, String> guidsToType = QueryHelper.getGuidTypes(db, null, allFeatureGuids);
		for (String[] featureGuids : featureConnectorRows.keySet()) {
			Map<String, Object> row = featureConnectorRows.get(featureGuids);
			String srcFeatType = guidsToType.get(featureGuids[0]);
			String trgFeatType = guidsToType.get(featureGuids[1]);
			// Each end is decided separately: with featureGuids {g1, null} and a type found for
			// g1, the source becomes g1 with that type while the target keeps the end object's
			// GUID and type.
			String sourceType = (srcFeatType!= null)
					?srcFeatType
					:(String) row.get("s.Object_Type");
			String targetType = (trgFeatType!= null)
					?trgFeatType
					:(String) row.get("e.Object_Type");
			String sourceGuid = (srcFeatType!= null)
					?featureGuids[0]
					:(String) row.get("s.ea_guid");
			String targetGuid = (trgFeatType!= null)
					?featureGuids[1]
					:(String) row.get("e.ea_guid");
			// Non-StateFlow connectors were never entered in the map, so they get null triggers.
			List<String> triggerGuids = transitionTriggerGuids.get(row.get("c.ea_guid"));
			EAConnectorInformation connectorInfo = createConnectorInfoFromRow(idToTaggedValueMap, row, sourceGuid,
					targetGuid, sourceType, targetType, triggerGuids);
			result.add(connectorInfo);
		}
		
		
		// Fill runs after every row has been converted, so the maps that initTaggedValuesMap
		// placed under CONNECTOR for each connector ID are populated in one query.
		Map<Integer,Map<String,EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(EAObjectType.CONNECTOR);
		// where: restrict connectors!
		TaggedValueQuery.fillTaggedValueMaps(db, EAObjectType.CONNECTOR, taggedValueMaps, where);
		return result;
	}

	/**
	 * Single quotes are doubled so a type name is kept as one SQL string: a'b becomes 'a''b';
	 * String.valueOf turns a null entry into 'null'.
	 */
	private static String toSqlStringLiteral(final String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * The caller passes the endpoint GUIDs and types, so the same conversion serves both plain and
	 * feature-linked connectors; the other values are read by the qualified column names selected
	 * in run.
	 */
	protected EAConnectorInformation createConnectorInfoFromRow(
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap, Map<String, Object> row,
			String sourceGuid, String targetGuid, String sourceObjectType, String targetObjectType,
			final List<String> triggerGuids) {
		String guid = (String) row.get("c.ea_guid");
		String notes = (String) row.get("c.Notes");
		String name = (String) row.get("c.Name");
		String alias = QueryHelper.extractAlias((String) row.get("c.StyleEx"));
		String connectorType = (String) row.get("c.Connector_Type");
		Integer connectorId = (Integer) row.get("c.Connector_ID");
		List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get("x.Description"));
		boolean sourceNavigable = EAFactoryHelper.convertBooleanFlag(row.get("c.SourceIsNavigable"));
		boolean targetNavigable = EAFactoryHelper.convertBooleanFlag(row.get("c.DestIsNavigable"));
		
		EAConnectorInformation connectorInfo = new EAConnectorInformation(
				connectorType,
				guid,
				name,
				stereotypes,
				TaggedValueQuery.initTaggedValuesMap(connectorId, EAObjectType.CONNECTOR, idToTaggedValueMap),
				notes,
				alias,
				sourceGuid,
				targetGuid,
				sourceObjectType,
				targetObjectType,
				sourceNavigable,
				targetNavigable,
				triggerGuids);
		return connectorInfo;
	}

}
