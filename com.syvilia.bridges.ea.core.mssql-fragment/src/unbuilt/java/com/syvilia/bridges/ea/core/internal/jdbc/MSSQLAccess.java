/*
 * SQL Server access through the Microsoft JDBC driver, built on AbstractDBAccess. It builds
 * sqlserver URLs that carry the database, user and password as ';'-terminated properties. It
 * supplies the same CHARINDEX and nvarchar cast snippets. Date formatting and complex-query error
 * detection go through MssqlLanguageUtil, with the session date format fetched on first use and
 * cached in a field.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.internal.jdbc.utils.MssqlLanguageUtil;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Class to access and write a Microsoft SQL Server with a JDBC driver
 */
public class MSSQLAccess extends AbstractDBAccess implements MssqlConfigurationFileTemplate {

	public static final String DRIVER_NAME = "Microsoft JDBC Driver 4.0";

	private static final String PLUGIN_ID = "com.syvilia.bridges.ea.core.mssql-fragment";

	private static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	private static final String JDBC_MSSQL_URL_PREFIX = "jdbc:sqlserver://";

	private static final String DRIVER_URL = "http://www.microsoft.com/en-us/"
	                + "download/details.aspx?displaylang=en&id=11774";

	/**
	 * Built once when the class loads, from the plugin id, the "lib" folder, the jar name, the
	 * driver name and class, and the download page. The result is passed to the super constructor.
	 */
	private static final String MISSING_DRIVER = DatabaseHelper.createMissingDriverMessage(PLUGIN_ID, "lib",
	                "sqljdbc4.jar", DRIVER_NAME, DRIVER_CLASS, DRIVER_URL);

	private DateFormat localizedDateFormat = null;

	/**
	 * Creates an MSSQLAccess object
	 * 
	 * @see AbstractDBAccess super class and @see IDatabaseAccess interfaces for
	 *      methods description
	 * 
	 */
	public MSSQLAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, 1, 0);
	}

	@Override
	public ConnectionUrl buildConnectionUrl(String user, String pwd, String server, String database,
					String connectionURLAddon, Map<Object, Object> options) {

		if (server == null || server.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'server' in MSSQL configuration");
		}
		if (database == null || database.isEmpty()) {
			throw new IllegalArgumentException("Missing property 'database' in MSSQL configuration");
		}
		String connectionUrl;

		connectionUrl = new StringBuilder(JDBC_MSSQL_URL_PREFIX).append(server).append(";databaseName=")
		                .append(database).append(";").toString();
		if (user != null && !user.isEmpty()) {
			connectionUrl = new StringBuilder(connectionUrl).append("user=").append(user).append(";").toString();
		}
		if (pwd != null && !pwd.isEmpty()) {
			// Braces keep ';' or '=' inside the password from splitting the URL, and each '}' is
			// doubled to escape it. For example, decoded "a}b;c" becomes password={a}}b;c};
			connectionUrl = new StringBuilder(connectionUrl).append("password={")
			                .append(DatabaseHelper.dec(pwd).replace("}", "}}")).append("};").toString();
		}
		if (connectionURLAddon != null && !connectionURLAddon.isEmpty()) {
			// The URL already ends with ';', so the addon follows directly and should itself be
			// ';'-terminated key=value pairs.
			connectionUrl = new StringBuilder(connectionUrl).append(connectionURLAddon).toString();
		}
		return new ConnectionUrl(connectionUrl, user, DatabaseHelper.dec(pwd));
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		return String.format("CHARINDEX(%s,%s)", needle, text);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// %s on the int prints the same digits as %d, e.g. nvarchar(255).
		return String.format("CAST(%s AS nvarchar(%s))", column, strSize);
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		// Only the first call queries the server. Later calls reuse the cached format whatever db
		// they pass.
		if (localizedDateFormat == null) {
			localizedDateFormat = MssqlLanguageUtil.getLocalizedDateFormat(db);
		}
		return localizedDateFormat.format(date);
	}

	@Override
	public boolean isComplexQueryError(SQLException e) {
		return MssqlLanguageUtil.isComplexQueryError(e);
	}

	/**
	 * Escapes a column name with double quotes
	 */
	@Override
	public String escapeColumn(String column) {
		return super.escapeColumn(column, '"');
	}

}
