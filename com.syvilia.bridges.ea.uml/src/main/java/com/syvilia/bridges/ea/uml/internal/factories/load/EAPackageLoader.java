package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAPackageAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IPackageRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Loads packages from the database and builds models containing the package trees
 */
class EAPackageLoader extends AbstractEALoaderWithHash implements IPackageRow {

	/**
	 * Root models in row order; filled only by createModelFromData.
	 */
	private final List<Model> rootModels = new LinkedList<Model>();
	/**
	 * Maps a parent package ID to its visible child IDs. The LinkedHashMap keeps row order (TPos,
	 * then Name), which becomes the nesting order.
	 */
	private final Map<Integer, List<Integer>> packageIdTree = new LinkedHashMap<>();
	private final List<Integer> rootIds = new LinkedList<Integer>();
	
	private List<Integer> packageIds;
	
	private static final String HIDDEN_PACKAGE_QUERY_TABLE = "t_objectproperties p,t_object o";
	private static final String HIDDEN_PACKAGE_QUERY_WHERE = "p.Property='EABridge-hidePackage' AND p.Value='true' AND p.Object_ID=o.Object_ID";
	private static final String HIDDEN_PACKAGE_ID_COLUMN = "o.PDATA1 as PDATA1";
	private static final String HIDDEN_PACKAGE_GUID_COLUMN = "o.ea_guid as ea_guid";
	private static final String HIDDEN_PACKAGE_NAME_COLUMN = "o.Name as Name";
	
	public EAPackageLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}

	List<Model> getRootModels() {
		return rootModels;
	}
	
	/**
	 * Cached on the first call, so it must not be called before the tree is built. Its keys are
	 * only the packages that have at least one visible child.
	 */
	List<Integer> getPackageIds() {
		if(packageIds == null) {
			packageIds = new ArrayList<Integer>(packageIdTree.keySet());
		}
		return packageIds;
	}
	
	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		try {
			// Hidden IDs must be known first: they drive the NOT IN filter of the query and the
			// hiding of descendants.
			loadHiddenPackageIDs(context);
			return loadDataAndUpdateHiddenPackageIDs();
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Loading packages from DB aborted due to an unexpected exception!";
			// Any failure yields no package rows at all rather than a partial tree.
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			return Collections.emptyList();
		}
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			Map<Integer, org.eclipse.uml2.uml.Package> packages = createPackages(data);
			for (Integer rootId : rootIds) {
				org.eclipse.uml2.uml.Package model = buildPackageTree (packages, rootId);
				// Roots have Parent_ID 0, and createPackage makes those a Model, so this cast
				// holds for every root that was created.
				if (model != null) {
					rootModels.add((Model)model);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Creating packages aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}

	/**
	 * pre-fetches packages marked as hidden via the 'EABridge-hidePackage' property, so that their contents can be removed
	 * from the load result
	 */
	private void loadHiddenPackageIDs(EAFactoryContext context) throws SQLException {
		
		// When hidden packages are shown, nothing is added here, so the later query excludes
		// nothing.
		if(getExtensionManager().isShowHiddenPackages()) {
			return;
		}
		
		List<Map<String,Object>> rows = context.db.select(
			HIDDEN_PACKAGE_QUERY_TABLE, 
			HIDDEN_PACKAGE_QUERY_WHERE, 
			new String[] { HIDDEN_PACKAGE_ID_COLUMN, HIDDEN_PACKAGE_GUID_COLUMN, HIDDEN_PACKAGE_NAME_COLUMN }
		);
		for (Map<String,Object> row : rows) {
			// PDATA1 of the package's object holds the package ID as text. Empty or non-numeric
			// values are skipped.
			String packageIdStr = (String) row.get("PDATA1");
			if(!EAFactoryHelper.nullOrEmpty(packageIdStr)) {
				try {
					Integer packageId = Integer.valueOf(packageIdStr);
					String packageGuid = (String) row.get("ea_guid");
					String packageName = (String) row.get("Name");
					hiddenIds.addHiddenPackage(packageId, packageGuid, packageName);
				} catch(NumberFormatException e) {
					// leave this hidden package unhidden and do not cause the load to fail
				}
			}
		}
	
	}
	
	/**
	 * Loads all data excluding the hidden packages that have been queried before with {@link #loadHiddenPackageIDs(EAFactoryContext)},
	 * builds the package ID tree and additionally hides all descendants of hidden packages.
	 */
	private List<Map<String, Object>> loadDataAndUpdateHiddenPackageIDs() throws SQLException {
		
		List<Map<String, Object>> rows = loadDataExcludeHiddenPackages();
		
		// Holds every loaded ID, hidden ones too, so GUIDs of descendants can be looked up when
		// they are hidden later.
		Map<Integer, String> allIds = new LinkedHashMap<Integer, String>();
		Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
		for(Map<String, Object> row : rows) {

			Integer parentId = (Integer) row.get("Parent_ID");
			Integer packageId = (Integer) row.get("Package_ID");
			String packageGuid = (String) row.get("ea_guid");
			
			// A package below a hidden parent is hidden as well
			String hiddenPackageName = hiddenIds.getHiddenPackageNearestPackageName(parentId);
			
			allIds.put(packageId, packageGuid);
			
			if(hiddenPackageName != null) {
				hiddenIds.addHiddenPackage(packageId, packageGuid, hiddenPackageName);
			}
			else {
				// Rows come in TPos/Name order, not tree order, so a child can come before its
				// hidden parent. The passes below catch those cases.
				if(!hiddenIds.isHiddenPackage(packageId)) {
					if(parentId == 0) {
						rootIds.add(packageId);
					} else {
						parents.put(packageId, parentId);
					}
				}
			}
		}
		
		Collection<Integer> orphanPackageIds = new LinkedList<Integer>();
		for (Integer packageId : allIds.keySet()) {
			if(!hiddenIds.isHiddenPackage(packageId)) {
				
				Integer parentId = parents.get(packageId);
				// A root has no entry in parents; the null key is absent, and the null check below
				// skips it.
				if(allIds.containsKey(parentId)) {
					MapUtils.addToListMap(packageIdTree, parentId, Collections.singletonList(packageId));
				} else {
					if(!EAFactoryHelper.nullOrEmpty(parentId)) {
						
						// Parent is not loaded: hide the package if the parent is hidden, otherwise mark it as orphan
						String packageGuid = allIds.get(packageId);
						String hiddenPackageName = hiddenIds.getHiddenPackageNearestPackageName(parentId);
						if(hiddenPackageName != null) {
							hiddenIds.addHiddenPackage(packageId, packageGuid, hiddenPackageName);
						}
						else {
							orphanPackageIds.add(packageId);
						}
					}
				}
			}
		}
		
		// Orphans and their subtrees are dropped from the tree but not hidden, so their rows stay
		// in the result.
		for (Integer orphanId : orphanPackageIds) {
			removeFromTreeId(orphanId, null);
		}
				
		// Remove hidden packages from already existing tree (here hidden could be also orphan from last step)
		for(Integer hiddenPackageId : new HashSet<Integer>(hiddenIds.getHiddenPackageIds())) {
			String hiddenPackageName = hiddenIds.getHiddenPackageNearestPackageName(hiddenPackageId);
			removeFromTreeId(hiddenPackageId,  (childIds) -> {
				
				for (Integer childId : childIds) {
					String childGuid = allIds.get(childId);
					hiddenIds.addHiddenPackage(childId, childGuid, hiddenPackageName);	
				}
			});
		}
		
		// This also removes the descendants that were hidden during the tree pass.
		rows.removeIf((row) -> hiddenIds.isHiddenPackage((Integer) row.get("Package_ID")));
		
		return rows;
	}

	/**
	 * Loads all data (excluding hidden packages that have previously been determined) from database.
	 * <ul>
	 * <li>first using an ordered query, using TPos and Name for ordering
	 * <li>if this query fails due to query complexity, the data is read unordered
	 *     and then sorted manually
	 * </ul>
	 */
	private List<Map<String, Object>> loadDataExcludeHiddenPackages() throws SQLException {
		Set<Integer> hiddenPackageIds = hiddenIds.getHiddenPackageIds();
		// Builds "NOT Package_ID IN (a,b,...)" from the hidden IDs, or no filter at all when there
		// are none.
		IDatabaseAccess.Where where = EAFactoryHelper.nullOrEmpty(hiddenPackageIds)? null : new IDatabaseAccess.Where(String.format("NOT %s IN (%%s)", "Package_ID"), hiddenPackageIds, ",");
		try {
			return context.db.selectOrdered("t_package", where == null? null : where.toString(), new String[] {"TPos","Name"}, TABLE_COLUMNS);
		} catch (SQLException e) {
			// Only a query rejected as too complex, such as one with a long IN list, falls back to
			// reading unordered rows. Other SQL errors propagate.
			if (context.db.isSqlExceptionTooComplexQuery(e)) {
				List<Map<String, Object>> rows = context.db.select("t_package", where, TABLE_COLUMNS);
				rows.sort((row1,row2) -> {
					
					Integer pos1 = (Integer) row1.get("TPos");
					Integer pos2 = (Integer) row2.get("TPos");
					// A null TPos counts as 0. Rows with TPos null and 1 therefore sort null
					// first.
					int comparison = (pos1 == null ? Integer.valueOf(0) : pos1).compareTo(pos2 == null ? Integer.valueOf(0) : pos2);
					if (comparison != 0) {
						return comparison;
					}
					
					String name1 = (String) row1.get("Name");
					String name2 = (String) row2.get("Name");
					// A null name compares as equal. List.sort is stable, so such rows keep their
					// read order.
					if(name1 != null && name2 != null) {
						return name1.compareTo(name2);
					}
					return 0;
				});
				return rows;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Removes an ID's child list and then recurses. The callback sees each child list once per
	 * level. Because entries are removed before recursing, a cycle in the parent chain still ends.
	 */
	private void removeFromTreeId(Integer hiddenId, Consumer<Collection<Integer>> childIdsRemoved) {
		List<Integer> childIds = packageIdTree.remove(hiddenId);
		if(childIds != null && !childIds.isEmpty() ) {
			if(childIdsRemoved != null) {
				childIdsRemoved.accept(childIds);
			}
			for(Integer childId : childIds) {
				removeFromTreeId(childId, childIdsRemoved);
			}
		}
	}
	
	/**
	 * Create a package for all data using {@link #createPackage(Map)}
	 * Skip hidden packages
	 */
	private Map<Integer, org.eclipse.uml2.uml.Package> createPackages (List<Map<String, Object>> data) {
		Map<Integer, org.eclipse.uml2.uml.Package> packages = new HashMap<Integer, org.eclipse.uml2.uml.Package>();
		for (Map<String, Object> row : data) {
			Integer packageId = (Integer)row.get("Package_ID");
			if(!hiddenIds.isHiddenPackage(packageId)) {
				try {
					org.eclipse.uml2.uml.Package createdPackage = createPackage(row);
					packages.put(packageId, createdPackage);
				} catch (Exception e) {
					String msg = new StringBuilder("Failed to create package with id = ").append(packageId).toString();
					// A failed package is reported and left out of the map, and the load goes on.
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			} else {
				// Hidden rows were already removed, so reaching here means the hidden calculation
				// is inconsistent. Such a row is skipped.
				if(EABridgeActivator.DEBUG_MODE) {
					System.out.println(new StringBuilder("EAPackageLoader.createPackages() wants to create hidden package ").append(packageId).append(" - check hidden package calculation!").toString());
				}
			}
		}
		return packages;
	} 

	/**
	 * Create a UML2 Package for a single row and add it via {@link EAFactoryContext#addPackage(org.eclipse.uml2.uml.Package, Integer, String)}
	 */
	private org.eclipse.uml2.uml.Package createPackage (Map<String, Object> row) {
		String guid = (String)row.get("ea_guid");
		Integer id = (Integer)row.get("Package_ID");
		Integer parentId = (Integer)row.get("Parent_ID");
		// Parent_ID 0 marks a root, which becomes a Model. All others become plain packages.
		org.eclipse.uml2.uml.Package pack = parentId == 0? UMLFactory.eINSTANCE.createModel() : UMLFactory.eINSTANCE.createPackage();
		setAndValidateName(pack, (String)row.get("Name"));
		
		AbstractEAPackageAdapter adapter = (AbstractEAPackageAdapter)context.addPackage(pack,id,guid);
		adapter.setControlled(EAFactoryHelper.convertBooleanFlag(row.get("IsControlled")));
		adapter.setTPos((Integer)row.get("TPos"));
		
		return pack;
	}
	
	/**
	 * Recursively inspect {@link #packageIdTree} and build a tree with the given packages.
	 *  
	 * @param packages The created packages for the tree 
	 * @param currentId The ID of the current package (set to a root package ID initially)
	 * @return The root package of (sub-)tree
	 */
	private org.eclipse.uml2.uml.Package buildPackageTree (Map<Integer, org.eclipse.uml2.uml.Package> packages, Integer currentId) {
		
		org.eclipse.uml2.uml.Package pack = packages.get(currentId);
		List<Integer> childrenIds = packageIdTree.get(currentId);
		
		if (childrenIds != null && pack != null) {
			for (Integer childId : childrenIds) {
				org.eclipse.uml2.uml.Package child = buildPackageTree(packages, childId);
				// Children are appended in packageIdTree order, i.e. TPos, then Name.
				if (child != null) {
					pack.getNestedPackages().add(child);
				}
			}
		}
		return pack;
	}	
}
