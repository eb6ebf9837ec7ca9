/*
 * Finds, for a set of source guids, the connectors of one type that lead to targets of one type,
 * and returns source guid → (connector info → target info). Sources are split into plain elements
 * and features (attributes or operations). Feature ends are recognised from link-feature guids
 * stored in the connector's `StyleEx`, not from the connector's object IDs. `runDBQuery` fetches
 * joined connector rows, `run` maps each row to target, source and connector guids, and for
 * feature targets it confirms the guids in `t_attribute` or `t_operation`. Finally,
 * `EAElementInformationQuery` and `EAConnectorInformationQuery` load the full information for
 * every guid collected.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Query for unidirectionally connected elements.
 */
final class ConnectedEAElementsQuery
		implements DBRunner<Map<String, Map<EAConnectorInformation, EAElementInformation>>> {

	private final Collection<String> sourceGuids;
	private final String connectorType;
	/**
	 * An "Attribute" or "Operation" value switches the query to feature targets; any other value
	 * is matched against `t_object.Object_Type`.
	 */
	private final String targetElementType;

	ConnectedEAElementsQuery(Collection<String> sourceGuids, String connectorType,
			String targetElementType) {
		this.sourceGuids = sourceGuids;
		this.connectorType = connectorType;
		this.targetElementType = targetElementType;
	}

	@Override
	public Map<String, Map<EAConnectorInformation, EAElementInformation>> run(IDatabaseAccess db,
			QueryDataProvider provider) throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		// Each guid is classified by type; a guid whose type is missing from the map falls into
		// the element list.
		Map<String, String> sourceGuidsToType = QueryHelper.getGuidTypes(db, hierarchy, sourceGuids);

		List<String> sourceElementGuids = new ArrayList<>(sourceGuidsToType.size());
		List<String> sourceFeatureGuids = new ArrayList<>(sourceGuidsToType.size());

		for (String guid : sourceGuids) {
			String type = sourceGuidsToType.get(guid);
			((!"Attribute".equals(type) && !"Operation".equals(type)) ? sourceElementGuids : sourceFeatureGuids)
					.add(guid);
		}

		if (sourceElementGuids.isEmpty() && sourceFeatureGuids.isEmpty())
			return Collections.emptyMap();

		final boolean isTargetAttribute = "Attribute".equals(targetElementType);
		final boolean isTargetOperation = "Operation".equals(targetElementType);

		List<Map<String, Object>> rows = runDBQuery(db, sourceElementGuids, sourceFeatureGuids, isTargetAttribute,
				isTargetOperation);

		// Result maps
		Map<String, Map<String, String>> targetToSourceAndConnectorMap = new HashMap<>(rows.size());
		Set<String> targetGuids = new HashSet<>();
		Set<String> connectorGuids = new HashSet<>();

		// Maps: targetFeatureId -> source -> connectorId
		Map<String, Map<String, String>> targetFeatureToSourceAndConnector = new HashMap<>();

		for (Map<String, Object> row : rows) {
			// Index 0 holds the link's source feature and index 1 its target feature. When a
			// source feature is present it must be one of the requested feature guids; otherwise
			// the row's source element must be a requested element. Rows failing both checks are
			// skipped, such as an element-query row whose link starts at an unrequested feature.
			String[] featureGuids = StringExtractor.extractLinkFeatureGuids((String) row.get("c.StyleEx"));
			String sourceGuid = (featureGuids[0] == null) ? (String) row.get("s.ea_guid")
					: (sourceFeatureGuids.contains(featureGuids[0]) ? featureGuids[0] : null);
			if (sourceGuid == null ||
					(featureGuids[0] == null && !sourceElementGuids.contains(sourceGuid)))
				continue;

			String connectorGuid = (String) row.get("c.ea_guid");
			// For feature targets only the target feature guid is recorded; rows without one are
			// dropped, and the row's `t.ea_guid` is not used.
			if (isTargetAttribute || isTargetOperation) {
				String targetGuid = featureGuids[1];
				if (targetGuid != null)
					MapUtils.addToMapMap(targetFeatureToSourceAndConnector, targetGuid, sourceGuid, connectorGuid);
				continue;
			}

			String targetGuid = (String) row.get("t.ea_guid");
			targetGuids.add(targetGuid);
			connectorGuids.add(connectorGuid);
			MapUtils.addToMapMap(targetToSourceAndConnectorMap, targetGuid, sourceGuid, connectorGuid);
		}

		if (isTargetAttribute || isTargetOperation) {
			if (targetFeatureToSourceAndConnector.isEmpty())
				return Collections.emptyMap();

			// One extra query for attribute/operation targets
			String targetTable = isTargetAttribute ? "t_attribute" : "t_operation";
			// Only feature guids found in the target table survive, which filters out attributes
			// when operations were asked for and the reverse.
			IDatabaseAccess.Where targetWhere = new IDatabaseAccess.Where(
					"ea_guid IN ('%s')", targetFeatureToSourceAndConnector.keySet(), "','");
			List<String> targetTypeGuids = db.selectList(targetTable, targetWhere, "ea_guid");
			for (String targetGuid : targetTypeGuids) {
				targetGuids.add(targetGuid);
				Map<String, String> sourceToConnectorGuids = targetFeatureToSourceAndConnector.get(targetGuid);
				for (String sourceGuid : sourceToConnectorGuids.keySet()) {
					String connectorGuid = sourceToConnectorGuids.get(sourceGuid);
					connectorGuids.add(connectorGuid);
					MapUtils.addToMapMap(targetToSourceAndConnectorMap, targetGuid, sourceGuid, connectorGuid);
				}
			}
		}

		Map<String, Map<EAConnectorInformation, EAElementInformation>> result = new HashMap<>();

		EAElementInformationQuery elementQuery = new EAElementInformationQuery(targetGuids, targetElementType);
		EAConnectorInformationQuery connectorQuery = new EAConnectorInformationQuery(connectorGuids);

		Map<String, EAElementInformation> elementInfos = elementQuery.run(db, provider);
		Map<String, EAConnectorInformation> connectorInfos = connectorQuery.run(db, provider);

		// Only targets the element query actually loaded appear in the result; each of them yields
		// one entry per recorded source and connector pair.
		for (String targetGuid : elementInfos.keySet()) {
			Map<String, String> sourceAndConnectors = targetToSourceAndConnectorMap.get(targetGuid);
			for (String sourceGuid : sourceAndConnectors.keySet()) {
				String connectorGuid = sourceAndConnectors.get(sourceGuid);
				EAElementInformation elementInfo = elementInfos.get(targetGuid);
				EAConnectorInformation connectorInfo = connectorInfos.get(connectorGuid);
				MapUtils.addToMapMap(result, sourceGuid, connectorInfo, elementInfo);
			}
		}

		return result;
	}

	protected List<Map<String, Object>> runDBQuery(IDatabaseAccess db, List<String> sourceElementGuids,
			List<String> sourceFeatureGuids, final boolean isTargetAttribute, final boolean isTargetOperation)
			throws SQLException {
		final String table = "t_connector c,t_object s,t_object t";
		// Build and run query
		String targetTypeCondition = ((isTargetAttribute || isTargetOperation)
				? (new StringBuilder().append(db.sqlIndexOf("c.StyleEx", "'LFEP={'")).append(">0").toString())
				: (new StringBuilder().append("t.Object_Type='").append(targetElementType)
						.append("'").toString()));
		// The doubled `%%s` keeps a placeholder for the source condition that each branch below
		// fills in.
		String whereTemplate = String.format(
				"t.Object_ID=c.End_Object_ID AND s.Object_ID=c.Start_Object_ID AND c.Connector_Type='%s' AND %s AND (%%s)",
				connectorType, targetTypeCondition);
		String[] columns = { "s.ea_guid", "t.ea_guid", "c.StyleEx", "c.ea_guid" };

		List<Map<String, Object>> elementRows = null;
		List<Map<String, Object>> featureRows = null;

		if (!sourceElementGuids.isEmpty()) {
			// The placeholder becomes "s.ea_guid IN ('%s')", whose new `%s` is filled by the
			// `Where` with the element guids joined by "','".
			String whereWithPlaceholder = whereTemplate.replace("%s", "s.ea_guid IN ('%s')");
			IDatabaseAccess.Where where = new IDatabaseAccess.Where(whereWithPlaceholder,
					sourceElementGuids, "','");
			elementRows = db.select(table, where, columns);
		}
		if (!sourceFeatureGuids.isEmpty()) {
			// Feature sources cannot be matched by object ID, so each guid becomes its own test
			// for "LFSP=<guid>" in `StyleEx`, and the tests are joined with OR.
			List<String> conditions = sourceFeatureGuids.stream()
					.map((guid) -> (new StringBuilder().append(db.sqlIndexOf("c.StyleEx", new StringBuilder().append("'LFSP=").append(guid).append("'").toString())).append(">0").toString())).collect(Collectors.toList());
			IDatabaseAccess.Where where = new IDatabaseAccess.Where(whereTemplate,
					conditions, " OR ");
			featureRows = db.select(table, where, columns);
		}

		// Either list may be null when its branch was skipped; the two row lists are merged, and
		// an empty list is returned when both are empty.
		if (EAFactoryHelper.nullOrEmpty(elementRows))
			if (EAFactoryHelper.nullOrEmpty(featureRows))
				return Collections.emptyList();
			else
				return featureRows;
		if (!EAFactoryHelper.nullOrEmpty(featureRows))
			elementRows.addAll(featureRows);
		return elementRows;
	}
}
