package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstraction of a database driver that is used to perform read and write
 * operations on an EA project underlying database. An {@link IDBDriver} is
 * responsible to connect to a database using the given EAConnectionString.
 * 
 *
 */
public interface IDBDriver {
	public static final String EXTENSION_POINT_ID = "com.syvilia.bridges.ea.core.dbAccess";

	/**
	 * Orders {@link IDBDriver}'s by priority, higher priorities first.
	 */
	public static final Comparator<? super IDBDriver> COMPARATOR = (s1, s2) -> s2.getPriority() - s1.getPriority();

	/**
	 * Group 1 is an optional table prefix with dot, e.g. "t."; group 2 is the column word,
	 * optionally wrapped in ", [ ] or `; group 3 is trailing blanks with an optional " AS alias".
	 * Only word characters are accepted, so expressions such as function calls do not match.
	 */
	public static final Pattern COLUMN_ESCAPE_PATTERN = Pattern.compile(
			"((?:\\s*\\w+\\s*\\.)?\\s*)?([\"\\[`]?\\w+[\"\\]`]?)(\\s*(?:\\s+AS\\s+\\w+\\s*)?)?",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * 
	 * @return the priority of this {@link IDBDriver}. See {@link #COMPARATOR}.
	 */
	int getPriority();

	/**
	 * A label that describes this {@link IDBDriver}.
	 * 
	 * @return a non-empty description
	 */
	String getLabel();

	/**
	 * Checks if the environment supports this {@link IDBDriver}: E.g, if the
	 * required libraries are available.
	 * 
	 * @return null if no problems occurred; a user-friendly explanation otherwise
	 */
	String checkDriverAvailability();

	/**
	 * Create a new database connection from the provided EAConnectionString, or
	 * falls back to the given overrides.
	 * 
	 * @param connectionString the general string describing the database connection
	 * @param username         the non-empty username to use, or null
	 * @param password         the non-empty password to use, or null
	 * @param options          a set of options that is used to customize Java
	 *                         database driver properties. For example, a HXTT table
	 *                         lock type.
	 * @return a new connection
	 * @throws SQLException           if the database connection could not be
	 *                                established
	 * @throws ClassNotFoundException if a driver class was not found
	 * 
	 * @see #checkDriverAvailability()
	 * @see Connection#close()
	 */
	Connection createConnection(EAConnectionString connectionString, String username, String password,
			Map<Object, Object> options) throws ClassNotFoundException, SQLException;

	/**
	 * The needle is inserted as given into the returned SQL expression, so it must already be
	 * quoted.
	 */
	String sqlIndexOf(String phrase, String quotedSubString);

	String sqlColumnAsString(String column, int strSize);

	boolean closeConnection(Connection connection) throws SQLException;

	/**
	 * 
	 * @param db   the exporting database access, must not be null
	 * @param date the date, must not be null
	 * @return a formatted string representing the given date
	 */
	public String formatDate(IDatabaseAccess db, Date date);

	/**
	 * @return the type of this db driver
	 */
	public int getDBType();

	/**
	 * @return true if the given exception indicates a query that is too complex
	 *         for the driver.
	 */
	boolean isComplexQueryError(SQLException e);

	/**
	 * Escapes the column name of the given column expression, which may contain a
	 * table prefix and an alias, based on the driver-specific rules.
	 * 
	 * @return the escaped column
	 */
	String escapeColumn(String unescapedColumn);

	/**
	 * Escapes the column name with the given quote character. Columns that are
	 * already quoted with {@code [...]}, {@code "..."} or {@code `...`} are
	 * re-quoted; null, empty and non-matching columns are returned unchanged.
	 * 
	 * @see #escapeColumn(String)
	 */
	default String escapeColumn(String unescapedColumn, char quoteChar) {
		if (unescapedColumn == null || unescapedColumn.isEmpty()) {
			return unescapedColumn;
		}

		Matcher matcher = COLUMN_ESCAPE_PATTERN.matcher(unescapedColumn);
		if (!matcher.matches()) {
			return unescapedColumn;
		}

		String table = matcher.group(1); // can be null
		String column = matcher.group(2);
		String alias = matcher.group(3); // can be null

		int length = column.length();
		char start = column.charAt(0);
		char end = column.charAt(length - 1);

		// A column already quoted with quoteChar is returned as is, together with its table prefix
		// and alias.
		if (start == quoteChar && end == quoteChar) {
			return unescapedColumn; // skip escaped strings
		}

		char startCheck = start;
		char endCheck = end;

		// Only matching pairs are stripped. A mismatched pair such as [x" keeps both characters
		// inside the new quotes.
		boolean trim = // avoid string comparison
				(startCheck == '[' && endCheck == ']') //
						|| (startCheck == '"' && endCheck == '"') //
						|| (startCheck == '`' && endCheck == '`');

		String nonEscapedColumn = trim ? column.substring(1, length - 1) : column;

		StringBuffer sb = new StringBuffer();
		if (table != null && !table.isEmpty()) {
			sb.append(table);
		}
		// With quoteChar '"', the input t.[Name] AS n becomes t."Name" AS n.
		sb.append(quoteChar).append(nonEscapedColumn).append(quoteChar);
		if (alias != null && !alias.isEmpty()) {
			sb.append(alias);
		}
		return sb.toString();
	}

}
