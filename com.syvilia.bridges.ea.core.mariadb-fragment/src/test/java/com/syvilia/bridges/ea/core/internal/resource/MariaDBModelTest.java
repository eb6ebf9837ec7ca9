/*
 * Tests a MariaDB connection file end to end against a local server, and each test is skipped when
 * no server answers. Before each test a fresh repository is created and a connection file is
 * written into a temporary folder. After each test any opened EAModelDB is closed. One test loads
 * the file through an EMF resource set and expects it to stop at the licence check. The others
 * open EAModelDB through TestDatabases with MariaDBAccess registered, then exercise reads, writes,
 * transactions and column metadata. The connectionFile and db fields are shared between setup,
 * test and teardown, so a test that replaces connectionFile must do so before calling open.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.MariaDBAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.MariaDBTestServer;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A MariaDB connection file, written as the MariaDB wizard writes it, pointing at a repository on
 * the local MariaDB (skipped when none answers): through the front door the load ends at the licence
 * check; behind the check (core's TestDatabases) EAModelDB reads and writes its rows.
 */
public class MariaDBModelTest {

    /**
     * A new temporary folder is created for each test, so each connection file lives only for that
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File connectionFile;
    /**
     * This stays null until a test opens a connection, and teardown closes only a non-null one.
     */
    private EAModelDB db;

    @Before
    public void newRepository() throws Exception {
        // This check comes first, so a missing server skips the test before any repository or file
        // is made.
        MariaDBTestServer.assumeServerAnswers();
        // Each test starts from the same base content: one package named "Model" and no objects,
        // as the read-only test asserts.
        MariaDBTestServer.newRepository();
        connectionFile = writeConnectionFile("sample.mariadb.eap", MariaDBTestServer.PASSWORD);
    }

    @After
    public void close() {
        // The field is null when a test never opened a connection or the open call threw, as in
        // the wrong-password test.
        if (db != null) {
            db.close();
        }
    }

    /**
     * The lines NewMariaDBFileWizard writes (through PropertiesHelper.saveToFile).
     */
    private File writeConnectionFile(String name, String password) throws Exception {
        // Insertion order is kept, so the comment header is written first and the keys follow in
        // the same order as the wizard writes them.
        Map<String, String> map = new LinkedHashMap<>();
        // The whole comment header is used as a key whose last line is "# Creation date". The date
        // plus a newline is its value, so the file gets the line "# Creation date=<date>" and then
        // a blank line.
        map.put("# Configuration file for MariaDB database\n"
                + "# Tipp: use the 'New EA MariaDB Configuration' wizard to test your connection configuration.\n#\n"
                + "# Created by MariaDB Configuration for EA Model Wizard.\n# Creation date", new Date() + "\n");
        map.put("server", MariaDBTestServer.SERVER);
        map.put("database", MariaDBTestServer.DATABASE);
        map.put("login", MariaDBTestServer.USER);
        // The password is stored encoded, and the drivers decode it with DatabaseHelper.dec when
        // they build the connection.
        map.put("password", DatabaseHelper.enc(password));
        // MariaDB files carry the MYSQL database type, which the first test reads back through
        // EAConnectionString.
        map.put("driver", EADatabaseType.MYSQL.name());
        map.put("connectionURLAddon", "");
        StringBuilder text = new StringBuilder();
        // Each entry becomes one "key=value" line, with no escaping of its characters.
        map.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The drivers as a standalone resource set passes them, with the fragment's driver. */
    private static Map<String, List<IDBDriver>> drivers() {
        // A new map is built for each call, so adding the fragment's driver here does not change
        // the map used by any other test.
        Map<String, List<IDBDriver>> drivers = TestDatabases.standaloneDrivers();
        // The fragment's driver is registered under the key "mariadb".
        drivers.put("mariadb", Arrays.asList(new MariaDBAccess()));
        return drivers;
    }

    private EAModelDB open(boolean readonly) throws Exception {
        return TestDatabases.open(connectionFile, readonly, drivers(), Collections.emptyMap());
    }

    @Test
    public void connectionFileLoadsUpToTheLicenceCheck() throws Exception {
        EAConnectionString connectionString = new EAConnectionString(connectionFile.getPath());
        assertEquals(EADatabaseType.MYSQL, connectionString.getEADatabaseType());
        assertEquals(MariaDBTestServer.SERVER, connectionString.getServer());
        assertEquals(MariaDBTestServer.DATABASE, connectionString.getInitialCatalog());

        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION,
                new EAResourceFactory());
        resourceSet.getLoadOptions().put(EAResource.OPTION_DB_DRIVER, drivers());
        // The resource factory registered for the EA file extension handles this load, and passing
        // true loads the resource right away.
        Resource resource = resourceSet.getResource(URI.createFileURI(connectionFile.getAbsolutePath()), true);

        assertTrue(resource instanceof EAResourceImpl);
        // The load must report exactly one error, which is the licence refusal.
        assertEquals(1, resource.getErrors().size());
        String refusal = resource.getErrors().get(0).getMessage();
        assertTrue(refusal, refusal.startsWith("Invalid or missing license for SYVILIA EA-Bridge: "));
        // The refusal also appears as the first content, an EClass whose name begins with the
        // error message.
        assertTrue(((EClass) resource.getContents().get(0)).getName().startsWith(refusal));
        // No factory context is adapted, because the model was never read past the check.
        assertNull(((EAResourceImpl) resource).adapt(EAFactoryContext.class, null));
        resource.unload();
    }

    @Test
    public void behindTheCheckTheFileConnectsThroughTheMariaDBDriver() throws Exception {
        db = open(true);
        assertEquals(MariaDBAccess.DRIVER_NAME, db.getCurrentDriver());
        assertTrue(db.isReadOnly());
        // The cast picks the String-condition overload, and a null condition selects every
        // package.
        assertEquals(Arrays.asList("Model"), db.selectList("t_package", (String) null, "Name"));
        // The statements go in as an array, and the result maps the named column label to its
        // value. The backticks quote Value, which MariaDB needs here.
        assertEquals("4.01", db.executeSql(
                new String[] { "select `Value` as v from usys_system where Property = 'Version'" }, "v").get("v"));
        // COUNT(*) is read through Number, so the check holds whatever numeric class the driver
        // returns.
        assertEquals(0, ((Number) db.selectSingle("t_object", null, "COUNT(*) as objects")).intValue());
    }

    @Test
    public void aWrongPasswordGivesTheDriversMessage() throws Exception {
        // The file is replaced before opening. Prefixing "wrong" makes the encoded password differ
        // from the server's.
        connectionFile = writeConnectionFile("wrong.mariadb.eap", "wrong" + MariaDBTestServer.PASSWORD);
        try {
            db = open(true);
            fail("connected with a wrong password");
        } catch (InvocationTargetException wrapped) { // TestDatabases calls EAConnection by reflection
            // The reflective call wraps the real failure, so the assertions check its cause.
            Throwable e = wrapped.getCause();
            assertTrue(String.valueOf(e), e instanceof IllegalStateException
                    && e.getMessage().startsWith("Could not create a database connection for "));
            // The nested cause is the driver's own refusal, and its message names the configured
            // user.
            assertTrue(String.valueOf(e.getCause()), e.getCause() != null
                    && e.getCause().getMessage().contains("Access denied for user '" + MariaDBTestServer.USER + "'"));
        }
    }

    @Test
    public void insertSelectUpdateDelete() throws Exception {
        db = open(false);
        // insert with a key column returns the generated Object_ID. Rows go in as B, A, C, so the
        // ordered reads below cannot just follow insertion order.
        int b = insertObject("Class", "B", 2);
        int a = insertObject("Class", "A", 1);
        int c = insertObject("Package", "C", 1);
        assertNotEquals(a, b);

        List<Map<String, Object>> rows = db.select("t_object", "Object_Type='Class'", "Name", "Note", "Object_ID as id");
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("A", "B", "C"), db.selectListOrdered("t_object", null, new String[] { "Name" }, "Name"));
        assertEquals("C", db.selectSingleOrdered("t_object", null, new String[] { "Name DESC" }, "Name"));
        // The key is compared with a boxed int, so the driver must return Object_ID as an Integer
        // for this to pass.
        assertEquals(a, db.selectSingleRow("t_object", "Name='A'", "Object_ID", "TPos").get("Object_ID"));
        // With table aliases, the result keys are the column labels exactly as written: "pkg" and
        // "o.Name".
        assertEquals(Arrays.asList(map("pkg", "Model", "o.Name", "A")), db.select("t_object o, t_package p",
                "o.Package_ID=p.Package_ID AND o.Name='A'", "p.Name as pkg", "o.Name"));

        // Rows A and C both have TPos 1, so two rows change. The null value sets Alias to NULL.
        assertEquals(2, db.update("t_object", "TPos=1", map("Note", "changed", "TPos", 3, "Alias", null)));
        assertEquals("changed", db.selectSingle("t_object", "Name='A'", "Note"));

        db.delete("t_object", "Name='A'");
        // The list joined by the separator fills %s, so for b=5 and c=7 the condition becomes
        // Object_ID IN (5,7).
        db.delete("t_object", new Where("Object_ID IN (%s)", Arrays.asList(b, c), ","));
        assertEquals(0, ((Number) db.selectSingle("t_object", null, "COUNT(*) as n")).intValue());
    }

    @Test
    public void insertRowsAndWhere() throws Exception {
        db = open(false);
        List<String> columns = Arrays.asList("XrefID", "Name", "Client", "Description");
        List<List<Object>> rows = Arrays.asList(Arrays.asList("{x1}", "Stereotypes", "{a}", "@STEREO;Name=s;"),
                Arrays.asList("{x2}", "Stereotypes", "{b}", null), Arrays.asList("{x3}", "MOFProps", "{c}", "p"));
        // With a null key column, insert returns one update count per row, here 1+1+1.
        assertEquals(3, Arrays.stream(db.insert("t_xref", null, columns, rows)).sum());
        // With a key column named, insert returns the generated keys instead, one per row, in row
        // order.
        int[] ids = db.insert("t_objectproperties", "PropertyID", Arrays.asList("Object_ID", "Property"),
                Arrays.asList(Arrays.asList(1, "p1"), Arrays.asList(1, "p2")));
        assertEquals(ids[0] + 1, ids[1]);

        // The quotes sit in the format and the separator, so the clause becomes Client IN
        // ('{a}','{b}').
        Where clients = new Where("Client IN ('%s')", Arrays.asList("{a}", "{b}"), "','");
        assertEquals(2, db.select("t_xref", clients, "XrefID", "Description").size());
        db.delete("t_xref", clients);
        // Of the three rows, only {x3} was not matched by the two clients and so survives the
        // delete.
        assertEquals(Arrays.asList("{x3}"), db.selectList("t_xref", (Where) null, "XrefID"));
    }

    @Test
    public void commitKeepsAndCloseDropsChanges() throws Exception {
        db = open(false);
        insertObject("Class", "kept", 0);
        // Only rows inserted before the commit survive.
        assertTrue(db.commit());
        insertObject("Class", "dropped", 0);
        // Closing without a commit discards the second insert, so reopening read-only finds only
        // "kept".
        db.close();
        db = open(true);
        assertEquals(Arrays.asList("kept"), db.selectList("t_object", (String) null, "Name"));
    }

    @Test
    public void columnTypesAndConnection() throws Exception {
        db = open(false);
        // The column type comes back as an upper-case SQL type name.
        assertEquals("VARCHAR", db.getColumnType("t_attributetag", "VALUE"));
        // The alter statement uses MySQL MODIFY syntax, with the column in backticks.
        assertEquals("ALTER TABLE t_attributetag MODIFY `VALUE` MEDIUMTEXT",
                db.sqlAlterTable("t_attributetag", "VALUE", "MEDIUMTEXT"));
        assertTrue(db.supportsTransactions());
        // After the reset the connection is usable again, as the following select shows.
        assertTrue(db.resetConnection());
        assertEquals(Arrays.asList("Model"), db.selectList("t_package", (String) null, "Name"));
    }

    private int insertObject(String type, String name, int tpos) throws Exception {
        // The generated Object_ID is returned. Booleans and nulls are passed as they are, and the
        // date is formatted by the database access.
        return db.insert("t_object", "Object_ID", map("Object_Type", type, "Name", name, "TPos", tpos, "Package_ID", 1,
                "IsLeaf", Boolean.TRUE, "Alias", null, "CreatedDate", db.formatDate(new Date())));
    }

    /**
     * The arguments alternate key, value, key, value. Keys must be Strings, and an odd count fails
     * on the last missing value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
