package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;

/**
 * The local MariaDB of the tests, as .ci/mariadb.sh sets it up (environment variables
 * EA_MARIADB_SERVER, EA_MARIADB_DATABASE, EA_MARIADB_USER, EA_MARIADB_PASSWORD override it). Tests
 * that need it skip when no server answers.
 */
public final class MariaDBTestServer {

	public static final String SERVER = env("EA_MARIADB_SERVER", "localhost:3306");
	public static final String DATABASE = env("EA_MARIADB_DATABASE", "ea_test");
	public static final String USER = env("EA_MARIADB_USER", "ea_test");
	public static final String PASSWORD = env("EA_MARIADB_PASSWORD", "ea_test");

	private MariaDBTestServer() {
	}

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** Skips the test when nothing answers at {@link #SERVER}. */
	public static void assumeServerAnswers() {
		String[] hostPort = SERVER.split("[:,]");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3306), 2000);
		} catch (IOException e) {
			Assume.assumeNoException("No MariaDB answers at " + SERVER + " (start it with .ci/mariadb.sh)", e);
		}
	}

	/** A connection made with the driver's own URL. */
	public static Connection connect(MariaDBAccess driver) throws SQLException {
		return DriverManager.getConnection(driver.buildConnectionUrl(USER, PASSWORD, SERVER, DATABASE, null, null).url);
	}

	/**
	 * Drops every table of the test database, then creates the repository schema and the rows of an
	 * empty model with the driver's scripts.
	 */
	public static void newRepository() throws Exception {
		MariaDBAccess driver = new MariaDBAccess();
		try (Connection connection = connect(driver)) {
			List<String> tables = new ArrayList<>();
			DatabaseMetaData meta = connection.getMetaData();
			try (ResultSet rs = meta.getTables(DATABASE, null, "%", new String[] { "TABLE" })) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			try (Statement statement = connection.createStatement()) {
				for (String table : tables) {
					statement.execute("DROP TABLE `" + table + "`");
				}
			}
			driver.applySchema(connection);
			driver.initBaseModel(connection);
		}
	}
}
