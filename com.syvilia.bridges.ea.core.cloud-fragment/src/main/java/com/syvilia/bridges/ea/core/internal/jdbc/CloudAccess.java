package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.resource.EADBDrivers;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The cloud driver only serves as a delegating wrapper sitting on top of the backend driver for the actual database.
 * These functions are handled in here:
 *
 *  - Raw index(Of) queries must be adapted to the particular SQL variant
 */

public class CloudAccess extends AbstractDBAccess {

    public static final String DRIVER_NAME = "Pro Cloud database driver";

    /**
     * Loaded by name, so renaming or moving that class needs this string updated too.
     */
    private static final String DRIVER_CLASS = "com.syvilia.bridges.ea.core.internal.jdbc.EACloudDriver";
    private static final String MISSING_DRIVER = "The Pro Cloud database driver could not be found. Please make sure it is installed properly.";

    // can only be set when, the connection string characterizes a cloud
    private ITestableDBDriver backendDriver;

    //The maximum number of simultaneous queries that the client can run against the cloud server at the same time
    private int maxSimultaneousQueries = 1;


    /**
     * The cloud access is a wrapper: schema, base model and SQL dialect come from the backend
     * driver chosen at connect time.
     */
    public CloudAccess() {
        super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, EAConnectionString.EADatabaseType.CLOUD.dbType, 0);
    }

    /**
     * Like the other delegating methods, this needs createConnection to have set the backend
     * driver from a cloud connection first. Before that the backend is null.
     */
    @Override
    public boolean containsOnlyDefaultTables(List<String> tables) {
        return getBackendDriver().containsOnlyDefaultTables(tables);
    }

    @Override
    protected String getSchemaSqlFileName() {
        // Schema creation goes entirely through applySchema, which hands it to the backend driver,
        // so no file name exists here.
        throw new UnsupportedOperationException("Should never be called; use applySchema(Connection) instead!");
    }

    @Override
    protected String getBaseModelSqlFileName() {
        throw new UnsupportedOperationException("Should never be called; use initBaseModel(Connection) instead!");
    }

    @Override
    public void applySchema(Connection connection) throws IOException, SQLException {
        getBackendDriver().applySchema(connection);
    }

    @Override
    public void initBaseModel(Connection connection) throws IOException, SQLException {
        getBackendDriver().initBaseModel(connection);
    }

    @Override
    public Connection createConnection(EAConnectionString connectionString, String username, String password, Map<Object, Object> kvarargs) throws ClassNotFoundException, SQLException {
        // Non-cloud connections are returned unchanged and leave the backend driver unset.
        final Connection conn = super.createConnection(connectionString, username, password, kvarargs);
        if (conn instanceof EACloudConnection) {
            // One instance serves one cloud connection. A second cloud connection throws instead
            // of replacing the backend.
            if (backendDriver != null) {
                closeQuietly(conn);
                throw new IllegalStateException("This driver instance has already been connected before!");
            }

            try {
                backendDriver = getBackendDriver(conn);
                maxSimultaneousQueries = getMaxSimQueries(conn);
            } catch (SQLException e) {
                closeQuietly(conn);
                // SQLException is wrapped because this signature only allows
                // ClassNotFoundException.
                throw new RuntimeException("Failed to configure cloud connection: " + connectionString, e);
            } catch (ClassNotFoundException | RuntimeException e) {
                closeQuietly(conn);
                throw e;
            }
        }
        return conn;
    }

    public ITestableDBDriver getBackendDriver() {
        return backendDriver;
    }

    private static void closeQuietly(Connection conn) {
        try {
            conn.close();
        } catch (SQLException ignored) {
            // the original failure is reported instead
        }
    }

    private ITestableDBDriver getBackendDriver(Connection conn) throws ClassNotFoundException, SQLException {
        //Derive the backend driver by asking the cloud about the correct driver for its type of database
        EAConnectionString.EADatabaseType dbType = ((EACloudConnection) conn).getDatabaseType();
        if (dbType == null) {
            throw new SQLException("Failed to get database type from cloud connection: " + conn);
        }

        //Get a driver wrapper for this database type
        List<IDBDriver> list =  EADBDrivers.getDriver(dbType);

        if (list == null || list.isEmpty()) {
            throw new ClassNotFoundException("Failed to get DB wrapper for: " + conn);
        }

        // The first registered driver for the type wins. It must implement ITestableDBDriver, or
        // the cast throws.
        return (ITestableDBDriver) list.get(0);
    }

    private int getMaxSimQueries(Connection conn) throws SQLException {
        //Get number of simultaneous queries
        String simQ = ((EACloudConnection) conn).getServerInfo().get("DBMAN_DEFAULTMAXSIMQUERIES");

        // A missing or non-numeric value falls back to 1. Surrounding spaces also fail the match,
        // so " 4" gives 1, while "0" is accepted as 0.
        if (simQ == null || simQ.trim().isEmpty() || !simQ.matches("\\d+")) {
            return 1;
        }

        return Integer.parseInt(simQ);
    }

    @Override
    public ITestableDBDriver.ConnectionUrl buildConnectionUrl(String user, String password, String host, String database, String connectionURLAddon, Map<Object, Object> kvarargs) {
        if (connectionURLAddon != null && !connectionURLAddon.isEmpty()) {
            System.out.println("CloudAccess.buildConnectionUrl(): ignoring connection URL addon '" + connectionURLAddon + "'");
        }

        //The connection URL addon is not used for the cloud
        StringBuilder builder = new StringBuilder();
        builder.append("eacloud:");
        builder.append("//");
        builder.append(host);
        builder.append('/');
        builder.append(database);

        if (user!= null) {
            builder.append("?user=");
            builder.append(user);
            builder.append("&password=");
            builder.append(password != null ? password : "");
        }
        return new ITestableDBDriver.ConnectionUrl(builder.toString(), user, password);
    }

    /**
     * Builds a sql-expression of the format INDEXOF("string", "substring") (SQL Server) or POSITION("substring" in "string") (MySQL).
     *
     * @param string String to search through.
     * @param substring Substring to search for (including quotes).
     * @return Search-expression (string or int).
     */
    @Override
    public String sqlIndexOf(String string, String substring) {
        return backendDriver.sqlIndexOf(string, substring);
    }

    @Override
    public String sqlColumnAsString(String fieldName, int strSize) {
        return backendDriver.sqlColumnAsString(fieldName, strSize);
    }

    @Override
    public String formatDate(IDatabaseAccess databaseAccess, Date value) {
        return backendDriver.formatDate(databaseAccess, value);
    }

    @Override
    public boolean isComplexQueryError(SQLException e) {
        //Cloud connection can specifically fail on complex queries
        return "EA_COMPLEX_QUERY".equals(e.getSQLState());
    }

    @Override
    public String escapeColumn(String name) {
        return backendDriver.escapeColumn(name);
    }
}
