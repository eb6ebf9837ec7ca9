/*
 * Runs the same EAModelDB tests twice, once on a new SQLite model and once on a copy of the empty
 * .eap. Before each test open builds a fresh file under a temporary folder and opens it writable
 * with the standalone drivers, and close releases it afterwards, so no test sees another's rows.
 * The tests cover queries with and without ordering, inserts with generated keys, updates, deletes
 * by plain text or by Where, commit and close, and column metadata.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * EAModelDB on a SQLite model made from template/empty.sql and on a copy of template/empty.eap,
 * each opened with the drivers that a standalone resource set passes.
 */
@RunWith(Parameterized.class)
public class EAModelDBTest {

    @Parameters(name = "{0}")
    public static Object[] models() {
        // Each value is the model file's extension and decides in open how the model is made.
        return new Object[] { "qea", "eap" };
    }

    @Parameter
    public String kind;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File model;
    private EAModelDB db;

    @Before
    public void open() throws Exception {
        model = new File(folder.getRoot(), "model." + kind);
        if ("qea".equals(kind)) {
            TestDatabases.newSQLiteModel(model);
        } else {
            // The template is copied, because the tests write to the model.
            Files.copy(TestDatabases.EMPTY_EAP.toPath(), model.toPath());
        }
        db = open(false);
    }

    @After
    public void close() {
        db.close();
    }

    private EAModelDB open(boolean readonly) throws Exception {
        // Opens with the standalone drivers and an empty option map;
        // commitKeepsAndCloseDropsChanges reopens read-only through this.
        return TestDatabases.open(model, readonly, TestDatabases.standaloneDrivers(), Collections.emptyMap());
    }

    @Test
    public void licenceStandInRefusesConnection() throws Exception {
        try {
            // Built directly instead of through TestDatabases, the database refuses to connect;
            // the test expects an IllegalStateException whose message starts with the licence
            // text.
            new EAModelDB(model.getPath(), true, null, null, new SQLiteAccess(), null);
            fail("connected without licence");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid or missing license for SYVILIA EA-Bridge"));
        }
    }

    @Test
    public void emptyModel() throws Exception {
        // The driver follows the file kind: SQLite for qea, HXTT for eap.
        assertEquals("qea".equals(kind) ? SQLiteAccess.DRIVER_NAME : HXTTAccess.DRIVER_NAME, db.getCurrentDriver());
        // The count comes back as a Number whose class may differ between drivers, hence the cast
        // before intValue.
        assertEquals(0, ((Number) db.selectSingle("t_object", null, "COUNT(*) as objects")).intValue());
        assertEquals(Arrays.asList("Model"), db.selectList("t_package", (String) null, "Name"));
        // executeSql runs the statements and returns a row keyed by column alias; the template's
        // version row reads "4.01".
        assertEquals("4.01", db.executeSql(
                new String[] { "select Value as v from usys_system where Property = 'Version'" }, "v").get("v"));
        // A query with no match gives null from both the single-value and the single-row call.
        assertNull(db.selectSingle("t_object", "Object_ID=1", "Name"));
        assertNull(db.selectSingleRow("t_object", "Object_ID=1", "Name", "Note"));
    }

    @Test
    public void insertSelectUpdateDelete() throws Exception {
        // Inserted out of name order, B (TPos 2), A (TPos 1), C (TPos 1), so the ordered queries
        // below must actually sort.
        int b = insertObject("Class", "B", 2);
        int a = insertObject("Class", "A", 1);
        int c = insertObject("Package", "C", 1);
        assertNotEquals(a, b);

        List<Map<String, Object>> rows = db.select("t_object", "Object_Type='Class'", "Name", "Note", "Object_ID as id");
        assertEquals(2, rows.size());
        // The Note column is null for these rows and is absent from the map, while the alias "id"
        // replaces Object_ID as the key.
        assertEquals(Arrays.asList("Name", "id"), new ArrayList<>(rows.get(0).keySet()));
        assertEquals(Arrays.asList("A", "B", "C"), db.selectListOrdered("t_object", null, new String[] { "Name" }, "Name"));
        // Sorted by TPos then Name descending: C and A share TPos 1, C first, then B with TPos 2,
        // giving C, A, B.
        assertEquals(Arrays.asList("C", "A", "B"), column(db.selectOrdered("t_object", null, new String[] { "TPos", "Name DESC" }, "Name"), "Name"));
        assertEquals("C", db.selectSingleOrdered("t_object", null, new String[] { "Name DESC" }, "Name"));
        assertEquals(2, db.selectDistinct("t_object", null, "Object_Type").size());
        assertEquals(Arrays.asList("Package", "Class"), column(db.selectDistinctOrdered("t_object", null,
                new String[] { "Object_Type DESC" }, "Object_Type"), "Object_Type"));
        // The key comes back as an Integer equal to the id insert returned, so assertEquals of the
        // boxed values holds.
        assertEquals(a, db.selectSingleRow("t_object", "Name='A'", "Object_ID", "TPos").get("Object_ID"));
        // An aliased column is keyed by its alias (pkg); an unaliased one keeps the text as
        // written (o.Name).
        assertEquals(Arrays.asList(map("pkg", "Model", "o.Name", "A")), db.select("t_object o, t_package p",
                "o.Package_ID=p.Package_ID AND o.Name='A'", "p.Name as pkg", "o.Name"));

        // A and C have TPos 1, so two rows change; the map mixes a string, an int and a null
        // value.
        assertEquals(2, db.update("t_object", "TPos=1", map("Note", "changed", "TPos", 3, "Alias", null)));
        assertEquals("changed", db.selectSingle("t_object", "Name='A'", "Note"));

        db.delete("t_object", "Name='A'");
        // %s is replaced by the values joined with ",", giving Object_ID IN (b,c).
        db.delete("t_object", new Where("Object_ID IN (%s)", Arrays.asList(b, c), ","));
        assertEquals(0, ((Number) db.selectSingle("t_object", null, "COUNT(*) as n")).intValue());
    }

    @Test
    public void insertRowsAndWhere() throws Exception {
        List<String> columns = Arrays.asList("XrefID", "Name", "Client", "Description");
        List<List<Object>> rows = Arrays.asList(Arrays.asList("{x1}", "Stereotypes", "{a}", "@STEREO;Name=s;"),
                Arrays.asList("{x2}", "Stereotypes", "{b}", null), Arrays.asList("{x3}", "MOFProps", "{c}", "p"));
        // Without a key column, insert returns one update count per row; the null Description is
        // stored as well.
        assertArrayEquals(new int[] { 1, 1, 1 }, db.insert("t_xref", null, columns, rows));
        // With PropertyID as the key column, insert returns the generated keys, which come one
        // after another.
        int[] ids = db.insert("t_objectproperties", "PropertyID", Arrays.asList("Object_ID", "Property"),
                Arrays.asList(Arrays.asList(1, "p1"), Arrays.asList(1, "p2")));
        assertEquals(ids[0] + 1, ids[1]);

        // Joining with "','" inside the quoted pattern gives Client IN ('{a}','{b}').
        Where clients = new Where("Client IN ('%s')", Arrays.asList("{a}", "{b}"), "','");
        assertEquals(2, db.select("t_xref", clients, "XrefID", "Description").size());
        assertEquals(Arrays.asList("{c}"), db.selectList("t_xref", new Where("Name='%s'", Arrays.asList("MOFProps"), ""), "Client"));
        db.delete("t_xref", clients);
        // Only x3 is left; the cast picks the Where overload for the null condition.
        assertEquals(Arrays.asList("{x3}"), db.selectList("t_xref", (Where) null, "XrefID"));
    }

    @Test
    public void whereTooComplexRunsInParts() throws Exception {
        int id = insertObject("Class", "A", 0);
        List<String> conditions = new ArrayList<>();
        // Of the 1500 ids only the first exists, so however the condition is run, select and
        // selectList must yield exactly one row and delete must remove it.
        for (int i = 0; i < 1500; i++) {
            conditions.add("Object_ID=" + (id + i));
        }
        Where where = new Where("%s", conditions, " OR ");
        assertEquals(1, db.select("t_object", where, "Name").size());
        assertEquals(Arrays.asList("A"), db.selectList("t_object", where, "Name"));
        db.delete("t_object", where);
        assertEquals(0, ((Number) db.selectSingle("t_object", null, "COUNT(*) as n")).intValue());
    }

    @Test
    public void commitKeepsAndCloseDropsChanges() throws Exception {
        insertObject("Class", "kept", 0);
        // After the commit, the next insert is never committed; close then reopening read-only
        // shows it gone.
        assertTrue(db.commit());
        insertObject("Class", "dropped", 0);
        db.close();
        db = open(true);
        assertEquals(Arrays.asList("kept"), db.selectList("t_object", (String) null, "Name"));
    }

    @Test
    public void columnTypesAndConnection() throws Exception {
        // The type is found whether or not the reserved word VALUE is quoted.
        assertEquals("VARCHAR", db.getColumnType("t_attributetag", "\"VALUE\""));
        assertEquals("VARCHAR", db.getColumnType("t_attributetag", "VALUE"));
        // Only the statement text is built, identical for both drivers.
        assertEquals("ALTER TABLE t_attributetag ALTER COLUMN \"VALUE\" LONGVARCHAR(1000)",
                db.sqlAlterTable("t_attributetag", "\"VALUE\"", "LONGVARCHAR(1000)"));
        assertTrue(db.supportsTransactions());
        // The connection still serves queries after a reset.
        assertTrue(db.resetConnection());
        assertEquals(Arrays.asList("Model"), db.selectList("t_package", (String) null, "Name"));
    }

    private int insertObject(String type, String name, int tpos) throws Exception {
        // Returns the generated Object_ID; a Boolean, a null and a formatted date show that mixed
        // value types are written.
        return db.insert("t_object", "Object_ID", map("Object_Type", type, "Name", name, "TPos", tpos, "Package_ID", 1,
                "IsLeaf", Boolean.TRUE, "Alias", null, "CreatedDate", db.formatDate(new Date())));
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(key)));
        return values;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        // LinkedHashMap keeps the pairs in argument order, which the key order check relies on; an
        // odd argument count throws ArrayIndexOutOfBoundsException.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
