/*
 * Turns eacloud URLs into EACloudConnection objects for JDBC. The static block registers one
 * instance when the class loads, acceptsURL filters by the scheme prefix, and connect splits the
 * URL with the shared pattern and fills in missing credentials from the properties. Only connect
 * does real work; the other members return fixed answers.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * JDBC driver for {@code eacloud://[http:|https:]host:port/db[?user=..&password=..]} URLs (see
 * {@link IEACloudConstants#EA_CLOUD_URL_PATTERN}). CloudAccess loads it by name; loading registers it
 * with the DriverManager. User and password missing in the URL are taken from the properties
 * {@code user} and {@code password}; empty ones count as absent.
 */
public class EACloudDriver implements Driver {

    static {
        try {
            // A registration failure becomes an ExceptionInInitializerError, so the class fails to
            // load rather than staying unregistered.
            DriverManager.registerDriver(new EACloudDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for another scheme follows the JDBC contract that lets DriverManager try
        // the next driver; a URL with the right prefix but the wrong shape throws below instead.
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher matcher = IEACloudConstants.EA_CLOUD_URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            // Everything from the first password= to the end of the URL is masked, so the
            // credential does not appear in the message.
            throw new SQLException("Invalid cloud connection URL: " + url.replaceFirst("password=.*", "password=XXXXXXXX"));
        }
        // Groups 5 and 6 of the URL take precedence over the properties; when neither gives a
        // value, or the value is an empty string, the connection gets null.
        String user = matcher.group(5) != null ? matcher.group(5) : (info == null ? null : info.getProperty("user"));
        String pwd = matcher.group(6) != null ? matcher.group(6) : (info == null ? null : info.getProperty("password"));
        return new EACloudConnection(matcher.group(2), Integer.parseInt(matcher.group(3)), "https".equals(matcher.group(1)), matcher.group(4),
                user == null || user.isEmpty() ? null : user, pwd == null || pwd.isEmpty() ? null : pwd, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith(IEACloudConstants.EA_CLOUD_SCHEMA);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
