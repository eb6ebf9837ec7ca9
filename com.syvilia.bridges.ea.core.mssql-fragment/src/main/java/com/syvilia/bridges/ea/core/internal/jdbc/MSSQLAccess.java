/*
 * Implements database access for Microsoft SQL Server on top of AbstractDBAccess. It builds the
 * JDBC URL from the connection file's properties and names the schema and base-model scripts to
 * run. It gives the schema script a GO line delimiter, supplies SQL Server forms of index-of and
 * cast, and escapes columns with double quotes. Dates are formatted in the session's own date
 * order, which is read once from the server and cached in this instance.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("nls")
public class MSSQLAccess extends AbstractDBAccess implements MssqlConfigurationFileTemplate {

	public static final String DRIVER_NAME = "Microsoft JDBC Driver 11.2.0";
	private static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String JDBC_MSSQL_URL_PREFIX = "jdbc:sqlserver://";
	private static final String MISSING_DRIVER = "The " + DRIVER_NAME
			+ " could not be found. Please make sure it is installed properly.";
	private static final String SCHEMA_FILE_NAME = "EASchema_1558_SQLServer.sql";
	private static final String BASE_MODEL_FILE_NAME = "EABase_1558_SQLSvr.sql";

	/**
	 * These names are the tables a database may already hold and still be treated as empty.
	 */
	private static final Set<String> DEFAULT_TABLES = Stream
			.of("trace_xe_action_map", "trace_xe_event_map")
			.collect(Collectors.toSet());

	private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat localizedDateFormat = null;

	public MSSQLAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, 1, 0);
	}
	
	public boolean containsOnlyDefaultTables(List<String> existingTables) {
		// This returns true when every listed table is a default table, which includes an empty
		// list.
		return existingTables.stream().allMatch(DEFAULT_TABLES::contains);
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
	public SqlScriptRunner initSqlScriptRunner(final Connection connection, final String sqlFileName) {
		SqlScriptRunner scriptRunner = super.initSqlScriptRunner(connection, sqlFileName);
		// Only the schema script gets the GO delimiter, so its statements end at lines reading GO.
		// The base-model script keeps the runner's default delimiter.
		if (sqlFileName == SCHEMA_FILE_NAME) {
			scriptRunner.setDelimiter("GO", true);
		}
		return scriptRunner;
	}

	@Override
	public ITestableDBDriver.ConnectionUrl buildConnectionUrl(final String user, final String pwd, final String server, final String database, final String connectionURLAddon, final Map<Object, Object> options) {
		if (server == null || server.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'server' in MSSQL configuration");
		}
	
		if (database == null || database.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'database' in MSSQL configuration");
		}
		
		
		String connectionUrl = JDBC_MSSQL_URL_PREFIX + server + ";" + "databaseName=" + database + ";";
		if (user != null && !user.isEmpty()) {
			connectionUrl += "user=" + user + ";";
		}
		if (pwd != null && !pwd.isEmpty()) {
			// The stored password is decoded first. Inside the braces every '}' is doubled, so a
			// password holding ';' or '}' cannot end the value early.
			connectionUrl += "password={" + DatabaseHelper.dec(pwd).replace("}", "}}") + "};";
		}
		if (connectionURLAddon != null && !connectionURLAddon.isEmpty()) {
			// The addon goes in verbatim after a trailing ';', and trustServerCertificate is
			// appended right after it. An addon therefore needs its own closing ';'.
			connectionUrl += connectionURLAddon;
		}
		connectionUrl += "trustServerCertificate=true;";
		// The decoded password is returned both inside the URL and on its own.
		return new ITestableDBDriver.ConnectionUrl(connectionUrl, user, DatabaseHelper.dec(pwd));
	}
	
	@Override
	public String sqlIndexOf(final String text, final String needle) {
		// CHARINDEX takes the searched value first, so the needle comes before the text.
		return String.format("CHARINDEX(%s,%s)", needle, text);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// For example, ("Name", 255) gives "CAST(Name AS nvarchar(255))".
		return String.format("CAST(%s AS nvarchar(%s))", column, strSize);
	}

	@Override
	public String formatDate(final IDatabaseAccess db, Date date) {
		// The format is read from the first db passed in and then reused for every later call on
		// this instance.
		if (localizedDateFormat == null) {
			localizedDateFormat = getLocalizedDateFormat(db);
		}
		// SimpleDateFormat is not thread-safe, so each call locks the shared format.
		synchronized (localizedDateFormat) {
			return localizedDateFormat.format(date);
		}
	}
	
	private static DateFormat getLocalizedDateFormat(final IDatabaseAccess db) {
		try {
			// This reads the current session's date order (for example "dmy") from the session
			// view.
			String dateFormat = (String) db.selectSingle("sys.dm_exec_sessions", "session_id=@@SPID", "date_format");
			// Only a three-letter order is used. Null, other lengths and any exception fall back
			// to yyyy-MM-dd.
			if (dateFormat != null && dateFormat.length() == 3) {
				return createDateFormat(dateFormat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DEFAULT_DATE_FORMAT;
	}
	
	private static DateFormat createDateFormat(String dateFormat) {
		// Each letter order maps to a pattern, so "dmy" becomes dd-MM-yyyy. Unknown orders fall
		// back to the default.
		if ("ymd".equals(dateFormat)) {
			return new SimpleDateFormat("yyyy-MM-dd");
		} else if ("dmy".equals(dateFormat)) {
			return new SimpleDateFormat("dd-MM-yyyy");
		} else if ("mdy".equals(dateFormat)) {
			return new SimpleDateFormat("MM-dd-yyyy");
		} else if ("ydm".equals(dateFormat)) {
			return new SimpleDateFormat("yyyy-dd-MM");
		} else if ("myd".equals(dateFormat)) {
			return new SimpleDateFormat("MM-yyyy-dd");
		} else if ("dym".equals(dateFormat)) {
			return new SimpleDateFormat("dd-yyyy-MM");
		} 
		return DEFAULT_DATE_FORMAT; // fall back to yyyy-MM-dd
	}
	
	@Override
	public boolean isComplexQueryError(final SQLException e) {
		// A null exception is not a complex-query error.
		if (e == null) {
			return false;
		}
		int error = e.getErrorCode();
		// These two server error codes count as complex-query errors, and every other code does
		// not.
		if (error == 8623 || error == 8632) {
			return true;
		}
		return false;
	}
	
	@Override
	public String escapeColumn(String column) {
		return escapeColumn(column, '"');
	}

}
