package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Access to SQLite model files (.qea) through the xerial SQLite JDBC driver. As the backend of a
 * cloud model held in SQLite it supplies the SQL dialect.
 */
public class SQLiteAccess extends AbstractDBAccess {
	public static final String DRIVER_NAME = "SQLite database driver";
	private static final String DRIVER_CLASS = "org.sqlite.JDBC";
	private static final String MISSING_DRIVER = "The SQLite database driver could not be found. Please make sure it is installed properly.";
	private static final String JDBC_SQLITE_URL_PREFIX = "jdbc:sqlite:";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public SQLiteAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, EAConnectionString.EADatabaseType.SQLITE.dbType, 0);
	}

	@Override
	public Connection createConnection(EAConnectionString connectionString, String username, String password,
			Map<Object, Object> options) throws ClassNotFoundException, SQLException {
		if (connectionString == null || !connectionString.isFile()) {
			return super.createConnection(connectionString, username, password, options);
		}
		String message = checkDriverAvailability();
		if (message != null) {
			throw new ClassNotFoundException(message);
		}
		// SQLite would create a missing file, and it opens any file lazily; so only an existing
		// file is opened, and it must answer a query before it counts as an SQLite model.
		File file = new File(connectionString.getFile());
		if (!file.isFile()) {
			throw new SQLException("Model file not found: " + file);
		}
		Connection connection = DriverManager.getConnection(
				buildConnectionUrl(username, password, null, file.getPath(), null, options).url);
		try (Statement statement = connection.createStatement()) {
			statement.execute("SELECT COUNT(*) FROM sqlite_master");
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	/**
	 * The database is the path of the model file; server, user and password are not used.
	 */
	@Override
	public ConnectionUrl buildConnectionUrl(String user, String pwd, String server, String database,
			String connectionURLAddon, Map<Object, Object> options) {
		if (database == null || database.isEmpty()) {
			throw new IllegalArgumentException("Missing SQLite database file");
		}
		return new ConnectionUrl(JDBC_SQLITE_URL_PREFIX + database, user, pwd);
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		return String.format("INSTR(%s,%s)", text, needle);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// SQLite text has no length
		return String.format("CAST(%s AS TEXT)", column);
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * SQLite limits the depth of an expression, e.g. a long chain of ORs, and the number of
	 * terms in a compound SELECT.
	 */
	@Override
	public boolean isComplexQueryError(SQLException e) {
		String msg = e == null ? null : e.getMessage();
		return msg != null && (msg.contains("Expression tree is too large") || msg.contains("too many terms")
				|| msg.contains("parser stack overflow"));
	}

	@Override
	public String escapeColumn(String column) {
		return escapeColumn(column, '"');
	}
}
