package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.jdbc.template.MariaDBConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MariaDBAccess extends AbstractDBAccess implements MariaDBConfigurationFileTemplate {

	public static final String DRIVER_NAME = "MariaDB database driver";
	private static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
	private static final String MISSING_DRIVER = "The MariaDB database driver could not be found. Please make sure it is installed properly.";
	private static final String JDBC_MARIADB_URL_PREFIX = "jdbc:mariadb://";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public MariaDBAccess() {
		super(DRIVER_NAME, DRIVER_CLASS, MISSING_DRIVER, 0, 0);
	}

	@Override
	public ConnectionUrl buildConnectionUrl(String user, String pwd, String server, String database,
                                            String connectionURLAddon, Map<Object, Object> options) {

		if (server == null || server.isEmpty())
			throw new IllegalArgumentException("Missing property 'server' in MariaDB configuration");
		if (database == null || database.isEmpty())
			throw new IllegalArgumentException("Missing property 'database' in MariaDB configuration");

		String connectionBaseUrl = new StringBuilder(JDBC_MARIADB_URL_PREFIX).append(server).append("/")
				.append(database).toString();
		List<String> additions = new ArrayList<>(3);

		if (user != null && !user.isEmpty())
			additions.add("user=" + user);
		if (pwd != null && !pwd.isEmpty())
			additions.add("password=" + DatabaseHelper.dec(pwd));
		if (connectionURLAddon != null && !connectionURLAddon.isEmpty())
			additions.add(connectionURLAddon);

		String connectionUrl = additions.isEmpty() ? connectionBaseUrl
				: connectionBaseUrl + "?" + JoinStr.join("&", additions);

		return new ConnectionUrl(connectionUrl, user, DatabaseHelper.dec(pwd));
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	public String sqlIndexOf(String text, String needle) {
		return String.format("INSTR(%s,%s)", text, needle);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// Arguments go in unquoted; for example ("Name", 255) gives "CAST(Name AS VARCHAR(255))".
		return String.format("CAST(%s AS VARCHAR(%d))", column, strSize);
	}

	@Override
	public String escapeColumn(String column) {
		return escapeColumn(column, '`');
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		return DATE_FORMAT.format(date);
	}

	@Override
	public boolean isComplexQueryError(SQLException e) {
		// Only an error with vendor code 0 and a message longer than ten characters naming both
		// "query size " and "max_allowed_packet" counts.
		if (e == null || e.getErrorCode() != 0)
			return false;
		String msg = e.getMessage();
		if (msg == null || msg.length() <= 10)
			return false;
		return msg.contains("query size ") && msg.contains("max_allowed_packet");
	}
}
