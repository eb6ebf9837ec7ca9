/*
 * Stand-in for the HXTT pure Java Access driver. It accepts that driver's URLs
 * "jdbc:access:///<file>" (options may follow as ";key=value..." or "?key=value&...") and hands
 * every connection on to UCanAccess ("jdbc:ucanaccess://<file>"). Options UCanAccess does not
 * know (lockType, delayedClose, maxCacheSize, charSet, ...) are dropped, and so are user and
 * password: model files carry no accounts, and UCanAccess would apply them to its in-memory
 * copy, refusing a second connection with another user.
 * "ALTER TABLE t ALTER COLUMN c type", which UCanAccess does not carry out, is done by building
 * the table anew (see alterColumn); a memo column is typed LONGVARCHAR in result set metadata,
 * a text column VARCHAR, as in the SQL that creates them.
 */
package com.hxtt.sql.access;

import io.github.spannm.jackcess.Column;
import io.github.spannm.jackcess.Index;
import io.github.spannm.jackcess.Table;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ucanaccess.converters.Metadata;
import net.ucanaccess.jdbc.DBReference;
import net.ucanaccess.jdbc.DBReferenceSingleton;
import net.ucanaccess.jdbc.UcanaccessConnection;
import net.ucanaccess.jdbc.UcanaccessDriver;

public final class AccessDriver implements Driver {

	private static final String PREFIX = "jdbc:access:";
	private static final String UCANACCESS_PREFIX = "jdbc:ucanaccess://";
	private static final Driver UCANACCESS = new UcanaccessDriver();
	private static final Pattern ALTER_COLUMN = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+(\\[[^\\]]+\\]|\\S+)\\s+ALTER\\s+COLUMN\\s+(\\[[^\\]]+\\]|\\S+)\\s+(.+?)[\\s;]*");

	/** Connections handed out (until found closed) and every model file opened, for releaseAll. */
	private static final Map<Connection, File> HANDED_OUT = new LinkedHashMap<>();
	private static final Set<File> OPENED_FILES = new HashSet<>();

	static {
		try {
			DriverManager.registerDriver(new AccessDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(PREFIX.length());
		rest = rest.startsWith("///") ? rest.substring(3) : rest;
		int end = rest.length();
		for (char c : new char[] { ';', '?' }) {
			end = rest.indexOf(c) >= 0 ? Math.min(end, rest.indexOf(c)) : end;
		}
		Map<String, String> options = new LinkedHashMap<>();
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				options.put(key, info.getProperty(key));
			}
		}
		for (String option : rest.substring(Math.min(end + 1, rest.length())).split("[;&]")) {
			int eq = option.indexOf('=');
			if (eq > 0) {
				options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
			}
		}
		Properties known = new Properties();
		options.forEach((key, value) -> {
			if (isUcanaccessOption(key)) {
				known.setProperty(key, value);
			}
		});
		File file = new File(rest.substring(0, end)).getAbsoluteFile();
		synchronized (AccessDriver.class) {
			Connection connection = UCANACCESS.connect(UCANACCESS_PREFIX + file.getPath(), known);
			HANDED_OUT.put(connection, file);
			OPENED_FILES.add(file);
			return quoting(connection, Connection.class);
		}
	}

	/**
	 * Releases what UCanAccess still holds (the open model file and its in-memory copy) for every
	 * model file that no connection handed out by this driver uses any more. Connections that are
	 * still open are left alone, so other models stay usable.
	 */
	public static void releaseAll() {
		synchronized (AccessDriver.class) {
			Set<File> inUse = new HashSet<>();
			List<Connection> closed = new ArrayList<>();
			HANDED_OUT.forEach((connection, file) -> {
				if (isClosed(connection)) {
					closed.add(connection);
				} else {
					inUse.add(file);
				}
			});
			closed.forEach(HANDED_OUT::remove);
			for (File file : new ArrayList<>(OPENED_FILES)) {
				if (inUse.contains(file)) {
					continue;
				}
				OPENED_FILES.remove(file);
				DBReference reference = DBReferenceSingleton.getInstance().getReference(file);
				if (reference != null) {
					// an idle model stays loaded for a while; closing its last connection with this flag releases it
					reference.setImmediatelyReleaseResources(true);
					try (Connection last = UCANACCESS.connect(UCANACCESS_PREFIX + file.getPath(), new Properties())) {
						// nothing to do: the close releases the model file
					} catch (SQLException e) {
						System.err.println("AccessDriver.releaseAll(): could not release '" + file + "': " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * HXTT takes "x" as a name, UCanAccess as a string: the SQL given gets [x] instead. Statements
	 * carry out ALTER COLUMN; their result sets give metadata that types memo columns LONGVARCHAR.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T quoting(T target, Class<T> type) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(AccessDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set") && !method.getName().startsWith("get")) {
				args[0] = ((String) args[0]).replaceAll("\"([^\"']*)\"(?=(?:[^']*'[^']*')*[^']*$)", "[$1]");
				Matcher alter = ALTER_COLUMN.matcher((String) args[0]);
				if (target instanceof Statement && method.getName().startsWith("execute") && alter.matches()) {
					alterColumn((Statement) target, unbracket(alter.group(1)), unbracket(alter.group(2)), alter.group(3));
					return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
				}
			}
			try {
				Object result = method.invoke(target, args);
				if (result instanceof ResultSetMetaData) {
					return memoTyped((ResultSetMetaData) result);
				}
				return result instanceof ResultSet ? quoting((ResultSet) result, ResultSet.class)
						: result instanceof java.sql.PreparedStatement || !(result instanceof Statement) ? result : quoting((Statement) result, Statement.class);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * ALTER TABLE t ALTER COLUMN c type: t is built anew under a temporary name, with c of the new
	 * type (VARCHAR(n) makes a text column, LONGVARCHAR(n) a memo column) and every other column,
	 * the primary key and the indexes as they were; the rows are copied (with their autonumbers),
	 * then t is dropped and the new table takes its name. Runs in the connection's transaction.
	 */
	private static void alterColumn(Statement statement, String table, String column, String type) throws SQLException, IOException {
		Table old = ((UcanaccessConnection) statement.getConnection()).getDbIO().getTable(table);
		if (old == null) {
			throw new SQLException("Table not found: " + table);
		}
		String name = "[" + old.getName() + "]";
		// a new name each time: UCanAccess keeps the triggers of a renamed table under its former name
		String temporary = "[" + old.getName() + "_" + Long.toString(System.nanoTime(), 36) + "]";
		StringJoiner columns = new StringJoiner(", ");
		StringJoiner definitions = new StringJoiner(", ");
		boolean found = false;
		for (Column c : old.getColumns()) {
			boolean altered = c.getName().equalsIgnoreCase(column);
			found |= altered;
			columns.add("[" + c.getName() + "]");
			definitions.add("[" + c.getName() + "] " + (altered ? type : accessType(c)));
		}
		if (!found) {
			throw new SQLException("Column not found: " + column + " in " + table);
		}
		List<String> indexes = new ArrayList<>();
		for (Index index : old.getIndexes()) {
			StringJoiner indexColumns = new StringJoiner(", ", " (", ")");
			index.getColumns().forEach(c -> indexColumns.add("[" + c.getName() + "]"));
			if (index.isPrimaryKey()) {
				definitions.add("PRIMARY KEY" + indexColumns);
			} else if (!index.isForeignKey()) {
				indexes.add("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX [" + index.getName() + "] ON " + name + indexColumns);
			}
		}
		statement.execute("CREATE TABLE " + temporary + " (" + definitions + ")");
		statement.execute("INSERT INTO " + temporary + " (" + columns + ") SELECT " + columns + " FROM " + name);
		statement.execute("DROP TABLE " + name);
		statement.execute("ALTER TABLE " + temporary + " RENAME TO " + name);
		for (String index : indexes) {
			statement.execute(index);
		}
	}

	/** The column's type as UCanAccess's CREATE TABLE names it. */
	private static String accessType(Column column) {
		switch (column.getType()) {
		case LONG: return column.isAutoNumber() ? "COUNTER" : "LONG";
		case INT: return "INTEGER";
		case BOOLEAN: return "YESNO";
		case SHORT_DATE_TIME: return "DATETIME";
		case FLOAT: return "SINGLE";
		case MONEY: return "CURRENCY";
		case NUMERIC: return "NUMERIC(" + column.getPrecision() + "," + column.getScale() + ")";
		case TEXT: return "TEXT(" + column.getLengthInUnits() + ")";
		default: return column.getType().name();
		}
	}

	private static String unbracket(String name) {
		return name.startsWith("[") ? name.substring(1, name.length() - 1) : name;
	}

	/** UCanAccess's in-memory copy types a memo column VARCHAR longer than a text column (255). */
	private static ResultSetMetaData memoTyped(ResultSetMetaData metaData) {
		return (ResultSetMetaData) java.lang.reflect.Proxy.newProxyInstance(AccessDriver.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, (proxy, method, args) -> {
			try {
				Object result = method.invoke(metaData, args);
				return method.getName().equals("getColumnTypeName") && "VARCHAR".equals(result) && metaData.getPrecision((Integer) args[0]) > 255 ? "LONGVARCHAR" : result;
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static boolean isClosed(Connection connection) {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	private static boolean isUcanaccessOption(String key) {
		for (Metadata.Property property : Metadata.Property.values()) {
			if (property.name().equals(key) && property != Metadata.Property.user && property != Metadata.Property.password) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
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
		throw new SQLFeatureNotSupportedException("No logger");
	}
}
