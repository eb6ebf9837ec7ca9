/*
 * Supplies the MariaDB-specific parts of database access on top of AbstractDBAccess. It names the
 * driver and the schema and base model SQL scripts, and builds connection URLs. It also produces
 * SQL fragments for string search, casting, column quoting and date literals. Script runners from
 * the base class are adjusted for the schema script, and SQL errors are classed as oversized
 * queries by their message text.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.jdbc.template.MariaDBConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Access to MariaDB database
 */
public class MariaDBAccess extends AbstractDBAccess implements MariaDBConfigurationFileTemplate {
	public static final String DRIVER_NAME = "MariaDB database driver 3.0.9";
	private static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
	private static final String MISSING_DRIVER = "The MariaDB database driver 3.0.9 could not be found. Please make sure it is installed properly.";
	private static final String JDBC_MARIADB_URL_PREFIX = "jdbc:mariadb://";
	/**
	 * All instances share this formatter, so formatDate locks on it, because SimpleDateFormat
	 * keeps mutable state between calls.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final String SCHEMA_FILE_NAME = "EASchema_1558_MySQL.sql";
	private static final String BASE_MODEL_FILE_NAME = "EABase_1558_MySQL.sql";

	/**
	 * create instance for MariaDBAccess
	 */
	public MariaDBAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, 0, 0);
	}

	/**
	 * Answers false for every list, including an empty one.
	 */
	@Override
	public boolean containsOnlyDefaultTables(List<String> existingTables) {
		return false;
	}

	@Override
	protected String getSchemaSqlFileName() {
		return SCHEMA_FILE_NAME;
	}

	@Override
	protected String getBaseModelSqlFileName() {
		return BASE_MODEL_FILE_NAME;
	}

	@Override
	public SqlScriptRunner initSqlScriptRunner(Connection connection, String sqlFileName) {
		SqlScriptRunner scriptRunner = super.initSqlScriptRunner(connection, sqlFileName);
		// Only the schema script gets the ";" delimiter; the base model script keeps the runner as
		// the base class set it up.
		if (SCHEMA_FILE_NAME.equals(sqlFileName)) {
			// on this one the delimiter must be set to ';'
			scriptRunner.setDelimiter(";", true);
		}
		return scriptRunner;
	}

	@Override
	public ITestableDBDriver.ConnectionUrl buildConnectionUrl(String user, String pwd, String server, String database,
			String connectionURLAddon, Map<Object, Object> options) {
		// Server and database are required; user, password and addon are optional.
		if (server == null || server.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'server' in MariaDB configuration");
		}
		if (database == null || database.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'database' in MariaDB configuration");
		}
		String connectionBaseUrl = new StringBuilder(JDBC_MARIADB_URL_PREFIX).append(server).append("/")
				.append(database).toString();
		// append options
		List<String> additions = new ArrayList<>(3);
		if (!(user == null || user.isEmpty())) {
			additions.add(new StringBuilder("user=").append(user).toString());
		}
		if (!(pwd == null || pwd.isEmpty())) {
			additions.add(new StringBuilder("password=").append(DatabaseHelper.dec(pwd)).toString());
		}
		if (!(connectionURLAddon == null || connectionURLAddon.isEmpty())) {
			additions.add(connectionURLAddon);
		}
		String connectionUrl = additions.isEmpty() ? connectionBaseUrl
				: new StringBuilder(connectionBaseUrl).append("?").append(JoinStr.join("&", additions)).toString();

		return new ITestableDBDriver.ConnectionUrl(connectionUrl, user, DatabaseHelper.dec(pwd));
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		// Both arguments are inserted verbatim, so callers pass ready SQL expressions such as a
		// column or a quoted literal; INSTR yields a 1-based position, or 0 when the needle is
		// absent.
		return String.format("INSTR(%s,%s)", text, needle);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		return String.format("CAST(%s AS VARCHAR(%d))", column, strSize);
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	@Override
	public boolean isComplexQueryError(SQLException e) {
		if (e != null) {
			String msg = e.getMessage();
			// The message must name max_allowed_packet together with one of three size phrases;
			// any other error, or a null one, gives false.
			if (msg != null && msg.length() > 10 && msg.contains("max_allowed_packet")
					&& (msg.contains("query size ") || msg.contains("package bigger than")
							|| msg.contains("packet bigger than"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String escapeColumn(String column) {
		// MariaDB quotes identifiers with backticks.
		return escapeColumn(column, '`');
	}
}
