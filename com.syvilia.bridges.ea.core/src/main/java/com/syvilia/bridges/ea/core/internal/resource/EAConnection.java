/*
 * Opens and holds one JDBC connection to an Enterprise Architect model database, picking among
 * database drivers contributed through an Eclipse extension point. A static initializer reads the
 * extensions once when the class loads, groups the drivers under a key taken from their file
 * extension, sorts each group, drops unusable drivers and hands the label lists to EAResourceImpl.
 * The constructor checks that drivers exist and that LHelper.isV(true) reports no error, then
 * initConnection ranks the candidates (priority driver, config file entry, preference list, then
 * the rest) and tries each until one yields a connection. The winning driver is kept, so reconnect
 * and disconnect go through that same driver, and replication support is probed once from the
 * schema.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.bridges.ea.core.internal.lic.LHelper;
import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

@SuppressWarnings("nls")
class EAConnection {

    /**
     * Keyed by the trimmed, lower-cased file_extension attribute, or "" when an extension has
     * none; each list is sorted and pruned in the static block, and standalone callers may add
     * keys later under a lock in initConnection.
     */
    static final Map<String, List<IDBDriver>> DB_DRIVERS = new HashMap<>();

    final IDBDriver currentDriver;

    final EAConnectionString connectionString;

    final String username;

    final String password;

    final boolean readonly;

    final boolean replication;

    /**
     * Unmodifiable copy of the caller's options without the two non-database entries; it is passed
     * to every createConnection call, including the one in reconnect.
     */
    final Map<Object, Object> options;

    /**
     * Only mutable field: reconnect replaces it and disconnect sets it to null.
     */
    private Connection connection;

    static {
        try {
            Map<String, String> dbDrivers = new HashMap<>();

            final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
            if (extensionRegistry != null) {
                // Read extension points

                // @formatter:off
                for (final IConfigurationElement extension : extensionRegistry.getConfigurationElementsFor("com.syvilia.bridges.ea.core.dbAccess")) {
                    // @formatter:on

                    try {
                        final Object object = extension.createExecutableExtension("database_access");
                        final String file_extension = extension.getAttribute("file_extension");

                        // For example, " MDB " becomes "mdb", while null or blank attributes share
                        // the "" key.
                        final String key = file_extension != null && !file_extension.trim().isEmpty() ? file_extension.trim().toLowerCase() : "";

                        if (object instanceof IDBDriver) {
                            MapUtils.addToListMap(DB_DRIVERS, key, (IDBDriver) object);
                        } else {
                            // This is not a CoreException, so it escapes the per-extension catch
                            // and reaches the outer catch, which ends the reading of further
                            // extensions and skips setDBDrivers.
                            throw new IllegalArgumentException("Database extension does not implement required interface IDBDriver: " + object);
                        }
                    } catch (CoreException e) {
                        // A CoreException while creating the extension skips only that extension.
                        e.printStackTrace();
                    }
                }

                for (String key : DB_DRIVERS.keySet()) {
                    List<IDBDriver> list = DB_DRIVERS.get(key);
                    // Sorting happens before pruning, so both the label list and DB_DRIVERS keep
                    // comparator order, which respectPriorityDriver uses for drivers nothing else
                    // names.
                    Collections.sort(list, IDBDriver.COMPARATOR);

                    List<String> drivers = new ArrayList<String>();
                    for (Iterator<IDBDriver> iter = list.iterator(); iter.hasNext();) {
                        IDBDriver dbDriver = iter.next();
                        // A non-null message means the driver cannot be used: it is logged as a
                        // warning and removed through the iterator, so DB_DRIVERS keeps only
                        // available drivers.
                        String message = dbDriver.checkDriverAvailability();
                        if (message != null) {
                            EABridgeActivator.log(message, IStatus.WARNING, null, false, false);
                            iter.remove();
                        } else {
                            drivers.add(dbDriver.getLabel());
                        }
                    }
                    // Labels are joined with ":::", the same separator respectPriorityDriver
                    // splits preference strings on, so labels "A" and "B" give "A:::B"; a key
                    // whose drivers were all removed stays with an empty list and an empty string.
                    dbDrivers.put(key,  JoinStr.join(":::", drivers));
                }
            }

            // Reached even without an extension registry, in which case an empty map is passed.
            EAResourceImpl.setDBDrivers(dbDrivers);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deduplicates failure printouts: a given driver label, connection string and message
     * combination is printed once per class load, and the set grows with each new combination.
     */
    private static final Set<String> FAILED_LOAD_MESSAGES = Collections.synchronizedSet(new HashSet<>());

    /**
     * The steps run in a fixed order: driver presence, LHelper check, parsing, options,
     * connecting, then the replication probe, which needs the open connection.
     */
    EAConnection(String rawConnectionString, String username, String password, boolean readonly, Object priorityDriver, Map<?, ?> options) {

        // A priorityDriver given as an IDBDriver instance, or as the drivers per key (standalone),
        // is enough even when no extension registered any driver.
        if (DB_DRIVERS.isEmpty() && !(priorityDriver instanceof IDBDriver || priorityDriver instanceof Map)) {
            System.err.println("EAModelDB: No database extensions installed!");
            throw new IllegalStateException("No database extensions installed!");
        }

        // check the license
        String licError = LHelper.isV(true);
        // Any non-null text from LHelper.isV(true) is treated as the error and stops construction
        // before any connection is attempted.
        if (licError != null) {
            throw new IllegalStateException("Invalid or missing license for SYVILIA EA-Bridge: " + licError);
        }

        this.connectionString = new EAConnectionString(rawConnectionString);
        this.options = getOptionsMap(options);
        this.username = username;
        this.password = password;
        // The stored flag is also true whenever LHelper.isT() is true; the notice below prints
        // only when the caller asked for a writable connection.
        this.readonly = readonly || LHelper.isT();

        if (!readonly && LHelper.isT()) {
            System.out.println("EAConnection: readonly because of trial version: " + rawConnectionString);
        }
        final Map.Entry<IDBDriver, Connection> tuple = EAConnection.initConnection(this.connectionString, rawConnectionString, this.username, this.password, priorityDriver, this.options);
        this.currentDriver = tuple.getKey();
        this.connection = tuple.getValue();
        try {
            // Computed once here; reconnect does not refresh it.
            this.replication = EAConnection.isReplication(this.connection);
        } catch (RuntimeException e) {
            // If the probe fails, the fresh connection is closed through its driver before
            // rethrowing, so a failed constructor leaves no open connection behind.
            try {
                this.currentDriver.closeConnection(this.connection);
            } catch (Exception e1) {
                // ignore
            }
            throw e;
        }
    }

    /**
     * Null or empty input gives the shared Collections.emptyMap() rather than a new map.
     */
    private Map<Object, Object> getOptionsMap(final Map<?, ?> options) {
        if (options != null && !options.isEmpty()) {
            final Map<Object, Object> dbOptions = new HashMap<>(options);

            // unrelated to the DB-connection -> exclude them
            dbOptions.remove("PROGRESS_MONITOR");
            dbOptions.remove("GUID_PROVIDER");

            return Collections.unmodifiableMap(dbOptions);
        }
        return Collections.emptyMap();
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * As in initConnection, null credentials fall back to the connection string, and any failure
     * is rethrown as a RuntimeException.
     */
    public Connection reconnect() throws SQLException {
        try {
            // Only currentDriver is tried here, with no fallback to the other drivers that
            // initConnection would consider.
            this.connection = this.currentDriver.createConnection(this.connectionString, this.username == null ? this.connectionString.getUserId() : this.username,
                    DatabaseHelper.dec(this.password == null ? this.connectionString.getPassword() : this.password), this.options);
            return this.connection;
        } catch (final Exception e) {
            if (FAILED_LOAD_MESSAGES.add(this.currentDriver.getLabel() + this.connectionString + e.getMessage())) {
                System.err.println("EAModelDB.fixConnection() - driver '" + this.currentDriver.getLabel() + "' with priority " + this.currentDriver.getPriority()
                        + " failed to load '" + this.connectionString + "': " + e.getMessage());
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * After the first call the field is null, so a second call closes nothing.
     */
    public void disconnect() throws SQLException {
        if (this.connection != null) {
            this.currentDriver.closeConnection(this.connection);
        }
        this.connection = null;
    }

    @SuppressWarnings("unchecked")
    private static Map.Entry<IDBDriver, Connection> initConnection(final EAConnectionString connectionString, final String rawConnectionString, final String username, final String password,
            Object priorityDriver, final Map<Object, Object> options) {
        // Standalone (EAResourceUMLUtils.initStandaloneResourceSet) the DB_DRIVER option holds the
        // drivers per key; they join the registered ones, which keep their keys.
        if (priorityDriver instanceof Map) {
            // The lock guards concurrent standalone callers; putIfAbsent keeps lists already
            // registered under a key, and each added list is copied so DB_DRIVERS does not share
            // the caller's list.
            synchronized (DB_DRIVERS) {
                ((Map<String, List<IDBDriver>>) priorityDriver).forEach((key, drivers) -> DB_DRIVERS.putIfAbsent(key, new ArrayList<>(drivers)));
            }
            // After the merge the map no longer acts as a priority driver, so ordering falls back
            // to the config file and preferences.
            priorityDriver = null;
        }
        Exception firstException = null;
        IDBDriver currentDriver = null;

        // Null credentials fall back to the values in the connection string; an empty string is
        // used as given.
        final String user = username == null ? connectionString.getUserId() : username;
        final String pwd = password == null ? connectionString.getPassword() : password;

        final String dbDriverKey = EAConnection.getMatchingDBDriverKey(connectionString);
        final String configDriver = getDriverFromConfigFile(dbDriverKey, connectionString, rawConnectionString);

        // Null when no driver is registered under the key; respectPriorityDriver then returns only
        // a directly given IDBDriver, or an empty list, which ends in the IllegalStateException
        // below with a null cause.
        final List<IDBDriver> allDBDrivers = DB_DRIVERS.get(dbDriverKey);

        final List<IDBDriver> sortedDBDrivers = respectPriorityDriver(allDBDrivers, dbDriverKey, priorityDriver, configDriver);

        Connection connection = null;
        for (final IDBDriver driver : sortedDBDrivers) {
            try {
                // A null return counts as a failure, just like an exception, and the loop moves on
                // to the next driver.
                connection = driver.createConnection(connectionString, user, DatabaseHelper.dec(pwd), options);
                if (connection == null) {
                    throw new SQLException("No connection returned");
                }
                currentDriver = driver;
                break;
            } catch (Exception e) {
                if (FAILED_LOAD_MESSAGES.add(driver.getLabel() + connectionString + e.getMessage())) {
                    System.err.println(
                            "EAModelDB.initConnection() - driver '" + driver.getLabel() + "' with priority " + driver.getPriority() + " failed to load '" + connectionString + "': "
                                    + e.getMessage());
                }
                // Only the first failure becomes the cause of the final exception; later ones are
                // only printed.
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (connection == null) {
            throw new IllegalStateException("Could not create a database connection for '" + connectionString + "' with the following DB drivers: " + sortedDBDrivers, firstException);
        } else {
            return new AbstractMap.SimpleImmutableEntry<>(currentDriver, connection);
        }
    }

    /**
     * Example: priority "X", config "Y", preference "Z:::X", and registered [W, X, Y, Z] give [X,
     * Y, Z, W], because X is skipped the second time and W is appended last.
     */
    private static List<IDBDriver> respectPriorityDriver(final List<IDBDriver> allDBDrivers, String dbDriverKey, Object priorityDriver, final String configDriver) {
        ArrayList<IDBDriver> sortedList = new ArrayList<>();
        // An IDBDriver instance is used even if it is not registered, while a String must match a
        // registered driver.
        if (priorityDriver instanceof IDBDriver) {
            sortedList.add((IDBDriver) priorityDriver);
        } else if (priorityDriver instanceof String) {
            addDriverIfExists(allDBDrivers, sortedList, (String) priorityDriver);
        }
        addDriverIfExists(allDBDrivers, sortedList, configDriver);

        IPreferencesService preferencesService = Platform.getPreferencesService();
        if (preferencesService != null) {
            // The preference key is "database.driver." plus the driver key, for example
            // "database.driver.mdb".
            String prefDrivers = preferencesService.getString("com.syvilia.bridges.ea.core", "database.driver." + dbDriverKey, null, null);
            if (prefDrivers != null && !prefDrivers.isEmpty()) {
                for (String prefDriver : prefDrivers.split(":::")) {
                    addDriverIfExists(allDBDrivers, sortedList, prefDriver);
                }
            }
        }

        if (allDBDrivers != null) {
            for (IDBDriver driver : allDBDrivers) {
                if (!sortedList.contains(driver)) {
                    sortedList.add(driver);
                }
            }
        }

        return sortedList;
    }

    private static void addDriverIfExists(final List<IDBDriver> allDrivers, final List<IDBDriver> sortedList, String driverString) {
        if (driverString == null || driverString.isEmpty() || allDrivers == null) {
            return;
        }
        for (IDBDriver driver : allDrivers) {
            // Matches by label or simple class name; only the first match is used, and it is
            // skipped if already ranked.
            if (driver.getLabel().equals(driverString) || driver.getClass().getSimpleName().equals(driverString)) {
                if (!sortedList.contains(driver)) {
                    sortedList.add(driver);
                }
                break;
            }
        }
    }

    private static String getMatchingDBDriverKey(final EAConnectionString connectionString) {
        if (connectionString == null) {
            return "";
        }
        // File connection strings always use the "" key, whatever their file extension.
        if (connectionString.isFile()) {
            return "";
        }

        final EADatabaseType dbType = connectionString.getEADatabaseType();
        if (dbType == null) {
            throw new IllegalStateException("Remote database type expected for: " + connectionString);
        }

        for (final String key : DB_DRIVERS.keySet()) {
            final List<IDBDriver> dbDrivers = DB_DRIVERS.get(key);
            for (IDBDriver dbDriver : dbDrivers) {
                // Returns the first key in HashMap iteration order with a matching driver, so
                // which key wins is unspecified when several keys contain a matching driver.
                if (dbDriver.getDBType() == dbType.dbType) {
                    return key;
                }
            }
        }
        return "";
    }
    
    private static String getDriverFromConfigFile(String dbDriverKey, EAConnectionString connectionString, String filename) {
        // Only non-empty keys, and so only remote connections with a matching driver, can take a
        // driver from a config file.
        if (dbDriverKey==null || dbDriverKey.isEmpty()) return null;
        if (connectionString.isRemoteDatabase()) {
            // A raw string with zero or one '.' is not loaded; with two or more it is read as a
            // properties file, whose non-empty "driver" entry names a driver.
            if (filename.indexOf('.')==filename.lastIndexOf('.')) {
                return null;
            } else {
                try {
                    Properties props = PropertiesHelper.loadProperties(filename);
                    
                    Object driver = props.get("driver");
                    if (driver instanceof String && !((String)driver).isEmpty()) { 
                        return (String)driver;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    @SuppressWarnings("resource")
    private static boolean isReplication(final Connection connection) {
        try {
            return isReplicationWithoutTry(connection);
        } catch (SQLException e) {
            /*
             * not very nice.. ask one more time in case of an SQL timeout
             */
            if (e.getMessage() != null && e.getMessage().startsWith("Timeout Interrupted Exception")) {
                try {
                    return isReplicationWithoutTry(connection);
                } catch (SQLException e1) {
                    System.err.println("EAModelDB.isReplication() failed twice with: " + e1.getMessage());
                }
            }
            throw new RuntimeException("Could not access database to check for replication", e);
        }
    }

    @SuppressWarnings({ "resource", "boxing" })
    private static boolean isReplicationWithoutTry(final Connection connection) throws SQLException {
        final DatabaseMetaData meta = connection.getMetaData();
        // Replication is reported when the metadata lists at least one s_GUID column for
        // t_package.
        try (ResultSet columns = meta.getColumns(null, null, "t_package", "s_GUID")) {
            return columns.next();
        }
    }

    @Override
    public String toString() {
        String clientInfo = "<not available>";
        try {
            // Drivers may throw or raise AbstractMethodError for getClientInfo, and after
            // disconnect the null connection throws here; all of these keep the placeholder.
            clientInfo = this.connection.getClientInfo().toString();
        } catch (Exception | java.lang.AbstractMethodError e) {
            // client info is not supported by every JDBC driver
        }
        // The password is shown as "****" when set and as null otherwise.
        return "EAConnection [currentDriver=" + this.currentDriver + ", connectionString=" + this.connectionString + ", username=" + this.username + ", password="
                + (this.password == null ? null : "****")
                + ", readonly=" + this.readonly + ", replication=" + this.replication + ", connection=" + this.connection + ", connectionInfo=" + clientInfo + "]";
    }
}
