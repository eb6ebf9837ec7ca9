/*
 * Creates a new element of object type Element under a parent given by GUID and returns the new
 * element's GUID. run fetches the package hierarchy from the provider, createElement resolves the
 * parent and package IDs from it, inserts the t_object row, then adds tagged values and
 * stereotypes. The hierarchy's caches are updated afterwards so later lookups in the same
 * hierarchy see the new element.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class EAElementCreator implements DBRunner<String> {

	private final EAElementInformation info;
	private final String parentGuid;

	/**
	 * The object type is checked here already, so an unsupported creation fails when the creator
	 * is built rather than when it is run.
	 */
	public EAElementCreator(final EAElementInformation elementInformation, String parentGuid) {
		this.info = elementInformation;
		this.parentGuid = parentGuid;
		if (!EAObjectType.ELEMENT.name.equalsIgnoreCase(elementInformation.eaObjectType)) {
			throw new UnsupportedOperationException("Currently, only object type 'Element' is implemented");
		}
	}

	@Override
	public String run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		EAObjectType objectType = EAObjectType.get(info.eaObjectType);
		switch (objectType) {
		case ELEMENT:
			return createElement(db,hierarchy);
		default:
			throw new UnsupportedOperationException("Creation of elements of object type '"+info.eaObjectType+"' is currently not supported");
		}
	}

	private String createElement(IDatabaseAccess db, PackageHierarchy hierarchy) throws SQLException {
		// check the package hierarchy for the parent GUID!
		// if the GUID is unknown --> throw exception!
		Integer[] parentAndPackageIds = getParentAndPackageIds(db,hierarchy);
		Map<String,Object> map = new HashMap<>();
		String guid = QueryHelper.newGuid();
		map.put("ea_guid", guid);
		map.put("Name", info.name);
		map.put("Object_Type", info.eaMetaType);
		map.put("ParentID", parentAndPackageIds[0]);
		map.put("Package_ID", parentAndPackageIds[1]);
		map.put("CreatedDate", db.formatDate(new Date()));
		map.put("ModifiedDate", db.formatDate(new Date()));
		if (info.difficulty != null) map.put("PDATA3", info.difficulty);
		if (info.priority != null) map.put("PDATA2", info.priority);
		if (info.phase != null) map.put("Phase", info.phase);
		if (info.status != null) {
			// The status is written to both PDATA1 and Status.
			map.put("PDATA1", info.status);
			map.put("Status", info.status);
		}
		if (info.version != null) map.put("Version", info.version);
		if (info.notes != null) map.put("Note", info.notes);
		if (info.author != null) map.put("Author", info.author);
		if (info.alias != null) map.put("Alias", info.alias);
		if (info.keywords != null) map.put("PDATA5", info.keywords);

		// The generated Object_ID is the key for the tagged values and the hierarchy entry that
		// follow.
		Integer targetId = db.insert("t_object", "Object_ID", map);
		
		if (!info.taggedValues.isEmpty()) {
			QueryHelper.insertTaggedValues(db, EAObjectType.ELEMENT, targetId, info.taggedValues);
		}

		String description = null;
		if (!info.appliedStereotypes.isEmpty()) {
			// Stereotypes are written against the new GUID; the returned description is kept to
			// update the hierarchy.
			description = AbstractEAUpdater.addNewStereotypes(db, guid, EAObjectType.ELEMENT.name, info.appliedStereotypes);
		}
		
		// update the element caches of the hierarchy
		hierarchy.addElementWithoutStereotype(targetId, 0, parentAndPackageIds[1], guid, info.eaMetaType, info.name);
		if (description != null) {
			hierarchy.updateStereotypes(guid, description);
		}
		return guid;
	}

	/**
	 * Returns {ParentID, Package_ID} for the new row: a Package parent gives {0, the package ID
	 * whose element is the parent}, any other parent gives {parent ID, the parent's own package
	 * ID}.
	 */
	private Integer[] getParentAndPackageIds(IDatabaseAccess db, PackageHierarchy hierarchy) {
		Integer parentId = hierarchy.elementGuidToIdMap.get(parentGuid);
		if (parentId == null) throw new UnsupportedOperationException("Unknown parent GUID: "+parentGuid);
		String eaType = hierarchy.elementIdToEATypeMap.get(parentId);
		if ("Package".equals(eaType)) {
			Integer packageId = getPackageIdForElementId(hierarchy, parentId);
			return new Integer[] {0,packageId};
		} else {
			return new Integer[] {parentId, hierarchy.elementIdToPackageIdMap.get(parentId)};
		}
	}

	/**
	 * Scans packageIdToElementIdMap for the package whose element ID is the parent's ID; if none
	 * matches, the hierarchy contradicts its Package type entry and an IllegalStateException is
	 * thrown.
	 */
	private Integer getPackageIdForElementId(final PackageHierarchy hierarchy, final Integer parentId) {
		for (Integer packId : hierarchy.packageIdToElementIdMap.keySet()) {
			if (parentId.equals(hierarchy.packageIdToElementIdMap.get(packId))) {
				return packId;
			}
		}
		throw new IllegalStateException("Inconsistent package IDs in hierarchy; missing: "+parentId);
	}

}
