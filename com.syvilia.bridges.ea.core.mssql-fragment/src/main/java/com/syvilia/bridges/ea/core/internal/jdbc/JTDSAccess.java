/*
 * SQL Server access through the jTDS JDBC driver, built on AbstractDBAccess. It builds jTDS
 * connection URLs and supplies SQL Server snippets for substring search and casting a column to a
 * string. Date formatting and complex-query error detection go through MssqlLanguageUtil. The date
 * format is read from the server on the first formatDate call and then kept in a field for the
 * life of the instance.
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
public class JTDSAccess extends AbstractDBAccess implements MssqlConfigurationFileTemplate {

	public static final String DRIVER_NAME = "jTDS MSSQL database driver";

	private static final String DRIVER_CLASS = "net.sourceforge.jtds.jdbc.Driver";

	private static final String MISSING_DRIVER = "The jTDS MSSQL database driver could not be found. Please make sure it is installed properly.";

	private static final String JDBC_JTDS_URL_PREFIX = "jdbc:jtds:sqlserver://";

	private DateFormat localizedDateFormat = null;

	/**
	 * Creates a JTDSAccess object
	 * 
	 * @see AbstractDBAccess super class and @see IDatabaseAccess interfaces for
	 *      methods description
	 * 
	 */
	public JTDSAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, 1, 1);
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

		String connectionUrl = new StringBuilder(JDBC_JTDS_URL_PREFIX).append(server).append("/").append(database)
		                .toString();

		if (user != null && !user.isEmpty()) {
			connectionUrl = new StringBuilder(connectionUrl).append(";user=").append(user).toString();
		}
		if (pwd != null && !pwd.isEmpty()) {
			// The stored password goes through DatabaseHelper.dec before it is put into the URL,
			// and the same decoded value is handed to ConnectionUrl below.
			connectionUrl = new StringBuilder(connectionUrl).append(";password=").append(DatabaseHelper.dec(pwd))
			                .toString();
		}
		if (connectionURLAddon != null && !connectionURLAddon.isEmpty()) {
			// The addon is appended as is with no separator, so it has to start with its own ';'
			// to follow the jTDS property layout.
			connectionUrl = new StringBuilder(connectionUrl).append(connectionURLAddon).toString();
		}

		return new ConnectionUrl(connectionUrl, user, DatabaseHelper.dec(pwd));
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		// CHARINDEX takes the string to find first, hence needle before text. Both are inserted as
		// raw SQL expressions, e.g. ("name", "'x'") gives CHARINDEX('x',name).
		return String.format("CHARINDEX(%s,%s)", needle, text);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// e.g. ("Title", 255) gives CAST(Title AS nvarchar(255)).
		return String.format("CAST(%s AS nvarchar(%d))", column, strSize);
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		// Only the first call queries the server through db. Later calls reuse the cached format
		// and ignore their db argument.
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
