/*
 * Exercises a JDBC connection made by CloudAccess against a CloudServer that serves a SQLite file
 * from a temporary folder. The class setup writes the file and starts the server once. The connect
 * helper builds a Connection from a cloud connection string that carries the server's port. Each
 * test runs statements through that connection and checks the values, keys, row counts and error
 * text that come back.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.cloud.server.CloudServer;
import com.syvilia.bridges.ea.core.internal.jdbc.CloudAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.EACloudConnection;
import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A cloud connection (CloudAccess, EACloudDriver, EACloudConnection) to the stand-in cloud server,
 * which serves a SQLite model; the backend driver for "SL3" is SQLiteAccess.
 */
public class CloudAccessTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The table and its one row are written before the server starts, so Object_ID 1 exists
        // and the next autoincrement key is 2.
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + FOLDER.getRoot() + "/model.qea")) {
            sqlite.createStatement().executeUpdate("CREATE TABLE t_object (Object_ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Note TEXT, ModifiedDate DATETIME)");
            PreparedStatement insert = sqlite.prepareStatement("INSERT INTO t_object (Name, ModifiedDate) VALUES (?, ?)");
            insert.setString(1, "Class1");
            insert.setString(2, "2024-05-01 10:20:30");
            insert.executeUpdate();
        }
        // Port 0 is passed here, and connect reads the port actually in use back from getPort.
        server = CloudServer.start(FOLDER.getRoot().toPath(), 0);
        // The SQLite backend is looked up under the key sqlite; connect checks that CloudAccess
        // ends up with this SQLiteAccess.
        EAConnection.DB_DRIVERS.put("sqlite", Collections.singletonList(new SQLiteAccess()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Connection connect() throws Exception {
        CloudAccess access = new CloudAccess();
        Connection connection = access.createConnection(new EAConnectionString(
                "model --- ;Connect=Cloud=protocol:http,address:127.0.0.1,port:" + server.getPort() + ";Data Source=model;"), null, null, null);
        assertTrue(connection instanceof EACloudConnection);
        assertTrue(access.getBackendDriver() instanceof SQLiteAccess);
        return connection;
    }

    @Test
    public void queryAndUpdate() throws Exception {
        try (Connection connection = connect()) {
            assertTrue(connection.isValid(5));

            PreparedStatement update = connection.prepareStatement("update t_object set Name = ?, Note = ? where Object_ID = 1");
            update.setString(1, "Renamed");
            // A newline, angle brackets, an ampersand and quotes must survive the trip to the
            // server and back through the row-set XML; the select below checks this.
            update.setString(2, "line 1\nline 2: <&> \"quoted\"");
            assertEquals(1, update.executeUpdate());

            // Naming Object_ID asks for the generated key; because one row is already present, the
            // key comes back as 2.
            PreparedStatement insert = connection.prepareStatement("insert into t_object (Name, Note) values (?, ?)", new String[] { "Object_ID" });
            insert.setString(1, "Class2");
            insert.setNull(2, Types.VARCHAR);
            assertEquals(1, insert.executeUpdate());
            ResultSet keys = insert.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));

            ResultSet rows = connection.createStatement().executeQuery("select Object_ID, Name, Note, ModifiedDate from t_object order by Object_ID");
            assertTrue(rows.next());
            // getObject gives typed values: an Integer for the key and a Timestamp for the
            // DATETIME column, not their text.
            assertEquals(1, rows.getObject("Object_ID"));
            assertEquals("Renamed", rows.getObject("Name"));
            assertEquals("line 1\nline 2: <&> \"quoted\"", rows.getObject("Note"));
            assertEquals(Timestamp.valueOf("2024-05-01 10:20:30"), rows.getObject("ModifiedDate"));
            assertTrue(rows.next());
            assertEquals("Class2", rows.getObject("Name"));
            // The null set on insert reads back as null, not as an empty string.
            assertNull(rows.getObject("Note"));
            assertFalse(rows.next());

            // This delete is expected to report -1 rather than a row count. Its effect is
            // therefore checked by the count query that follows: one row is left, since only
            // Class2 had a null Note.
            assertEquals(-1, connection.createStatement().executeUpdate("delete from t_object where Note is null"));
            ResultSet count = connection.createStatement().executeQuery("select count(*) as n from t_object");
            assertTrue(count.next());
            assertEquals(1, count.getObject("n"));
        }
    }

    @Test
    public void sqlErrorComesBackAsServerMessage() throws Exception {
        try (Connection connection = connect()) {
            connection.createStatement().executeQuery("select * from no_such_table");
            fail("query of a missing table must fail");
        } catch (SQLException e) {
            // The server's SQLite message is wrapped in a fixed prefix and carries the SQL state
            // EA-1.
            assertTrue(e.getMessage(), e.getMessage().startsWith("A server-side error occurred: "));
            assertTrue(e.getMessage(), e.getMessage().contains("no such table: no_such_table"));
            assertEquals("EA-1", e.getSQLState());
        }
    }
}
