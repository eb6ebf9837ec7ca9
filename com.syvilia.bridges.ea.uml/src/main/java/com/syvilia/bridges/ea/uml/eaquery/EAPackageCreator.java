/*
 * Finds or creates a chain of nested packages named by a list of segments, and yields the GUID of
 * the deepest one. run first walks the package hierarchy from the top level down. At each level it
 * matches a segment to the single same-named child of the previous match, and it stops at the
 * first segment with no match. Each remaining segment is then inserted under the last known
 * package. The shared hierarchy is updated after every insert.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.rows.IPackageRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

final class EAPackageCreator implements DBRunner<String>, IPackageRow {

	private final List<String> packageFqn;

	public EAPackageCreator(List<String> packageFqn) {
		this.packageFqn = packageFqn;
	}

	/**
	 * @return the GUID of the package referenced by the package FQN
	 */
	@Override
	public String run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		List<Integer> packageIds = getExistingPackageIds(db, provider);
		// Every segment matched, so nothing is created and the GUID of the deepest match is read
		// from the hierarchy.
		if (packageIds.size() == packageFqn.size()) {
			// the last package exists already, use it
			Integer lastPackageId = packageIds.get(packageIds.size() - 1);
			return hierarchy.packageIdToGuidMap.get(lastPackageId);
		}

		String lastGuid = null;
		// create the missing packages below the last existing one
		for (int i = packageIds.size(); i < packageFqn.size(); i++) {
			// Index 0 becomes a top-level package; every later segment's parent is the previous
			// entry in packageIds, whether found or just created.
			Integer parentId = i == 0 ? null : packageIds.get(i - 1);
			IDs ids = createPackage(db, hierarchy, parentId, packageFqn.get(i), i == 1);
			// Appending keeps packageIds aligned with the segment index, so the next step finds
			// its parent at i - 1.
			packageIds.add(ids.id);
			lastGuid = ids.guid;
		}
		return lastGuid;
	}

	private IDs createPackage(IDatabaseAccess db, PackageHierarchy hierarchy,
			Integer parentId, String name, boolean isView) throws SQLException {
		String guid = QueryHelper.newGuid();
		String currentDate = db.formatDate(new Date());
		int packageId = insertPackage(db, parentId, name, isView, guid, currentDate);
		// A nested package also gets a t_object row owned by its parent; a top-level package gets
		// none and is recorded without element or parent ID.
		if (parentId != null) {
			int elementId = insertObject(db, parentId, name, guid, currentDate, packageId);
			hierarchy.addPackageWithoutStereotype(packageId, elementId, parentId, guid, name);
		} else {
			hierarchy.addPackageWithoutStereotype(packageId, null, null, guid, name);
		}
		return new IDs(guid, packageId, EAObjectType.PACKAGE);
	}

	/**
	 * Package_ID holds the parent package ID and PDATA1 holds the new package's own ID as text,
	 * tying this object row to its t_package row.
	 */
	public int insertObject(IDatabaseAccess db, Integer parentId, String name,
			String guid, String currentDate, int packageId) throws SQLException {
		Map<String,Object> objectValues = new HashMap<>();
		objectValues.put("ea_guid", guid);
		objectValues.put("Name", name);
		objectValues.put("Scope", "Public");
		objectValues.put("Object_Type", "Package");
		objectValues.put("Package_ID", parentId);
		objectValues.put("CreatedDate", currentDate);
		objectValues.put("ModifiedDate", currentDate);
		objectValues.put("PDATA1", String.valueOf(packageId));

		int id = db.insert("t_object", "Object_ID", objectValues);

		return id;
	}

	/**
	 * A top-level package stores Parent_ID 0 and is flagged as a model, a view adds VICON=3, and
	 * any other nested package gets no PackageFlags.
	 */
	public int insertPackage(IDatabaseAccess db, Integer parentId,
			String name, boolean isView, String guid, String currentDate) throws SQLException {

		Map<String, Object> map = new HashMap<>();
		map.put("ea_guid", guid);
		map.put("Name", name);
		map.put("Parent_ID", parentId == null ? 0 : parentId);
		map.put("CreatedDate", currentDate);
		map.put("ModifiedDate", currentDate);

		if (parentId == null) {
			map.put("PackageFlags", "isModel=1;");
		} else if (isView) {
			map.put("PackageFlags", "isModel=1;VICON=3;");
		}

		int id = db.insert("t_package", "Package_ID", map);
		return id;
	}

	/**
	 * Returns the IDs of the longest existing prefix of the segments, one per segment, which may
	 * be empty.
	 */
	private List<Integer> getExistingPackageIds(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		Map<String, Set<Integer>> packageIDsByName = getPackageIDsByName(hierarchy);

		List<Integer> packageIds = new ArrayList<>(this.packageFqn.size());
		Integer parentId = null;
		for (int index = 0; index < this.packageFqn.size(); index++) {
			Integer nextParentId = getMatchingPackageId(hierarchy, packageIDsByName, this.packageFqn.get(index), parentId);
			if (nextParentId == null) {
				// No package with that name present yet, stop search
				break;
			}
			packageIds.add(nextParentId);
			parentId = nextParentId;
		}

		return packageIds;
	}

	/**
	 * Two or more same-named siblings make the path ambiguous and abort the whole call.
	 */
	private Integer getMatchingPackageId(PackageHierarchy hierarchy, Map<String, Set<Integer>> packageIDsByName,
			String name, Integer parentId) {
		Set<Integer> matchingCandidates = getMatchingCandidates(hierarchy, packageIDsByName, name, parentId);
		if (!EAFactoryHelper.nullOrEmpty(matchingCandidates)) {
			if (matchingCandidates.size() > 1) {
				throw new RuntimeException(
						"Aborting package creation because multiple packages '" + name + "' (IDs: " + JoinStr.join(matchingCandidates) + ") found for the same parent with ID " + parentId);
			}
			return matchingCandidates.iterator().next();
		}
		return null;
	}

	/**
	 * Returns null when no package has the name, and an empty set when some do but none sits under
	 * parentId.
	 */
	public Set<Integer> getMatchingCandidates(PackageHierarchy hierarchy,
			Map<String, Set<Integer>> packageIDsByName, String name,
			Integer parentId) {
		Set<Integer> packageCandidates = packageIDsByName.get(name);
		if (!EAFactoryHelper.nullOrEmpty(packageCandidates)) {
			Set<Integer> matchingCandidates = new TreeSet<>();
			for (Integer packageCandidate : packageCandidates) {
				// consider only those packages that are in fact children of the parent we are looking for
				if (Objects.equals(hierarchy.packageIdToParentIdMap.get(packageCandidate), parentId)) {
					matchingCandidates.add(packageCandidate);
				}
			}
			return matchingCandidates;
		}
		return null;
	}

	/**
	 * Only names occurring in the FQN are kept; one name may map to IDs at different levels, which
	 * getMatchingCandidates separates by parent.
	 */
	public Map<String, Set<Integer>> getPackageIDsByName(PackageHierarchy hierarchy) {
		Map<String, Set<Integer>> packageIDsByName = new HashMap<>();
		for (Integer id : hierarchy.packageIdToNameMap.keySet()) {
			String name = hierarchy.packageIdToNameMap.get(id);
			if (this.packageFqn.contains(name)) {
				MapUtils.addToSetMap(packageIDsByName, name, id);
			}
		}
		return packageIDsByName;
	}
}
