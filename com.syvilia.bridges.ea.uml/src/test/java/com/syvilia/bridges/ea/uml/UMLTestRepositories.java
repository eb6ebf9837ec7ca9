package com.syvilia.bridges.ea.uml;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.factories.EAUMLContentFactory;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Test repositories (SQLite, made from core's DDL script template/empty.sql) and their loading as
 * UML2 models behind the licence check: the model database is opened by core's
 * {@link TestDatabases} and the resource connected by core's {@link ConnectedResourceHelper}, as
 * they stand after a successful check; from there the UML content factory loads the contents.
 */
public final class UMLTestRepositories {

	/** GUIDs of the small repository's rows */
	public static final String DOMAIN_GUID = "{6A0B5B1E-0001-4C1A-8B1A-000000000001}";
	public static final String PERSON_GUID = "{6A0B5B1E-0002-4C1A-8B1A-000000000002}";
	public static final String EMPLOYEE_GUID = "{6A0B5B1E-0003-4C1A-8B1A-000000000003}";
	public static final String ADDRESS_GUID = "{6A0B5B1E-0004-4C1A-8B1A-000000000004}";
	public static final String ENTITY_GUID = "{6A0B5B1E-0005-4C1A-8B1A-000000000005}";

	private UMLTestRepositories() {
	}

	/**
	 * A new empty repository, the root model package only: for x.qea a SQLite database made from
	 * core's DDL script, for x.eap a copy of core's empty Access model made from the same script.
	 */
	public static File newRepository(File file) throws Exception {
		Files.deleteIfExists(file.toPath());
		if (file.getName().endsWith(".eap")) {
			try (InputStream template = EAResourceImpl.class.getResourceAsStream("/template/empty.eap")) {
				Files.copy(template, file.toPath());
			}
			return file;
		}
		try (Connection connection = connection(file)) {
			TestDatabases.runScript(connection, script(), true);
		}
		return file;
	}

	/** A plain JDBC connection to the repository: SQLite for x.qea, UCanAccess for x.eap. */
	private static Connection connection(File file) throws SQLException {
		return DriverManager.getConnection(
				(file.getName().endsWith(".eap") ? "jdbc:ucanaccess://" : "jdbc:sqlite:") + file.getPath());
	}

	/** Core's DDL script, from core's jar (or classes folder). */
	private static File script() throws Exception {
		File script = File.createTempFile("empty", ".sql");
		script.deleteOnExit();
		try (InputStream in = EAResourceImpl.class.getResourceAsStream("/template/empty.sql")) {
			Files.copy(in, script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return script;
	}

	/**
	 * Fills the empty repository with: package Domain in the root model, classes Person (attributes
	 * name: String and address: Address, operation setName(name: String): Boolean with the tagged
	 * value since=1.0, a precondition and a postcondition), Address and
	 * Employee (a generalization of Person), an association Person - Address (end "home"), the
	 * stereotype entity (defined in the repository) applied to Person, and the tagged value
	 * table=PERSON of Person.
	 */
	public static void fillSmallModel(File file) throws Exception {
		try (Connection c = connection(file)) {
			int root = id(c, "SELECT Package_ID FROM t_package WHERE Parent_ID=0");
			int domain = insert(c, "INSERT INTO t_package (Name, Parent_ID, ea_guid, TPos) VALUES (?, ?, ?, ?)",
					"Domain", root, DOMAIN_GUID, 0);
			insert(c, "INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, PDATA1, ea_guid, Scope, TPos)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "Package", "Domain", root, 0, String.valueOf(domain), DOMAIN_GUID,
					"Public", 0);
			int person = insertClass(c, "Person", domain, PERSON_GUID, 1);
			int address = insertClass(c, "Address", domain, ADDRESS_GUID, 2);
			int employee = insertClass(c, "Employee", domain, EMPLOYEE_GUID, 3);

			insert(c, "INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound,"
					+ " IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", person, "name", "Private", "String", "0", 0,
					"1", "1", 0, 0, 0, 0, 0, "Not Specified", "{6A0B5B1E-0011-4C1A-8B1A-000000000011}");
			insert(c, "INSERT INTO t_attribute (Object_ID, Name, Scope, Type, Classifier, Pos, LowerBound, UpperBound,"
					+ " IsStatic, IsOrdered, AllowDuplicates, Const, Derived, Containment, ea_guid)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", person, "address", "Public", "Address",
					String.valueOf(address), 1, "0", "*", 0, 0, 0, 0, 0, "Not Specified",
					"{6A0B5B1E-0012-4C1A-8B1A-000000000012}");

			int setName = insert(c, "INSERT INTO t_operation (Object_ID, Name, Scope, Type, Classifier, Pos, IsStatic,"
					+ " Abstract, IsQuery, IsLeaf, Concurrency, ea_guid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					person, "setName", "Public", "Boolean", "0", 0, 0, 0, 0, 0, "Sequential",
					"{6A0B5B1E-0021-4C1A-8B1A-000000000021}");
			insert(c, "INSERT INTO t_operationparams (OperationID, Name, Type, Classifier, Pos, Kind, ea_guid)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", setName, "name", "String", "0", 0, "in",
					"{6A0B5B1E-0031-4C1A-8B1A-000000000031}");
			insert(c, "INSERT INTO t_operationtag (ElementID, Property, [VALUE], NOTES, ea_guid) VALUES (?, ?, ?, ?, ?)",
					setName, "since", "1.0", null, "{6A0B5B1E-0032-4C1A-8B1A-000000000032}");
			insert(c, "INSERT INTO t_operationpres (OperationID, PreCondition, Type, Notes) VALUES (?, ?, ?, ?)",
					setName, "name <> null", "OCL", null);
			insert(c, "INSERT INTO t_operationposts (OperationID, PostCondition, Type, Notes) VALUES (?, ?, ?, ?)",
					setName, "self.name = name", "OCL", null);

			insert(c, "INSERT INTO t_connector (Connector_Type, Start_Object_ID, End_Object_ID, Direction, ea_guid)"
					+ " VALUES (?, ?, ?, ?, ?)", "Generalization", employee, person, "Source -> Destination",
					"{6A0B5B1E-0041-4C1A-8B1A-000000000041}");
			insert(c, "INSERT INTO t_connector (Connector_Type, Name, Start_Object_ID, End_Object_ID, Direction,"
					+ " SourceCard, DestCard, DestRole, SourceIsNavigable, DestIsNavigable, SourceStyle, DestStyle, ea_guid)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "Association", "lives", person, address,
					"Source -> Destination", "1", "0..1", "home", 0, 1,
					"Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Non-Navigable;",
					"Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Navigable;",
					"{6A0B5B1E-0042-4C1A-8B1A-000000000042}");

			insert(c, "INSERT INTO t_stereotypes (Stereotype, AppliesTo, Description, ea_guid) VALUES (?, ?, ?, ?)",
					"entity", "class", "A persistent class", ENTITY_GUID);
			insert(c, "INSERT INTO t_xref (XrefID, Name, Type, Visibility, Description, Client)"
					+ " VALUES (?, ?, ?, ?, ?, ?)", "{6A0B5B1E-0051-4C1A-8B1A-000000000051}", "Stereotypes",
					"element property", "Public", "@STEREO;Name=entity;GUID=" + ENTITY_GUID + ";@ENDSTEREO;", PERSON_GUID);
			update(c, "UPDATE t_object SET Stereotype=? WHERE Object_ID=?", "entity", person);
			insert(c, "INSERT INTO t_objectproperties (Object_ID, Property, [Value], Notes, ea_guid) VALUES (?, ?, ?, ?, ?)",
					person, "table", "PERSON", null, "{6A0B5B1E-0061-4C1A-8B1A-000000000061}");
		}
	}

	private static int insertClass(Connection c, String name, int packageId, String guid, int position)
			throws SQLException {
		// GenType <none>: the element's primitive types are UML's
		return insert(c, "INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Scope, Abstract, TPos,"
				+ " GenType) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", "Class", name, packageId, 0, guid, "Public", 0, position,
				"<none>");
	}

	/** Runs a statement with the given parameters (an UPDATE of the test's data). */
	public static void update(File file, String sql, Object... values) throws Exception {
		try (Connection c = connection(file)) {
			update(c, sql, values);
		}
	}

	private static void update(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/** Runs an INSERT with the given parameters (a row of the test's data); returns the generated key. */
	public static int insert(File file, String sql, Object... values) throws Exception {
		try (Connection c = connection(file)) {
			return insert(c, sql, values);
		}
	}

	/** Runs an INSERT with the given parameters; returns the generated key. */
	private static int insert(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : -1;
			}
		}
	}

	private static int id(Connection c, String sql) throws SQLException {
		try (Statement statement = c.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
			rows.next();
			return rows.getInt(1);
		}
	}

	/**
	 * The repository as an EA resource connected as after a successful licence check, in a resource
	 * set made for standalone use, with the UML content factory; not loaded yet.
	 */
	public static EAResourceImpl connect(File model, boolean readonly) throws Exception {
		// the drivers as the load option DB_DRIVER of a standalone resource set gives them
		EAModelDB db = TestDatabases.open(model, readonly, TestDatabases.standaloneDrivers(),
				new HashMap<Object, Object>());
		EAResourceImpl resource = ConnectedResourceHelper.connect(model.getName(), new EAUMLContentFactory(), db);
		EAResourceUMLUtils.initStandaloneResourceSet(resource.getResourceSet());
		return resource;
	}

	/**
	 * Connects an unloaded resource of {@link #connect(File, boolean)} to the repository again, as
	 * a reload does behind the check; not loaded yet.
	 */
	public static EAResourceImpl reconnect(EAResourceImpl resource, File model, boolean readonly) throws Exception {
		return ConnectedResourceHelper.connect(resource, new EAUMLContentFactory(),
				TestDatabases.open(model, readonly, TestDatabases.standaloneDrivers(), new HashMap<Object, Object>()));
	}

	/**
	 * Loads the contents of a connected resource as EAResourceImpl's load does behind the check;
	 * returns the data hash.
	 */
	public static int load(EAResourceImpl resource) throws Exception {
		EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
		context.setLoading(true);
		try {
			return resource.adapt(IEAContentFactory.class, null).createContents(context,
					resource.getResourceSet().getLoadOptions());
		} finally {
			context.setLoading(false);
		}
	}

	/**
	 * The data hash of the repository as EAResourceImpl computes it (a context of its own).
	 */
	public static int computeDataHash(EAResourceImpl resource) {
		EAFactoryContext loaded = resource.adapt(EAFactoryContext.class, null);
		EAFactoryContext context = new EAFactoryContext(loaded.db, resource, resource.getURI(), true, null);
		context.addData(EAExtensionManager.DATA_KEY,
				loaded.getData(EAExtensionManager.DATA_KEY));
		return resource.adapt(IEAContentFactory.class, null).computeDataHash(context,
				resource.getResourceSet().getLoadOptions());
	}
}
