package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.internal.factories.create.RelationshipCreator;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Create a new connector in the database and return the EA GUID.
 */
class EAConnectorCreator implements DBRunner<String> {

	/**
	 * Marks an end that is the element itself rather than one of its attributes or operations;
	 * getStyleEx writes nothing for such an end.
	 */
	private static final String NO_GUID = "<NO_GUID>";

	private final EAConnectorInformation info;

	public EAConnectorCreator(EAConnectorInformation connectorInformation) {
		this.info = connectorInformation;
	}

	@Override
	public String run(IDatabaseAccess db, QueryDataProvider packageHierarchyProvider) throws SQLException {
		PackageHierarchy hierarchy = packageHierarchyProvider.getPackageHierarchy(db); 
		List<String> guids = new ArrayList<String>(2);
		guids.add(info.sourceGuid);
		guids.add(info.targetGuid);
		// Both ends are looked up in one query, keyed by GUID; if source and target share a GUID,
		// the one entry serves both.
		Map<String, Entry<String, Integer>> types = QueryHelper.getGuidTypesAndParentIDs(db, hierarchy, guids);
		IDs sourceId = getConnectorEndId(hierarchy, types.get(info.sourceGuid), info.sourceGuid);
		IDs targetId = getConnectorEndId(hierarchy, types.get(info.targetGuid), info.targetGuid);
		return createNewConnector(db, sourceId, targetId);
	}

	/**
	 * Check if the element end is a connectable of an element.
	 * @param hierarchy the package hierarchy
	 * @param elementTypeAndParentId EA element type and parent ID
	 * @param guid GUID of the connector end
	 * @return for a connectable (attribute or operation), its GUID and the ID of its parent element;
	 * for an element, NO_GUID and the ID of the element itself
	 */
	private IDs getConnectorEndId(PackageHierarchy hierarchy, Entry<String, Integer> elementTypeAndParentId,
			String guid) {
		final IDs ids;
		// An end whose GUID has no type in the database cannot be attached, so creation stops
		// before anything is inserted.
		if (elementTypeAndParentId == null || elementTypeAndParentId.getKey() == null) {
			throw new IllegalArgumentException("Element not found with GUID = " + guid);
		}
		if ("Attribute".equals(elementTypeAndParentId.getKey()) ||
				"Operation".equals(elementTypeAndParentId.getKey())) {
			// A connector on an attribute or operation is stored against the parent element's ID;
			// the feature GUID is kept only for StyleEx.
			ids = new IDs(guid, elementTypeAndParentId.getValue(), null);
		} else {
			Integer id = hierarchy.elementGuidToIdMap.get(guid);
			if (id == null) {
				throw new RuntimeException("Could not find element ID for EA element with GUID = " + guid);
			}
			ids = new IDs(NO_GUID, id, null);
		}
		return ids;
	}

	private String createNewConnector(IDatabaseAccess db, IDs sourceId, IDs targetId) throws SQLException {
		Map<String,Object> map = new HashMap<>();
		String guid = QueryHelper.newGuid();
		map.put("ea_guid", guid);
		// A null or empty name is stored as a single space.
		map.put("Name",
				EAFactoryHelper.nullOrEmpty(info.name) ? " " : info.name);
		map.put("Start_Object_ID", sourceId.id);
		map.put("End_Object_ID", targetId.id);
		map.put("Connector_Type", info.eaMetaType);
		map.put("Direction", RelationshipCreator.directionToEAString(info.sourceIsNavigable, info.targetIsNavigable));
		map.put("SourceStyle", getNavigableStyle(info.sourceIsNavigable));
		map.put("DestStyle", getNavigableStyle(info.targetIsNavigable));
		map.put("SourceIsNavigable", info.sourceIsNavigable);
		map.put("DestIsNavigable", info.targetIsNavigable);
		// StyleEx is written only when at least one end is a feature.
		if (!NO_GUID.equals(sourceId.guid) || !NO_GUID.equals(targetId.guid)) {
			map.put("StyleEx", getStyleEx(sourceId.guid, targetId.guid));
		}
		if (info.notes != null) {
			map.put("Notes", info.notes);
		}
		if (info.alias != null) {
			Object styleEx = map.get("StyleEx");
			map.put("StyleEx", styleEx == null ? info.alias : styleEx + info.alias);
		}
		// The generated Connector_ID is needed for the tagged values below, so insertion must come
		// first; stereotypes are keyed by the GUID instead.
		int id = db.insert("t_connector", "Connector_ID", map);
		if (!info.taggedValues.isEmpty()) {
			QueryHelper.insertTaggedValues(db, EAObjectType.CONNECTOR, id, info.taggedValues);
		}
		if (!info.appliedStereotypes.isEmpty()) {
			AbstractEAUpdater.addNewStereotypes(db, guid, EAObjectType.CONNECTOR.name, info.appliedStereotypes);
		}
		return guid;
	}

	/**
	 * Get the EA style string value for connectable end points.
	 * @param sourceFeatureGuid GUID of the source connectable (attribute or operation),
	 * or NO_GUID if the source end is the element itself.
	 * @param targetFeatureGuid GUID of the target connectable (attribute or operation),
	 * or NO_GUID if the target end is the element itself.
	 * @return string style value, e.g. "LFSP={ADD08830-BFA0-4532-98FC-21EEF22C5346}R;"
	 */
	private String getStyleEx(String sourceFeatureGuid, String targetFeatureGuid) {
		// Example: source feature G1 and target element gives "LFSP=G1R;"; both features give
		// "LFSP=G1R;LFEP=G2L;".
		return (NO_GUID.equals(sourceFeatureGuid) ? "" : "LFSP=" + sourceFeatureGuid + "R;") +
				(NO_GUID.equals(targetFeatureGuid) ? "" : "LFEP=" + targetFeatureGuid + "L;");
	}

	/**
	 * True gives "...Navigable=Navigable;", false gives "...Navigable=Non-Navigable;".
	 */
	private String getNavigableStyle(boolean navigable) {
		return "Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable="
				+ (navigable ? "" : "Non-") + "Navigable;";
	}

}
