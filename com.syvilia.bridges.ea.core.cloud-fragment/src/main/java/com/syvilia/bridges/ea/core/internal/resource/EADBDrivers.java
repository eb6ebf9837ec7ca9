package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.util.Collections;
import java.util.List;

/**
 * Utility for database specific drivers.
 */
public class EADBDrivers {
    /**
     * Gets a list of drivers for specific database type.
     *
     * @param dbKind
     *            database kind
     * @return list of drivers
     */
    public static List<IDBDriver> getDriver(EAConnectionString.EADatabaseType dbKind) {
        if (dbKind == null)
            return Collections.emptyList();

        // Keys are lower-cased enum names, so DB_DRIVERS must use lower-case keys. The stored list
        // is returned as is.
        List<IDBDriver> list = EAConnection.DB_DRIVERS.get(dbKind.name().toLowerCase());
        if (list != null)
            return list;

        // MySQL falls back to the "mariadb" drivers, but only when no "mysql" entry exists.
        if (dbKind == EAConnectionString.EADatabaseType.MYSQL) {
            List<IDBDriver> mariaDBList = EAConnection.DB_DRIVERS.get("mariadb");

            if (mariaDBList != null)
                return mariaDBList;
        }
        // An immutable empty list, so callers cannot add drivers to it.
        return Collections.emptyList();
    }
}
