/*
 * Base for JDBC drivers that are configured by driver name, driver class, missing-driver message,
 * DB type and priority. Each connection attempt first checks that the driver class loads.
 * createConnection then takes server, catalog, user and password from an EAConnectionString, lets
 * non-empty caller credentials replace the stored ones, rewrites a "server,port" address, and
 * hands the parts to buildConnectionUrl before opening the connection through DriverManager.
 * testConnection follows the same path with plain parameters and reports failures as text instead
 * of throwing. applySchema and initBaseModel run UTF-8 SQL scripts from the class path's template
 * folder, named by getters that throw unless overridden.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractDBAccess implements ITestableDBDriver {
	/**
	 * The whole string must fit, and the greedy (.+) splits at the last comma, so "a,b,1433" gives
	 * "a,b" and "1433", while "host" or "host:1433" do not match.
	 */
	private static final Pattern SERVER_COMMA_PORT = Pattern.compile("(.+),(\\d+)"); //$NON-NLS-1$

	private final String driverName;
	private final String driverClass;
	private final String missingDriverMsg;

	private final int dbType;
	private final int priority;

	/**
	 * missingDriverMsg is what checkDriverAvailability returns, and what createConnection throws
	 * as a ClassNotFoundException, when driverClass cannot be loaded.
	 */
	public AbstractDBAccess(String driverName, String driverClass, String missingDriverMsg, int dbType, int priority) {
		this.driverName = driverName;
		this.driverClass = driverClass;
		this.missingDriverMsg = missingDriverMsg;
		this.dbType = dbType;
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public String getLabel() {
		return driverName;
	}

	@Override
	public int getDBType() {
		return dbType;
	}

	@Override
	public String checkDriverAvailability() {
		try {
			// A null result signals that driverClass could be loaded; a ClassNotFoundException is
			// turned into the configured message instead of propagating.
			Class.forName(driverClass);
			return null;
		} catch (ClassNotFoundException e) {
			return missingDriverMsg;
		}
	}

	@Override
	public Connection createConnection(EAConnectionString connectionString, String username, String password,
			Map<Object, Object> options) throws ClassNotFoundException, SQLException {
		// The driver check runs first, so a missing driver surfaces as ClassNotFoundException
		// before the connection string is inspected at all.
		String message = checkDriverAvailability();
		if (message == null) {
			ConnectionUrl connectionUrl;
			if (connectionString == null) {
				throw new IllegalArgumentException("EA connection string must not be null or empty");
			} else {
				try {
					connectionUrl = getConnectionUrlFromString(connectionString, username, password, options);
				} catch (IOException e) {
					// An IOException from building the URL is printed and rethrown unchecked,
					// because createConnection declares only ClassNotFoundException and
					// SQLException.
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

			// a failure is the driver's SQLException, so that the caller can report it or try the next driver
			return DriverManager.getConnection(connectionUrl.url,
					DatabaseHelper.createConnectionProperties(connectionUrl.user, connectionUrl.pwd));
		} else {
			throw new ClassNotFoundException(message);
		}
	}

	private ConnectionUrl getConnectionUrlFromString(EAConnectionString connectionString, String in_user,
			String in_pwd, Map<Object, Object> options) throws IOException {
		String user = null;
		String pwd = null;
		String server = connectionString.getServer();
		String database = connectionString.getInitialCatalog();
		String id = connectionString.getUserId();
		String password = connectionString.getPassword();
		String urlAddOn = connectionString.getUrlAddOn();

		// All four parts must be present in the connection string even when the caller passes its
		// own user and password, because these checks run before the overrides are applied.
		if (server == null) {
			throw new IllegalArgumentException("Connection string is missing server: " + connectionString);
		}
		if (database == null) {
			throw new IllegalArgumentException("Connection string is missing database (initial catalog): "
					+ connectionString);
		}
		if (id == null) {
			throw new IllegalArgumentException("Connection string is missing user ID: " + connectionString);
		}
		if (password == null) {
			throw new IllegalArgumentException("Connection string is missing password: " + connectionString);
		}
		// Caller credentials win only when non-empty: with id "admin", an in_user of "" or null
		// yields "admin", while "ops" yields "ops".
		user = (in_user != null && !in_user.isEmpty()) ? in_user : id;
		pwd = (in_pwd != null && !in_pwd.isEmpty()) ? in_pwd : password;

		// "server,port" is converted to "server:port"
		Matcher m = SERVER_COMMA_PORT.matcher(server);
		if (m.matches()) {
			server = m.group(1) + ":" + m.group(2);
		}
		return buildConnectionUrl(user, pwd, server, database, urlAddOn, options);
	}

	/**
	 * Returns null on success or a message otherwise; unlike createConnection, it passes no
	 * options to buildConnectionUrl and opens the connection from the URL alone, without the
	 * properties built by createConnectionProperties.
	 */
	@Override
	public String testConnection(String server, String database, String user, String pwd, String connectionURLAddon) {
		String message = checkDriverAvailability();
		if (message != null) {
			return message;
		}

		ConnectionUrl connectionUrl;
		try {
			connectionUrl = buildConnectionUrl(user, pwd, server, database, connectionURLAddon, null);
		} catch (Exception e) {
			return "Could not build connection URL: " + e.getMessage();
		}

		try (Connection connection = DriverManager.getConnection(connectionUrl.url);) {
			if (connection != null) {
				connection.close();
			}
			return null;
		} catch (Exception e) {
			// Any failure, whether from the driver or from DriverManager finding no suitable
			// driver, becomes a readable message rather than an exception.
			return "Could not connect to database: " + e.getMessage();
		}
	}

	@Override
	public boolean closeConnection(Connection connection) throws SQLException {
		// Always reports true; a failing close propagates its SQLException instead of returning
		// false.
		connection.close();
		return true;
	}

	// SQL scripts for the schema and base model of a new model (see ITestableDBDriver.applySchema)
	protected String getSchemaSqlFileName() { throw new UnsupportedOperationException(getLabel() + ": no schema script"); }

	protected String getBaseModelSqlFileName() { throw new UnsupportedOperationException(getLabel() + ": no base model script"); }

	@Override
	public void applySchema(Connection connection) throws IOException, SQLException {
		// If getSchemaSqlFileName is not overridden, its UnsupportedOperationException reaches the
		// caller before any resource is opened; initBaseModel behaves the same way.
		runSqlScript(connection, getSchemaSqlFileName());
	}

	@Override
	public void initBaseModel(Connection connection) throws IOException, SQLException {
		runSqlScript(connection, getBaseModelSqlFileName());
	}

	/**
	 * The runner for the script; drivers set its delimiter per script.
	 */
	public SqlScriptRunner initSqlScriptRunner(Connection connection, String sqlFileName) {
		// Called once per script with that script's file name, so an override can configure the
		// runner per script; this version ignores the name and returns a new runner on each call.
		return new SqlScriptRunner(connection);
	}

	/**
	 * Runs the script template/&lt;sqlFileName&gt; of the driver's bundle (its class path).
	 */
	private void runSqlScript(Connection connection, String sqlFileName) throws IOException, SQLException {
		// The leading slash makes the lookup absolute on the class path of the runtime class, so a
		// subclass finds template/ in its own class path. The stream is closed once runScript
		// returns or throws.
		try (InputStream in = getClass().getResourceAsStream("/template/" + sqlFileName)) {
			if (in == null) {
				throw new FileNotFoundException(getLabel() + ": SQL script not found: template/" + sqlFileName);
			}
			initSqlScriptRunner(connection, sqlFileName).runScript(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " (" + getLabel() + ")";
	}

}
