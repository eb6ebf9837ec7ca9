package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import sun.misc.Unsafe;

/**
 * Opens models as they stand after a successful licence check, which the licence stand-in never
 * gives: {@link EAConnection} and {@link EAModelDB} are allocated without running their
 * constructors and get the fields those would set; the connection comes from EAConnection's own
 * driver choice. From there everything is the project's code.
 * <p>
 * Also makes the template: from the folder com.syvilia.bridges.ea.core, with the test class path,
 * {@code java com.syvilia.bridges.ea.core.internal.resource.TestDatabases} writes
 * template/empty.eap from template/empty.sql through the Access driver stand-in.
 */
public final class TestDatabases {

    public static final File SCRIPT = new File("template/empty.sql");
    public static final File EMPTY_EAP = new File("template/empty.eap");

    private TestDatabases() {
    }

    /**
     * The drivers per key as EAResourceUMLUtils.initStandaloneResourceSet passes them.
     */
    public static Map<String, List<IDBDriver>> standaloneDrivers() {
        SQLiteAccess sqLiteAccess = new SQLiteAccess();
        Map<String, List<IDBDriver>> drivers = new HashMap<>();
        drivers.put("", Arrays.asList(new HXTTAccess(), sqLiteAccess));
        drivers.put("sqlite", Arrays.asList(sqLiteAccess));
        return drivers;
    }

    /**
     * Does what {@code new EAModelDB(model, readonly, null, null, driver, options)} does after the
     * licence check.
     */
    public static EAModelDB open(File model, boolean readonly, Object driver, Map<Object, Object> options)
            throws Exception {
        String path = model.getPath();
        EAConnectionString connectionString = new EAConnectionString(path);
        Map<Object, Object> dbOptions = Collections.unmodifiableMap(new HashMap<>(options));
        Map.Entry<?, ?> tuple = (Map.Entry<?, ?>) call(null, "initConnection", connectionString, path, null, null,
                driver, dbOptions);

        EAConnection eaConnection = allocate(EAConnection.class);
        set(eaConnection, "connectionString", connectionString);
        set(eaConnection, "options", dbOptions);
        set(eaConnection, "readonly", readonly);
        set(eaConnection, "currentDriver", tuple.getKey());
        set(eaConnection, "connection", tuple.getValue());
        set(eaConnection, "replication", call(null, "isReplication", tuple.getValue()));

        EAModelDB db = allocate(EAModelDB.class);
        set(db, "eaConnection", eaConnection);
        set(db, "queries", new HashSet<String>());
        call(db, "initConnection");
        return db;
    }

    /**
     * Runs the script on the connection; for SQLite, COUNTER is its auto-numbered INTEGER key.
     */
    public static void runScript(Connection connection, File script, boolean sqlite) throws Exception {
        String sql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?m)^--.*$", "");
        if (sqlite) {
            sql = sql.replaceAll("\\bCOUNTER\\b", "INTEGER");
        }
        try (Statement statement = connection.createStatement()) {
            for (String each : sql.split(";\\s*(\\n|$)")) {
                if (!each.trim().isEmpty()) {
                    statement.execute(each.trim());
                }
            }
        }
    }

    /**
     * A SQLite model made from the template script.
     */
    public static File newSQLiteModel(File file) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
            runScript(connection, SCRIPT, true);
        }
        return file;
    }

    public static void main(String[] args) throws Exception {
        Class.forName("com.hxtt.sql.access.AccessDriver");
        Files.deleteIfExists(EMPTY_EAP.toPath());
        Properties properties = new Properties();
        properties.setProperty("newDatabaseVersion", "V2000");
        try (Connection connection = DriverManager
                .getConnection("jdbc:access:///" + EMPTY_EAP.getAbsolutePath().replace('\\', '/'), properties)) {
            runScript(connection, SCRIPT, false);
        } catch (SQLException e) {
            Files.deleteIfExists(EMPTY_EAP.toPath());
            throw e;
        }
        System.out.println("Written: " + EMPTY_EAP.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static <T> T allocate(Class<T> type) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (T) ((Unsafe) field.get(null)).allocateInstance(type);
    }

    private static void set(Object object, String name, Object value) throws Exception {
        for (Class<?> type = object.getClass();; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Calls the method of EAModelDB (object given) or the static one of EAConnection.
     */
    private static Object call(Object object, String name, Object... args) throws Exception {
        Class<?> type = object == null ? EAConnection.class : object.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
