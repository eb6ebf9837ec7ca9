/*
 * Runs the model layer over a cloud connection to a CloudServer that serves SQLite files from a
 * temporary folder. Setup builds demo.qea from the template script, starts the server and writes
 * demo.eap, a shortcut holding the connection string. The tests load the shortcut as an EMF
 * resource, read and write through an EAModelDB opened by TestDatabases, and compare a UML model
 * loaded over the cloud with the same file loaded directly. Writes are checked by reopening
 * read-only, so they must reach the served file.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.cloud.server.CloudServer;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.jdbc.CloudAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.test.utils.TestModelHelper;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;
import com.syvilia.bridges.ea.uml.internal.factories.EAUMLContentFactory;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A model on the stand-in cloud server (a SQLite model made from core's template script), reached
 * through a shortcut file holding its cloud connection string: a load ends at the licence check;
 * behind the check (core's TestDatabases) EAModelDB reads and writes it over the cloud connection.
 */
public class CloudModelTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static CloudServer server;
    private static File shortcut;

    @BeforeClass
    public static void startServer() throws Exception {
        // The template is copied out of the class path into a file because runScript takes a File.
        File script = FOLDER.newFile("empty.sql");
        try (InputStream in = EAResourceImpl.class.getResourceAsStream("/template/empty.sql")) {
            Files.write(script.toPath(), in.readAllBytes());
        }
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + FOLDER.getRoot() + "/demo.qea")) {
            TestDatabases.runScript(sqlite, script, true);
        }
        // The server serves the whole temporary folder, so demo.qea here and small.qea, made later
        // in the same folder, can each be named as a Data Source.
        server = CloudServer.start(FOLDER.getRoot().toPath(), 0);
        shortcut = FOLDER.newFile("demo.eap");
        // The shortcut's whole content is the connection string; Data Source demo matches the file
        // demo.qea.
        Files.write(shortcut.toPath(), ("demo --- ;Connect=Cloud=protocol:http,address:127.0.0.1,port:" + server.getPort()
                + ";Data Source=demo;").getBytes(StandardCharsets.UTF_8));
        // the cloud's backend driver for "SL3"
        EAConnection.DB_DRIVERS.put("sqlite", Collections.singletonList(new SQLiteAccess()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loadEndsAtTheLicenceCheck() throws Exception {
        ResourceSet resourceSet = new ResourceSetImpl();
        // Mapping the factory to the extension and passing CloudAccess as the driver option make
        // the resource set load the shortcut over the cloud.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION, new EAResourceFactory());
        resourceSet.getLoadOptions().put(EAResource.OPTION_DB_DRIVER, new CloudAccess());

        Resource resource = resourceSet.getResource(URI.createFileURI(shortcut.getAbsolutePath()), true);

        // A refused load reports exactly one error. It also leaves one EClass in the contents,
        // named with the refusal text followed by LICENSE_HINT.
        assertEquals(1, resource.getErrors().size());
        String refusal = resource.getErrors().get(0).getMessage();
        assertTrue(refusal, refusal.startsWith("Invalid or missing license for SYVILIA EA-Bridge: "));
        assertEquals(1, resource.getContents().size());
        assertEquals(refusal + EAResourceImpl.LICENSE_HINT, ((EClass) resource.getContents().get(0)).getName());
    }

    @Test
    public void modelDBReadsAndUpdatesRows() throws Exception {
        EAModelDB db = open(false);
        try {
            assertEquals(CloudAccess.DRIVER_NAME, db.getCurrentDriver());
            // The cloud connection reports no transaction support, yet commit below still returns
            // true.
            assertFalse(db.supportsTransactions());
            // This is template content: one package named Model, and version 4.01 in usys_system.
            assertEquals(Arrays.asList("Model"), db.selectList("t_package", (String) null, "Name"));
            assertEquals("4.01", db.executeSql(
                    new String[] { "select Value as v from usys_system where Property = 'Version'" }, "v").get("v"));

            Integer a = db.insert("t_object", "Object_ID", map("Object_Type", "Class", "Name", "A", "Package_ID", 1));
            Integer b = db.insert("t_object", "Object_ID", map("Object_Type", "Class", "Name", "B", "Package_ID", 1));
            // Two inserts in a row get consecutive keys, so b equals a plus one.
            assertEquals(b.intValue(), a + 1);
            assertEquals(Arrays.asList(a), db.selectList("t_object", "Name='A'", "Object_ID"));
            assertEquals(1, db.update("t_object", "Name='A'", map("Note", "line 1\nline 2: <&> \"quoted\"", "Alias", null)));
            // Alias was set to null and is missing from the row map, so select leaves out null
            // columns; Note keeps its newline and special characters.
            assertEquals(Arrays.asList(map("Name", "A", "Note", "line 1\nline 2: <&> \"quoted\"")),
                    db.select("t_object", "Name='A'", "Name", "Note", "Alias"));
            // With table aliases, the result keys are the column alias pkg or the qualified name
            // o.Name, exactly as written in the select list.
            assertEquals(Arrays.asList(map("pkg", "Model", "o.Name", "B")),
                    db.select("t_object o, t_package p", "o.Package_ID=p.Package_ID AND o.Name='B'", "p.Name as pkg", "o.Name"));
            db.delete("t_object", "Name='B'");
            assertTrue(db.commit());
        } finally {
            db.close();
        }
        // written to the server's model
        EAModelDB reopened = open(true);
        try {
            // Only A remains, because B was deleted and the template has no objects.
            assertEquals(Arrays.asList("A"), reopened.selectList("t_object", (String) null, "Name"));
        } finally {
            reopened.close();
        }
    }

    @Test
    public void multiRowInsertWritesEveryRow() throws Exception {
        EAModelDB db = open(false);
        try {
            // The column-list form inserts several rows in one call and gives one count per row.
            int[] counts = db.insert("t_xref", null, Arrays.asList("XrefID", "Name", "Client"), Arrays.asList(
                    Arrays.asList("{X1}", "Stereotypes", "{MULTI}"), Arrays.asList("{X2}", "Stereotypes", "{MULTI}")));
            assertEquals(2, counts.length);
            assertTrue(db.commit());
        } finally {
            db.close();
        }
        EAModelDB reopened = open(true);
        try {
            // Reading back both ids, ordered by XrefID, shows that both rows reached the server.
            assertEquals(Arrays.asList("{X1}", "{X2}"),
                    reopened.selectListOrdered("t_xref", "Client='{MULTI}'", new String[] { "XrefID" }, "XrefID"));
        } finally {
            reopened.close();
        }
    }

    @Test
    public void columnsOfOneNameReadTheirOwnValues() throws Exception {
        EAModelDB db = open(false);
        try {
            db.insert("t_xref", null, map("XrefID", "{J}", "Name", "Stereotypes", "Type", "element property", "Client", "{JOIN}"));
            // t_package and t_xref both have a Name column. Each qualified key must hold its own
            // table's value, Model and Stereotypes, and not one value copied over the other.
            assertEquals(Arrays.asList(map("p.Name", "Model", "x.Name", "Stereotypes", "x.Type", "element property")),
                    db.select("t_package p, t_xref x", "x.Client='{JOIN}'", "p.Name", "x.Name", "x.Type"));
        } finally {
            db.close();
        }
    }

    @Test
    public void umlModelLoadsAndSavesOverTheCloudAsLocally() throws Exception {
        // The same small model is first loaded directly from its file to get a reference dump.
        File small = UMLTestRepositories.newRepository(new File(FOLDER.getRoot(), "small.qea"));
        UMLTestRepositories.fillSmallModel(small);
        EAResourceImpl local = UMLTestRepositories.connect(small, true);
        String dump;
        try {
            UMLTestRepositories.load(local);
            dump = TestModelHelper.printResource(local, "small").toString();
        } finally {
            local.unload();
        }

        File smallShortcut = FOLDER.newFile("small.eap");
        Files.write(smallShortcut.toPath(), ("small --- ;Connect=Cloud=protocol:http,address:127.0.0.1,port:"
                + server.getPort() + ";Data Source=small;").getBytes(StandardCharsets.UTF_8));
        // The cloud resource is opened writable through the new shortcut, with a fresh
        // CloudAccess.
        EAResourceImpl cloud = ConnectedResourceHelper.connect("small.eap", new EAUMLContentFactory(),
                TestDatabases.open(smallShortcut, false, new CloudAccess(), Collections.emptyMap()));
        EAResourceUMLUtils.initStandaloneResourceSet(cloud.getResourceSet());
        try {
            UMLTestRepositories.load(cloud);
            assertEquals(0, cloud.getErrors().size());
            // Loaded over the cloud, the model must print exactly as it did when loaded locally.
            assertEquals(dump, TestModelHelper.printResource(cloud, "small").toString());
            Package domain = (Package) cloud.adapt(EAFactoryContext.class, null).getElementForGuid(UMLTestRepositories.DOMAIN_GUID);
            Stereotype entity = domain.getOwnedType("Person").getAppliedStereotypes().get(0);
            // A new class Order gets the stereotype already applied to Person, and the save goes
            // back over the cloud connection.
            domain.createOwnedClass("Order", false).applyStereotype(entity);
            cloud.save(null);
            assertEquals(0, cloud.getErrors().size());
        } finally {
            cloud.unload();
        }

        // Reopening the file directly shows that the saved class and its entity stereotype reached
        // the file.
        local = UMLTestRepositories.connect(small, true);
        try {
            UMLTestRepositories.load(local);
            Package domain = (Package) local.adapt(EAFactoryContext.class, null).getElementForGuid(UMLTestRepositories.DOMAIN_GUID);
            assertEquals("[entity]", domain.getOwnedType("Order").getAppliedStereotypes().stream()
                    .map(Stereotype::getName).collect(Collectors.toList()).toString());
        } finally {
            local.unload();
        }
    }

    @Test
    public void badSqlReportsTheServerMessage() throws Exception {
        EAModelDB db = open(true);
        try {
            // The missing table fails on the server, and the SQLException carries the server's
            // SQLite message.
            db.select("no_such_table", (String) null, "Name");
            fail("select from a missing table must fail");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("A server-side error occurred: "));
            assertTrue(e.getMessage(), e.getMessage().contains("no such table: no_such_table"));
        } finally {
            db.close();
        }
    }

    /** Each open needs its own CloudAccess: one instance serves one cloud connection. */
    private static EAModelDB open(boolean readonly) throws Exception {
        // readonly chooses a read-only or a writable open; no further options are passed.
        return TestDatabases.open(shortcut, readonly, new CloudAccess(), Collections.emptyMap());
    }

    /**
     * Builds an ordered map from alternating keys and values. Keys must be Strings and null values
     * are kept; an odd argument count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
