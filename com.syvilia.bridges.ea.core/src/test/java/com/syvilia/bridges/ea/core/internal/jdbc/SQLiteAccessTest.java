/*
 * Checks that SQLiteAccess opens a SQLite model built by TestDatabases and reads its root package,
 * and that it refuses both a missing file and an Access .eap file with SQLException. Both tests
 * open connections through connect, so they share one way of building the connection string.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLiteAccessTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SQLiteAccess driver = new SQLiteAccess();

    @Test
    public void opensModelFile() throws Exception {
        File model = TestDatabases.newSQLiteModel(new File(folder.getRoot(), "model.qea"));
        // The test takes null as the answer of a driver that can be used; testConnection below is
        // held to the same.
        assertNull(driver.checkDriverAvailability());
        try (Connection connection = connect(model);
                ResultSet rs = connection.createStatement().executeQuery("SELECT Name FROM t_package")) {
            // The template holds a single root package named Model, so only the first row is read.
            rs.next();
            assertEquals("Model", rs.getString(1));
        }
        assertNull(driver.testConnection(null, model.getPath(), null, null, null));
    }

    @Test
    public void refusesFilesThatAreNoSQLiteModels() throws Exception {
        File missing = new File(folder.getRoot(), "missing.qea");
        // One path does not exist and the other is a real file of the wrong kind; createConnection
        // must fail on each.
        for (File file : new File[] { missing, TestDatabases.EMPTY_EAP }) {
            try {
                connect(file).close();
                fail("connected to " + file);
            } catch (SQLException e) {
                // expected
            }
        }
        // A plain SQLite open creates a missing file, so this checks that the failed attempt left
        // nothing behind.
        assertFalse(missing.exists());
    }

    private Connection connect(File model) throws Exception {
        // Every connection gets an empty option map and the model path as its connection string.
        return driver.createConnection(new EAConnectionString(model.getPath()), null, null, Collections.emptyMap());
    }
}
