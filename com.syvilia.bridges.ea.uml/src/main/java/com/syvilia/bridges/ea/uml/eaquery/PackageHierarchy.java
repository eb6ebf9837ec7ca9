/*
 * Builds an in-memory index of the model's packages and elements from the t_package and t_object
 * tables, keyed by id and by GUID, and answers path queries over it. The constructor fills the
 * maps in one pass per table. getQualifiedName walks parent links upward to build a root-first
 * list of name segments, and findPackage walks a name path to find a package id. The add, rename
 * and update methods then change single entries in the same shared maps.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PackageHierarchy {

	/**
	 * Package tree links: a package with no entry in packageIdToParentIdMap is treated as a root
	 * by getQualifiedName and findPackage.
	 */
	public final Map<Integer, String> packageIdToGuidMap = new HashMap<Integer, String>();
	public final Map<Integer, String> packageIdToNameMap = new HashMap<Integer, String>();
	public final Map<Integer, Integer> packageIdToParentIdMap = new HashMap<Integer, Integer>();
	public final Map<Integer, Integer> packageIdToElementIdMap = new HashMap<Integer, Integer>();

	public final Map<Integer, String> elementIdToGuidMap = new HashMap<Integer, String>();
	public final Map<Integer, String> elementIdToNameMap = new HashMap<Integer, String>();
	public final Map<Integer, String> elementIdToEATypeMap = new HashMap<Integer, String>();
	public final Map<Integer, Integer> elementIdToParentIdMap = new HashMap<Integer, Integer>();
	public final Map<Integer, Integer> elementIdToPackageIdMap = new HashMap<Integer, Integer>();

	/**
	 * Keyed by element GUID; holds the raw t_xref Description text, or null when the left join
	 * finds no stereotype row.
	 */
	public final Map<String, String> elementGuidToStereotypeProps = new HashMap<String, String>();

	public final Map<String, Integer> elementGuidToIdMap = new HashMap<String, Integer>();

	/**
	 * Rejects a package id that is already known, so a package cannot be registered twice;
	 * elementId is optional and only links the package to an element entry when given.
	 */
	void addPackageWithoutStereotype(Integer packageId, Integer elementId, Integer parentId, String guid, String name) {
		if (packageId == null) {
			throw new IllegalArgumentException("Parameter must not be null");
		}
		if (packageIdToGuidMap.containsKey(packageId)) {
			throw new IllegalStateException("There is already a package with id = " + packageId);
		}
		packageIdToGuidMap.put(packageId, guid);
		packageIdToNameMap.put(packageId, name);
		if (parentId != null) {
			packageIdToParentIdMap.put(packageId, parentId);
		}
		if (elementId != null) {
			packageIdToElementIdMap.put(packageId, elementId);
			addElementWithoutStereotype(elementId, 0, parentId, guid, "Package", name);
		}
	}

	void addElementWithoutStereotype(Integer elementId, Integer parentId, Integer packageId, String guid,
			String eaType, String name) {
		if (elementId == null) {
			throw new IllegalArgumentException("Parameter must not be null");
		}
		// A duplicate element id throws, but a duplicate GUID silently repoints elementGuidToIdMap
		// to the newer id.
		if (elementIdToGuidMap.containsKey(elementId)) {
			throw new IllegalStateException("There is already an element with id = " + elementId);
		}
		elementIdToGuidMap.put(elementId, guid);
		elementGuidToIdMap.put(guid, elementId);
		elementIdToNameMap.put(elementId, name);
		elementIdToEATypeMap.put(elementId, eaType);
		elementIdToParentIdMap.put(elementId, parentId);
		elementIdToPackageIdMap.put(elementId, packageId);
	}

	/**
	 * Unknown GUIDs are ignored rather than creating a partial entry.
	 */
	void renameElement(String guid, String name) {
		Integer id = elementGuidToIdMap.get(guid);
		if (id == null) {
			return;
		}
		elementIdToNameMap.put(id, name);
	}

	void updateStereotypes(String guid, String description) {
		// Only elements already indexed by GUID get stereotype text, so the map never gains GUIDs
		// unknown to the element maps.
		if (elementGuidToIdMap.containsKey(guid)) {
			elementGuidToStereotypeProps.put(guid, description);
		}
	}

	public PackageHierarchy(IDatabaseAccess db) throws SQLException {
		if (packageIdToGuidMap.isEmpty()) {
			List<Map<String, Object>> pRows = db.select("t_package", (String) null, new String[] { "Package_ID",
					"Name", "Parent_ID", "ea_guid" });
			for (Map<String, Object> row : pRows) {
				Integer packageId = (Integer) row.get("Package_ID");
				Integer parentId = (Integer) row.get("Parent_ID");
				String packageName = (String) row.get("Name");
				String packageGuid = (String) row.get("ea_guid");

				packageIdToGuidMap.put(packageId, packageGuid);
				packageIdToNameMap.put(packageId, packageName);
				// Parent id 0 marks a top-level package and is left out, which is what stops the
				// upward walk in getQualifiedName.
				if (parentId != null && parentId != 0) {
					packageIdToParentIdMap.put(packageId, parentId);
				}
			}

			final String jColName = "x.Description";
			final String oColObjectId = "o.Object_ID";
			final String oColName = "o.Name";
			final String oColPackageId = "o.Package_ID";
			final String oColParentId = "o.ParentID";
			final String oColObjectType = "o.Object_Type";
			final String oColEaGuid = "o.ea_guid";
			final String oColDescription = "x.Description";
			final String oColPdata1 = "o.PDATA1";

			// the stereotypes of each element are joined from t_xref
			List<Map<String, Object>> eRows = db.select("t_object o LEFT JOIN t_xref x ON (" + oColEaGuid
					+ "=x.Client AND x.Name='Stereotypes')", (String) null, new String[] { oColObjectId, oColName,
					oColPackageId, oColParentId, oColObjectType, oColEaGuid, oColDescription, oColPdata1 });

			// Each row is cast straight to Integer/String, so the database driver must return
			// these column types.
			for (Map<String, Object> row : eRows) {
				Integer elementId = (Integer) row.get(oColObjectId);
				Integer packageId = (Integer) row.get(oColPackageId);
				Integer parentId = (Integer) row.get(oColParentId);
				String elementName = (String) row.get(oColName);
				String elementGuid = (String) row.get(oColEaGuid);
				String elementType = (String) row.get(oColObjectType);
				String stereotypes = (String) row.get(jColName);

				elementIdToGuidMap.put(elementId, elementGuid);
				elementGuidToIdMap.put(elementGuid, elementId);
				elementIdToNameMap.put(elementId, elementName);
				elementIdToEATypeMap.put(elementId, elementType);
				elementIdToPackageIdMap.put(elementId, packageId);
				elementGuidToStereotypeProps.put(elementGuid, stereotypes);

				if (parentId != null && parentId != 0) {
					elementIdToParentIdMap.put(elementId, parentId);
				}

				// for package elements PDATA1 holds the id of the package
				if ("Package".equals(elementType)) {
					String packId = (String) row.get(oColPdata1);
					// An empty or non-numeric PDATA1 leaves the package without an element link
					// instead of failing the whole load.
					if (packId != null && packId.length() > 0) {
						try {
							packageIdToElementIdMap.put(Integer.parseInt(packId), elementId);
						} catch (Exception ex) {
							/* no-op */
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the segments from the root package down to the given element, followed by
	 * additionalSegments, or null if any package on the way is unknown. For example, root package
	 * 1 "Model", child package 2 "Domain" and element 10 "Customer" in package 2 with no parent
	 * element give [Model, Domain, Customer].
	 */
	List<EANameSegment> getQualifiedName(Integer packageId, Integer elementId, EANameSegment... additionalSegments) {
		if (!packageIdToGuidMap.containsKey(packageId)) {
			return null;
		}
		// Zero is accepted as "no element" because parent ids added through
		// addElementWithoutStereotype may be 0, not null.
		if (elementId == null || elementId == 0) {
			Integer parentId = packageIdToParentIdMap.get(packageId);
			if (parentId == null) {
				return extendList(new ArrayList<EANameSegment>(6),
						new EANameSegmentImpl(packageIdToGuidMap.get(packageId), packageIdToNameMap.get(packageId)),
						additionalSegments);
			} else {
				// Recursive calls pass no extra segments, so additionalSegments are appended only
				// once, at the end of the outermost list.
				List<EANameSegment> list = getQualifiedName(parentId, null);
				return extendList(list,
						new EANameSegmentImpl(packageIdToGuidMap.get(packageId), packageIdToNameMap.get(packageId)),
						additionalSegments);
			}
		} else {
			Integer parentId = elementIdToParentIdMap.get(elementId);
			// An element with no parent element falls through to the package path, since a null
			// parentId takes the package branch above.
			List<EANameSegment> list = getQualifiedName(packageId, parentId);
			return extendList(list,
					new EANameSegmentImpl(elementIdToGuidMap.get(elementId), elementIdToNameMap.get(elementId)),
					additionalSegments);
		}
	}

	private List<EANameSegment> extendList(List<EANameSegment> list, EANameSegment additionalSegment,
			EANameSegment[] additionalSegments) {
		// A null list from a failed lookup deeper in the recursion is passed upward unchanged.
		if (list == null) {
			return null;
		}
		list.add(additionalSegment);
		if (additionalSegments != null) {
			for (EANameSegment segment : additionalSegments) {
				list.add(segment);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Resolves a name path to a package id by first resolving its prefix and then choosing, among
	 * the packages with the last name, the one whose parent is that prefix. With fqn [A, B], A
	 * mapped to {1}, B mapped to {5, 7} and parent(5) = 1, the result is 5.
	 */
	Integer findPackage(Map<String, Set<Integer>> nameToIdMap, List<String> fqn) {
		if (fqn == null || fqn.isEmpty()) {
			return null;
		}

		String last = fqn.get(fqn.size() - 1);
		Set<Integer> lastIds = nameToIdMap.get(last);
		if (lastIds == null || lastIds.isEmpty()) {
			return null;
		}
		if (fqn.size() == 1) {
			// A one-segment path is resolved only when its name is unique; two top-level
			// candidates give null rather than a guess.
			if (lastIds.size() == 1) {
				return lastIds.iterator().next();
			} else {
				return null;
			}
		}
		Integer secondLastId = findPackage(nameToIdMap, fqn.subList(0, fqn.size() - 1));
		if (secondLastId == null) {
			return null;
		}
		// If several candidates share the parent, the first one in the set's iteration order wins.
		for (Integer lastId : lastIds) {
			Integer parentId = packageIdToParentIdMap.get(lastId);
			if (secondLastId.equals(parentId)) {
				return lastId;
			}
		}
		return null;
	}
}
