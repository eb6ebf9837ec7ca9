/*
 * Loads the Direction column and the alias from StyleEx of t_connector as one annotation per UML
 * connector, and writes edited or model values back to the same row. load and computeDataHash both
 * go through runQuery, which selects rows by connector id. For computeDataHash, the hashCode of
 * the returned row list serves as the data hash. Edits arrive one key at a time through
 * annotationChanged, while postSave writes both values from the model.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.extensions.EASpecifics;
import com.syvilia.bridges.ea.uml.extensions.IEASpecificExtensions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Direction is a column of t_connector, while the alias is kept as an "alias=...;" entry inside
 * StyleEx.
 */
public final class ConnectorElementContributor extends AbstractAnnotationElementContributor {

	public String getLabel() {
		return "Connectors: Alias, Direction";
	}

	public String getDescription() {
		return buildEASpecificDescription("Connector",
			"Alias",
			"Direction");
	}

	public ElementContribution registerForType() {
		return new ElementContribution(UMLPackage.Literals.CONNECTOR, 0);
	}

	public int computeDataHash(
		Set<Integer> excludedPackageIds, Set<String> guids,
		List<Integer> packageIds, List<Integer> elementIds, List<Integer> attributeIds,
		List<Integer> operationIds, List<Integer> connectorIds, IDatabaseAccess db) {
		// A null id list gives 0, but an empty list gives the empty list's hashCode, which is 1.
		int hash = 0;
		// Only connector ids feed the hash; null ids or a failed query give 0.
		if (connectorIds != null) {
			try {
				hash = runQuery(db, connectorIds).hashCode();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return hash;
	}

	public List<EAElement> load(List<EObject> elements, IContext context) {
		List<Integer> connectorIDs = new ArrayList<Integer>(elements.size());

		for (EObject each : elements) {
			// Connectors are looked up in their own id space, separate from element ids.
			Integer eaId = context.getIdForConnector((Element) each);
			if (eaId != null) {
				connectorIDs.add(eaId);
			}
		}

		if (!connectorIDs.isEmpty()) {
			try {
				List<Map<String, Object>> results = runQuery(context, connectorIDs);

				// A failing row does not stop the loop, so later rows still get their annotations.
				// Only the first exception is kept, rethrown after the loop, and wrapped once by
				// the outer catch.
				Exception failure = null;
				for (Map<String, Object> row : results) {
					try {
						Element element = context.getConnectorForId((Integer) row.get("Connector_ID"));
						String direction = (String) row.get("Direction");
						String style = (String) row.get("StyleEx");
						// If StyleEx is missing or has no alias entry, the alias is "".
						String alias = extractFromPattern(style, PATTERN_ALIAS, 2);

						createEAnnotation(context, element, null, "Direction", direction, "Alias", alias);
					} catch (Exception e) {
						if (failure == null) {
							failure = e;
						}
					}
				}
				if (failure != null) {
					throw failure;
				}
			} catch (Exception e) {
				throw new RuntimeException("Loading connector annotations failed", e);
			}

		}
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess db, List<Integer> connectorIDs) throws SQLException {
		// Returning early means no IN clause is ever built from an empty id list.
		if (connectorIDs.isEmpty()) {
			return Collections.emptyList();
		}
		// The ids are joined with "," into the %s slot, so ids 4 and 9 select rows where
		// Connector_ID IN (4,9).
		return db.select("t_connector",
			new IDatabaseAccess.Where("Connector_ID IN (%s)", connectorIDs, ","),
			new String[] {
				"Connector_ID",
				"Direction",
				"StyleEx"
		});
	}

	@Override
	protected void annotationChanged(EObject element, IContext context, String key, String value) {
		// Keys must match those written in load; any other key is ignored.
		if ("Alias".equals(key)) {
			saveAlias(element, context, value);
		} else if ("Direction".equals(key)) {
			saveDirection(element, context, value);
		}
	}

	public EAElement postSave(EObject element, IContext context) {
		// The alias is written before the direction, so an invalid direction throws only after the
		// alias has already been stored.
		saveAlias(element, context, EASpecifics.getConnectorAlias((Connector) element));
		saveDirection(element, context, EASpecifics.getConnectorDirection((Connector) element));
		return null;
	}

	private void saveAlias(EObject element, IContext context, String alias) {
		Integer id = context.getIdForConnector((Element) element);
		// Going through savePattern keeps the other StyleEx entries intact. An empty alias removes
		// the entry.
		savePattern(context, "t_connector", "Connector_ID=" + id, "StyleEx", "alias", alias);
	}

	private void saveDirection(EObject element, IContext context, String direction) {
		// A null direction is skipped; a value outside the allowed set throws.
		if (IEASpecificExtensions.EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES.contains(direction)) {
			Integer id = context.getIdForConnector((Element) element);
			// Only the Direction cell changes; StyleEx and the alias inside it are left as they
			// are.
			saveCell(context, "t_connector", "Connector_ID=" + id, "Direction", direction);
		} else if (direction != null) {
			throw new InEANotSupportedException("Invalid direction: '" + direction + "'\nSupport directions are: "
				+ JoinStr.join(IEASpecificExtensions.EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES));
		}
	}
}
