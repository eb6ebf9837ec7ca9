/*
 * Shared constants for EA cloud JDBC connections: fallback server, database and file names, the
 * URL scheme and its parsing pattern, and custom SQL state codes.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import java.util.regex.Pattern;

public interface IEACloudConstants {
    public static final String DEFAULT_SERVER = "localhost:1804";
    public static final String DEFAULT_DATABASE = "database";
    public static final String DEFAULT_FILENAME = "cloud-database.eap";

    public static final String[] PROTOCOLS = new String[] { "http", "https" };
    public static final String EA_CLOUD_SCHEMA = "eacloud:";
    /**
     * Groups capture an optional http or https protocol, host, numeric port, database name, then
     * an optional user and password that must appear together, user first.
     */
    public static final Pattern EA_CLOUD_URL_PATTERN = Pattern.compile("eacloud://(?:(https?):)?([\\w\\.]+):(\\d+)/([\\w\\-\\._]+)(?:\\?user=(.*)&password=(.*))?");

    /**
     * Non-standard SQL state values that cannot be mistaken for the five-character standard codes.
     */
    public static final String SQLSTATE_UPDATE_FAILED = "EA_UPDATE_FAILED";
    public static final String SQLSTATE_UPDATE_MANY_FAILED = "EA_UPDATE_MANY_FAILED";
    public static final String SQLSTATE_COMPLEX_QUERY = "EA_COMPLEX_QUERY";
}
