/*
 * Gives callers query and edit access to one model database file, where each public method checks
 * its arguments and hands a DBRunner to runWithDB. runWithDB serializes every call under a lock on
 * the EAQuery class, shared by all instances. It opens the database lazily in read-only or write
 * mode, runs the runner with dataProvider, commits after writes and, when closeDbAfterEachCall is
 * set, closes again. The package hierarchy is cached until closeDB, while the two meta-type lists
 * stay cached for the instance's lifetime.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;

/**
 * Database access within this class is synchronized.
 */
public class EAQuery {

	/**
	 * Exactly one of eaFile and eaFileUri is non-null, depending on the constructor used; openDB
	 * resolves the path from whichever is set.
	 */
	private final IFile eaFile;
	private final URI eaFileUri;
	private final boolean closeDbAfterEachCall;

	/**
	 * Filled on first use by the private getters and never cleared, not even by closeDB.
	 */
	private final List<String> allEASelectableMetaTypes = new ArrayList<>();
	private final List<String> allEAConnectorMetaTypes = new ArrayList<>();

	/**
	 * Built lazily by initHierarchy and reset by closeDB, so each reopened database gets a fresh
	 * hierarchy.
	 */
	private PackageHierarchy packageHierarchy = null;

	/**
	 * Null whenever no database is open; runWithDB opens it on demand.
	 */
	private IDatabaseAccess db = null;

	/**
	 * Routes runner callbacks to this instance's caches, always using the database handle the
	 * runner was given.
	 */
	private final DBRunner.QueryDataProvider dataProvider = new DBRunner.QueryDataProvider() {

		@Override
		public PackageHierarchy getPackageHierarchy(IDatabaseAccess db) throws SQLException {
			return initHierarchy(db);
		}

		@Override
		public List<String> getAllAvailableEASelectableMetaTypes(IDatabaseAccess db) throws SQLException {
			return EAQuery.this.getAllAvailableEASelectableMetaTypes(db);
		}

		@Override
		public List<String> getAllAvailableEAConnectorMetaTypes(IDatabaseAccess db) throws SQLException {
			return EAQuery.this.getAllAvailableEAConnectorMetaTypes(db);
		}

		@Override
		public EAObjectType getEASelectableObjectType(IDatabaseAccess db, String eaMetaType) throws SQLException {
			return EAQuery.this.getEASelectableObjectType(db, eaMetaType);
		}
	};

	/**
	 * Builds the hierarchy from the first database it sees and returns that same object until
	 * closeDB; EAPackageCreator adds new packages to it in place.
	 */
	PackageHierarchy initHierarchy(IDatabaseAccess db) throws SQLException {
		if (packageHierarchy == null) {
			packageHierarchy = new PackageHierarchy(db);
		}
		return packageHierarchy;
	}

	/**
	 * closeDbAfterEachCall false keeps the database open between calls, and closeDB must then be
	 * called explicitly.
	 */
	public EAQuery(IFile eaFile, boolean closeDbAfterEachCall) {
		if (eaFile == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
		this.eaFile = eaFile;
		this.eaFileUri = null;
		this.closeDbAfterEachCall = closeDbAfterEachCall;
	}

	/**
	 * Defaults to closing the database after every call.
	 */
	public EAQuery(IFile eaFile) {
		this(eaFile, true);
	}

	public EAQuery(URI eaFileUri, boolean closeDbAfterEachCall) {
		if (eaFileUri == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
		this.eaFileUri = eaFileUri;
		this.eaFile = null;
		this.closeDbAfterEachCall = closeDbAfterEachCall;
	}

	public EAQuery(URI eaFileUri) {
		this(eaFileUri, true);
	}

	public Collection<String> getAllAvailableEAElementTaggedValueKeys() {
		String elementTable = TaggedValueHelper.getTaggedValueTableEAObjectType(EAObjectType.ELEMENT);
		String attributeTable = TaggedValueHelper.getTaggedValueTableEAObjectType(EAObjectType.ATTRIBUTE);
		String operationTable = TaggedValueHelper.getTaggedValueTableEAObjectType(EAObjectType.OPERATION);

		return getTaggedValueKeys(elementTable, attributeTable, operationTable);
	}

	public Collection<String> getAllAvailableEAConnectorTaggedValueKeys() {
		return getTaggedValueKeys(TaggedValueHelper.getTaggedValueTableEAObjectType(EAObjectType.CONNECTOR));
	}

	private Collection<String> getTaggedValueKeys(String ... tables) {
		return runWithDB(new TaggedValueQuery(tables));
	}

	/**
	 * Requires at least two segments; returns the GUID of the existing or newly created deepest
	 * package.
	 */
	public String createPackage(List<String> packageFqn) throws IllegalArgumentException {
		if (EAFactoryHelper.nullOrEmpty(packageFqn) || packageFqn.size() < 2) {
			throw new IllegalArgumentException("Package FQN must contain at least two segments.");
		}

		String result = runWithDB(true, new EAPackageCreator(packageFqn));
		return result;
	}

	public String createElement(EAElementInformation elementInformation, String parentGuid) {
		// Only the Element object type is accepted; any other type fails before the arguments are
		// checked.
		if (EAObjectType.get(elementInformation.eaObjectType) != EAObjectType.ELEMENT) {
			throw new UnsupportedOperationException("Unsupported EA object type (" + elementInformation.eaObjectType + "), currently supported is only 'Element'.");
		}
		checkParamsNotNullOrEmpty(elementInformation,
				elementInformation.eaObjectType,
				elementInformation.eaMetaType,
				elementInformation.guid,
				elementInformation.qualifiedNameAsList,
				parentGuid);

		String guid = runWithDB(true, new EAElementCreator(elementInformation, parentGuid));
		return guid;
	}

	public String createConnector(EAConnectorInformation connectorInformation) {
		checkParamsNotNullOrEmpty(connectorInformation,
				connectorInformation.eaObjectType,
				connectorInformation.eaMetaType,
				connectorInformation.guid,
				connectorInformation.sourceGuid,
				connectorInformation.targetGuid);
		return runWithDB(true, new EAConnectorCreator(connectorInformation));
	}

	public void updateElement(EAElementInformation elementInformation) {
		checkParamsNotNullOrEmpty(elementInformation,
				elementInformation.eaObjectType,
				elementInformation.eaMetaType,
				elementInformation.guid,
				elementInformation.qualifiedNameAsList);

		runWithDB(true, new EAElementUpdater(elementInformation));
	}

	public void updateConnector(EAConnectorInformation connectorInformation) {
		checkParamsNotNullOrEmpty(connectorInformation,
				connectorInformation.eaMetaType,
				connectorInformation.guid,
				connectorInformation.sourceGuid,
				connectorInformation.targetGuid);

		runWithDB(true, new EAConnectorUpdater(connectorInformation));
	}

	public boolean deleteConnector(String connectorGuid) throws IllegalArgumentException {
		checkParamsNotNullOrEmpty(connectorGuid);

		// Runs with write support, so the deletions are committed together after the lambda
		// returns true.
		boolean isSuccessful = runWithDB(true, (db, provider) -> {
			Integer id = QueryHelper.getIdForGuid(db, null, connectorGuid, EAObjectType.CONNECTOR);
			// An unknown GUID returns false without touching any table.
			if (!IDs.isValidId(id)) {
				return false; // connector does not exist, so there is nothing to delete
			}
			// Tagged values and the connector row are removed by numeric ID, and cross-references
			// by GUID.
			db.delete("t_connectortag", "ElementID=" + id);
			db.delete("t_connector", "Connector_ID=" + id);
			// Single quotes are doubled to keep the GUID a valid SQL string literal.
			db.delete("t_xref", "Client='" + connectorGuid.replace("'", "''") + "'");

			return true; // did something => operation was successful
		});

		return isSuccessful;
	}

	public boolean deleteElement(String elementGuid) throws IllegalArgumentException {
		checkParamsNotNullOrEmpty(elementGuid);
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public Collection<EAElementInformation> getMatchingEAElementInformation(EAElementInformation partialElementInformation) {
		checkParamsNotNullOrEmpty(partialElementInformation,
				partialElementInformation.eaObjectType,
				partialElementInformation.eaMetaType);

		return runWithDB(new EAElementInformationQuery(partialElementInformation)).values();
	}

	public Map<String, Map<EAConnectorInformation, EAElementInformation>> getConnectedEAElements(Collection<String> sourceElementGuids, String connectorType, String targetElementType) throws IllegalArgumentException {
		if (sourceElementGuids == null) {
			throw new IllegalArgumentException("Parameters must not be null");
		}
		// sourceElementGuids is checked separately so that an empty collection returns an empty
		// map without opening the database, instead of failing the empty-collection check.
		checkParamsNotNullOrEmpty(connectorType, targetElementType);
		if (sourceElementGuids.isEmpty()) {
			return Collections.emptyMap();
		}

		return runWithDB(new ConnectedEAElementsQuery(sourceElementGuids, connectorType, targetElementType));
	}

	public Collection<EAConnectorInformation> getRelatedConnectors(String elementGuid) {
		checkParamsNotNullOrEmpty(elementGuid);
		return runWithDB(new EAConnectorInformationQuery(elementGuid)).values();
	}

	public List<String> getAllAvailableEASelectableMetaTypes() {
		return runWithDB((db, provider) -> getAllAvailableEASelectableMetaTypes(db));
	}

	private List<String> getAllAvailableEASelectableMetaTypes(IDatabaseAccess db) throws SQLException {
		// An empty list means not loaded yet; after loading it always holds at least Operation and
		// Attribute, so the query runs once.
		if (allEASelectableMetaTypes.isEmpty()) {
			// The TreeSet drops duplicates and sorts, giving a stable alphabetical order.
			Set<String> elementTypes = new TreeSet<>();
			List<Map<String,Object>> elementTypeRows = db.selectDistinct("t_objecttypes", null, new String[] { "Object_Type" });
			for (Map<String,Object> row : elementTypeRows) {
				String type = (String) row.get("Object_Type");
				elementTypes.add(type);
			}
			// operations and attributes are selectable meta types as well
			elementTypes.add("Operation");
			elementTypes.add("Attribute");
			allEASelectableMetaTypes.addAll(elementTypes);
		}
		// Callers get a read-only view of the cached list.
		return Collections.unmodifiableList(allEASelectableMetaTypes);
	}

	public List<String> getAllAvailableEAConnectorMetaTypes() {
		return runWithDB((db, provider) -> getAllAvailableEAConnectorMetaTypes(db));
	}

	private List<String> getAllAvailableEAConnectorMetaTypes(IDatabaseAccess db) throws SQLException {
		// If the table has no rows the cache stays empty, so the query repeats on the next call.
		if (allEAConnectorMetaTypes.isEmpty()) {
			List<String> result = db.selectList("t_connectortypes", (String) null, "Connector_Type");
			allEAConnectorMetaTypes.addAll(result);
		}
		return Collections.unmodifiableList(allEAConnectorMetaTypes);
	}

	private <T> T runWithDB(DBRunner<T> runner) {
		return runWithDB(false, runner);
	}

	/**
	 * Any SQLException or IOException is wrapped in a RuntimeException, and the finally block
	 * still closes the database when configured.
	 */
	private <T> T runWithDB(boolean withWriteSupport, DBRunner<T> runner) {
		synchronized (EAQuery.class) {
			try {
				// A read-only connection cannot serve a write, so it is closed and reopened with
				// write support; a writable connection is reused as is for reads.
				if (db != null && withWriteSupport && db.isReadOnly()) {
					closeDB();
				}

				if (db == null) {
					db = openDB(withWriteSupport);
				}

				T result = runner.run(db, dataProvider);
				if (withWriteSupport) {
					// A failed or empty commit is only reported on standard error; the result is
					// still returned.
					if (!((IDatabaseControl) db).commit()) {
						System.err.println("EAFqnQuery: operation did not change anything or committing changes to database failed");
					}
				}
				return result;

			} catch (SQLException e) {
				throw new RuntimeException("Failed to load information from database", e);
			} catch (IOException e) {
				throw new RuntimeException("Failed to load database", e);
			} finally {
				if (closeDbAfterEachCall) {
					closeDB();
				}
			}
		}
	}

	/**
	 * Package, Operation, Property/Attribute and Parameter are compared case-insensitively;
	 * Parameter yields null.
	 */
	private EAObjectType getEASelectableObjectType(IDatabaseAccess db, String eaMetaType) throws SQLException {
		if ("Package".equalsIgnoreCase(eaMetaType)) {
			return EAObjectType.PACKAGE;
		}
		if ("Operation".equalsIgnoreCase(eaMetaType)) {
			return EAObjectType.OPERATION;
		}
		if ("Property".equalsIgnoreCase(eaMetaType) || "Attribute".equalsIgnoreCase(eaMetaType)) {
			return EAObjectType.ATTRIBUTE;
		}
		if ("Parameter".equalsIgnoreCase(eaMetaType)) {
			return null;
		}
		// Any other name counts as an element only if it is "Element" or appears, with exact case,
		// in the cached meta-type list.
		if ("Element".equalsIgnoreCase(eaMetaType) || getAllAvailableEASelectableMetaTypes(db).contains(eaMetaType)) {
			return EAObjectType.ELEMENT;
		}
		return null;
	}

	public Set<String> getAllAppliedStereotypes() throws FileNotFoundException {
		return runWithDB((db, provider) -> {
			// Each Description may list several stereotypes; the set merges them without
			// duplicates.
			List<String> stereotypes = db.selectList("t_xref", "Name='Stereotypes'", "Description");
			Set<String> appliedStereotypes = new HashSet<>(stereotypes.size());
			for (String descr : stereotypes) {
				appliedStereotypes.addAll(QueryHelper.extractStereotypes(descr));
			}
			return Collections.unmodifiableSet(appliedStereotypes);
		});
	}

	public EAElementInformation getEAElementInformation(String elementGuid) {
		return getEAElementInformation(elementGuid, null);
	}

	public EAConnectorInformation getEAConnectorInformation(String connectorGuid) {
		// A null or empty GUID yields null without a database call.
		if (EAFactoryHelper.nullOrEmpty(connectorGuid)) {
			return null;
		}

		Map<String, EAConnectorInformation> result = getEAConnectorInformation(Collections.singleton(connectorGuid));
		return result.get(connectorGuid);
	}

	public Map<String, EAConnectorInformation> getEAConnectorInformation(Collection<String> connectorGuids) {
		// A null collection returns null, while an empty one returns an empty map.
		if (connectorGuids == null) {
			return null;
		}
		if (connectorGuids.isEmpty()) {
			return Collections.emptyMap();
		}
		return runWithDB(new EAConnectorInformationQuery(connectorGuids));
	}

	public EAElementInformation getEAElementInformation(String elementGuid, String eaMetaType) {
		if (EAFactoryHelper.nullOrEmpty(elementGuid)) {
			return null;
		}
		// A null meta type is allowed; a blank one is rejected.
		if (eaMetaType != null && eaMetaType.trim().isEmpty()) {
			throw new IllegalArgumentException("Meta type must not be empty; it must either be null or a concrete type.");
		}

		Map<String, EAElementInformation> result = runWithDB(
				new EAElementInformationQuery(Collections.singleton(elementGuid), eaMetaType));
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(elementGuid);
	}

	public List<EAElementInformation> getElementInformationForAllEaMetaTypeFromDatabase()
			throws FileNotFoundException {
		return getElementInformationFromDatabase(DBRunner.QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER);
	}

	public List<EAConnectorInformation> getConnectorInformationForAllEaMetaTypeFromDatabase()
			throws FileNotFoundException {
		return getConnectorInformationFromDatabase(DBRunner.QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER);
	}

	public List<EAElementInformation> getElementInformationFromDatabase(String... eaMetaTypes)
			throws FileNotFoundException {
		if (eaMetaTypes == null || eaMetaTypes.length == 0) {
			return Collections.emptyList();
		}
		return getElementInformationFromDatabase(Arrays.asList(eaMetaTypes));
	}

	public List<EAConnectorInformation> getConnectorInformationFromDatabase(String... eaConnectorMetaTypes)
			throws FileNotFoundException {
		if (eaConnectorMetaTypes == null || eaConnectorMetaTypes.length == 0) {
			return Collections.emptyList();
		}
		return getConnectorInformationFromDatabase(Arrays.asList(eaConnectorMetaTypes));
	}

	public List<EAConnectorInformation> getConnectorInformationFromDatabase(List<String> eaConnectorMetaTypes) {
		// An empty list yields an empty result, unless it is the very placeholder instance,
		// compared by reference, which requests all meta types.
		if ((eaConnectorMetaTypes == null) || (eaConnectorMetaTypes.isEmpty()
				&& eaConnectorMetaTypes != DBRunner.QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER)) {
			return Collections.emptyList();
		}
		return runWithDB(new EAConnectorInformationQuery2(eaConnectorMetaTypes));
	}

	public List<EAElementInformation> getElementInformationFromDatabase(List<String> eaSelectableMetaTypes)
			throws FileNotFoundException {
		if ((eaSelectableMetaTypes == null) || (eaSelectableMetaTypes.isEmpty()
				&& eaSelectableMetaTypes != DBRunner.QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER)) {

			return Collections.emptyList();
		}
		return runWithDB(new EAElementInformationQuery2(eaSelectableMetaTypes));
	}

	private IDatabaseAccess openDB(boolean withWriteSupport) throws IOException {
		String eaFilePath = eaFile == null ? URIToOSPathConverter.getFileFromURI(eaFileUri)
				: URIToOSPathConverter.getFileFromIFile(eaFile);
		try {
			// The database opens read-only unless write support is requested; any failure is
			// rethrown as an IOException naming the path.
			return new EAModelDB(eaFilePath, !withWriteSupport, null, null, null, null);
		} catch (Exception e) {
			throw new IOException("Could not load file: " + eaFilePath, e);
		}
	}

	public void closeDB() {
		try {
			if (db != null) {
				((EAModelDB) db).close();
				db = null;
			}
			// The hierarchy is reset even if no database was open, so the next call rebuilds it
			// from fresh data.
			packageHierarchy = null;
		} catch (Exception e) {
			// ignore
		}
	}

	private void checkParamsNotNullOrEmpty(Object ... params) {
		for (Object param : params) {
			if (param == null) {
				throw new IllegalArgumentException("Parameters must not be null");
			}
			// Blank strings and empty collections are rejected as well as nulls; other types are
			// only checked for null.
			if (param instanceof String && (((String)param).length() == 0 || ((String) param).trim().isEmpty())) {
				throw new IllegalArgumentException("String parameter must not be empty");
			}
			if (param instanceof Collection && ((Collection<?>)param).isEmpty()) {
				throw new IllegalArgumentException("Collection parameter must not be empty");
			}
		}
	}
}
