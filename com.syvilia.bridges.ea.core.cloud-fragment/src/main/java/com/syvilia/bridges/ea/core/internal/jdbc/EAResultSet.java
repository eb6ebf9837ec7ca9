/*
 * Holds a query result fully in memory as a list of column labels, a parallel list of column type
 * names, and rows stored as string arrays, and exposes it through the JDBC ResultSet interface.
 * One int cursor is the only mutable state: 0 means before the first row, 1 to n select a row, and
 * n+1 means after the last row. Navigation methods move that cursor, and the readers take the cell
 * at row cursor-1, index columnIndex-1. Label-based readers turn the label into a 1-based index
 * with the column list and then call their index-based twins, so both share one set of range
 * checks. Only getString, getInt, getBoolean and the single-argument getObject forms read cell
 * values; getObject converts text by the column's type name, while the remaining typed getters and
 * every update method throw SQLException.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only, in-memory implementation of {@link ResultSet} backed by rows of string values.
 */
public class EAResultSet implements ResultSet {

	/**
	 * Shared instance with no columns and no rows: next() returns false at once, first() and
	 * last() return false, and the isBeforeFirst, isAfterLast, isFirst and isLast checks all
	 * report false because each one requires a non-empty result.
	 */
	public static final EAResultSet EMPTY = new EAResultSet(Collections.emptyList(), Collections.emptyList(),
			Collections.emptyList());

	// date and time separated by 'T', with optional fractional seconds
	private static final Pattern TIMESTAMP_PATTERN = Pattern
			.compile("\\d{4}\\-\\d\\d\\-\\d\\d(T)\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?");

	/**
	 * Column labels in result order; the label at list position i is JDBC column i+1. findColumn
	 * and the label-based getters use indexOf, so when two columns share a label the first one
	 * wins.
	 */
	private final List<String> columns;
	/**
	 * Type name per column, read only by getColumnType and getObject and matched against "string",
	 * "int", "integer", "float" and "dateTime". getObject indexes this list with a column number
	 * checked only against columns, so it must have an entry for every column.
	 */
	private final List<String> columnTypes;
	/**
	 * One array per row, where cell j holds the text of column j+1 and may be null. Readers index
	 * an array up to columns.size()-1, so every row must be at least as long as the column list.
	 */
	private final List<String[]> result;
	/**
	 * Current position: 0 before the first row, 1..result.size() on a row, result.size()+1 after
	 * the last row. Every cell reader rejects a value outside 1..size with an SQLException.
	 */
	private int cursor;

	/**
	 * Package-private, so instances come from code in this package or from EMPTY. The three lists
	 * are kept as given rather than copied, and null for any of them is refused with
	 * IllegalArgumentException.
	 */
	EAResultSet(List<String> columns, List<String> columnTypes, List<String[]> result) {
		// Starting before the first row lets the usual while (rs.next()) loop land on row 1 with
		// its first call.
		this.cursor = 0;
		if (columns == null || columnTypes == null || result == null) {
			throw new IllegalArgumentException("arguments must not be null");
		}
		this.columns = columns;
		this.columnTypes = columnTypes;
		this.result = result;
	}

	/**
	 * Not part of ResultSet; returns the raw type name for a 1-based column. With three types,
	 * index 3 returns the entry at list position 2, and index 4 or 0 throws "Index 4 out of bounds
	 * (3)" or "Index 0 out of bounds (3)".
	 */
	public String getColumnType(int columnIndex) throws SQLException {
		if (columnIndex < 1 || columnIndex > columnTypes.size()) {
			throw new SQLException(String.format("Index %s out of bounds (%s)", columnIndex, columnTypes.size()));
		}
		return columnTypes.get(columnIndex - 1);
	}

	/**
	 * Reports true only for the ResultSet interface itself, not for this class or the interfaces
	 * ResultSet extends.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return ResultSet.class.equals(iface);
	}

	/**
	 * Casts to any type this object is an instance of, including this class, and returns null
	 * instead of throwing when the type is null or does not match.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface != null && iface.isInstance(this) ? iface.cast(this) : null;
	}

	/**
	 * Stores the requested row directly as the cursor and reports true. Any later cell read checks
	 * the cursor against 1..size and throws if the stored value is outside it.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		cursor = row;
		return true;
	}

	/**
	 * size+1 is the position isAfterLast tests for and the one next() leaves after it runs past
	 * the end, so these three methods agree.
	 */
	@Override
	public void afterLast() throws SQLException {
		cursor = result.size() + 1;
	}

	@Override
	public void beforeFirst() throws SQLException {
		cursor = 0;
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Holds no external resource, and isClosed always returns false, so the rows can still be read
	 * after close.
	 */
	@Override
	public void close() throws SQLException {
		// nothing to do
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Returns -1 instead of throwing when there are no columns or the label is null, empty or
	 * unknown; otherwise it returns the 1-based position. With columns [id, name], "name" gives 2
	 * and "Name" gives -1 because the match is case-sensitive.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		if (columns.isEmpty() || columnLabel == null || columnLabel.isEmpty()) {
			return -1;
		}
		final int index = columns.indexOf(columnLabel);
		return index == -1 ? -1 : (index + 1);
	}

	/**
	 * With no rows the cursor is left where it was and false is returned; otherwise the cursor
	 * moves to row 1.
	 */
	@Override
	public boolean first() throws SQLException {
		if (result.isEmpty()) {
			return false;
		}
		cursor = 1;
		return true;
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * The cursor check comes before the column check, so a read before next() reports the cursor
	 * even when the column is also bad. Null or blank cells and "0" give false. "1" and a
	 * case-insensitive "true" (surrounding spaces are allowed for "true") give true, and any other
	 * text gives false. For example " TRUE " gives true, and "yes" or "2" gives false.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Column index not in valid range: " + columnIndex);
		}
		final String value = result.get(cursor - 1)[columnIndex - 1];
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		if ("0".equals(value)) {
			return false;
		}
		if ("1".equals(value) || "true".equalsIgnoreCase(value.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * The cursor is checked before the label is looked up, so a read before next() is reported as
	 * a cursor error even for an unknown label. The 0-based indexOf result plus one becomes the
	 * index passed to getBoolean(int).
	 */
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		int columnIndex = columns.indexOf(columnLabel);
		if (columnIndex < 0) {
			throw new SQLException("Unknown column label: " + columnLabel);
		}
		return getBoolean(columns.indexOf(columnLabel) + 1);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public int getConcurrency() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * All rows are already in memory, so the fetch size reported is simply the total row count.
	 */
	@Override
	public int getFetchSize() throws SQLException {
		return result.size();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Applies the same cursor and column checks as getBoolean. Null, blank or "0" cells give 0,
	 * and other text goes to Integer.parseInt. Non-numeric text such as "abc" or "12.5" therefore
	 * throws NumberFormatException, which is unchecked, rather than SQLException.
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Column index not in valid range: " + columnIndex);
		}
		final String value = result.get(cursor - 1)[columnIndex - 1];
		return value == null || value.trim().isEmpty() || "0".equals(value) ? 0 : Integer.parseInt(value);
	}

	/**
	 * Resolves the label as getBoolean(String) does, reporting the cursor before an unknown label,
	 * then delegates to getInt(int).
	 */
	@Override
	public int getInt(String columnLabel) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		int columnIndex = columns.indexOf(columnLabel);
		if (columnIndex < 0) {
			throw new SQLException("Unknown column label: " + columnLabel);
		}
		return getInt(columns.indexOf(columnLabel) + 1);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Builds a new metadata object on each call from the column labels only; the column type names
	 * are not handed to it.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return new EAResultSetMetaData(columns);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Reads the cell at the current row and chooses its Java type from the column's type name.
	 * String columns give the text unchanged, int/integer columns give Integer, float columns give
	 * Float, and dateTime columns give Timestamp. Cursor and column are checked first, exactly as
	 * in getString.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Column index not in valid range: " + columnIndex);
		}
		final String value = result.get(cursor - 1)[columnIndex - 1];
		final String type = columnTypes.get(columnIndex - 1);
		// An absent cell (null or "") is returned unchanged for string columns, so null stays null
		// and "" stays "". Every other type gives null for it, so numeric columns never turn an
		// empty cell into 0 here.
		if (value == null || value.isEmpty()) {
			return "string".equalsIgnoreCase(type) ? value : null;
		}
		if ("string".equalsIgnoreCase(type)) {
			return value;
		}
		// A whitespace-only cell such as "  " gets past the empty check above and gives 0 here.
		// The literals 0, 1 and -1 return early, and other text goes to Integer.decode, which also
		// reads hex and octal forms: "0x1F" gives 31, "#10" gives 16 and "010" gives 8.
		if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)) {
			if (value == null || value.trim().isEmpty()) {
				return 0;
			}
			if ("0".equals(value)) {
				return 0;
			}
			if ("1".equals(value)) {
				return 1;
			}
			if ("-1".equals(value)) {
				return -1;
			}
			return Integer.decode(value);
		}
		// Mirrors the integer branch. A whitespace-only cell and "0" give 0.0f, and "1" and "-1"
		// return early. Other text goes to Float.parseFloat, which accepts exponents, so "1e3"
		// gives 1000.0.
		if ("float".equalsIgnoreCase(type)) {
			if (value == null || value.trim().isEmpty()) {
				return 0.0f;
			}
			if ("0".equals(value)) {
				return 0.0f;
			}
			if ("1".equals(value)) {
				return 1.0f;
			}
			if ("-1".equals(value)) {
				return -1.0f;
			}
			return Float.parseFloat(value);
		}
		if ("bin.hex".equals(type)) {
			// binary values are not converted; they end up in the unsupported type error below
		}
		// Only text that matches the whole pattern is accepted: a ten-character date, the 'T' at
		// index 10, then the time with optional fraction. The 'T' is replaced by a space because
		// Timestamp.valueOf needs the date and time separated by a space. Text with anything
		// extra, such as a trailing zone letter, fails the match and throws NumberFormatException
		// naming the type, the column label and the value.
		if ("dateTime".equalsIgnoreCase(type)) {
			final Matcher matcher = TIMESTAMP_PATTERN.matcher(value);
			if (matcher.matches()) {
				String tmp = value;
				final String separator = matcher.group(1);
				if ("T".equals(separator)) {
					tmp = value.substring(0, 10) + " " + value.substring(11);
				}
				return Timestamp.valueOf(tmp);
			}
			throw new NumberFormatException(
					String.format("Failed to load %s value for column %s: '%s'", type, columns.get(columnIndex - 1),value));
		}
		// TODO finish all supported types
		throw new UnsupportedOperationException("implement me: " + type + " -> " + value);
	}

	/**
	 * Converts the label to its 1-based index after the cursor check and reuses the index-based
	 * conversion, so both forms give identical types and errors.
	 */
	@Override
	public Object getObject(String columnLabel) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		final int columnIndex = columns.indexOf(columnLabel);
		if (columnIndex < 0) {
			throw new SQLException("Unknown column label: " + columnLabel);
		}

		return getObject(columnIndex + 1);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Returns the raw cursor, so the result is 0 before the first row and size+1 after next() has
	 * run past the end.
	 */
	@Override
	public int getRow() throws SQLException {
		return cursor;
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Statement getStatement() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Returns the stored text with no conversion, including null cells, whatever the column's type
	 * name is.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Column index not in valid range: " + columnIndex);
		}

		return result.get(cursor - 1)[columnIndex - 1];
	}

	/**
	 * Same resolution order as the other label getters: cursor first, then an exact,
	 * case-sensitive label lookup, then delegation with the index plus one.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		if (cursor < 1 || cursor > result.size()) {
			throw new SQLException("Current cursor not in valid range: " + cursor);
		}
		final int columnIndex = columns.indexOf(columnLabel);
		if (columnIndex < 0) {
			throw new SQLException("Unknown column label: " + columnLabel);
		}

		return getString(columnIndex + 1);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Scroll-insensitive fits the data: the rows are fixed in memory, and the cursor can move both
	 * ways through first, last, previous and absolute.
	 */
	@Override
	public int getType() throws SQLException {
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void insertRow() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * With no rows this is false even after afterLast(), which sets the cursor to 1 in that case.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		if (!result.isEmpty() && cursor == result.size() + 1) {
			return true;
		}
		return false;
	}

	/**
	 * Fresh and beforeFirst() positions are both 0, but an empty result still reports false.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException {
		if (!result.isEmpty() && cursor == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}

	/**
	 * True only on row 1 of a non-empty result; after absolute(1) this also holds.
	 */
	@Override
	public boolean isFirst() throws SQLException {
		if (!result.isEmpty() && cursor == 1) {
			return true;
		}
		return false;
	}

	/**
	 * For a single-row result isFirst and isLast are both true at cursor 1.
	 */
	@Override
	public boolean isLast() throws SQLException {
		if (!result.isEmpty() && cursor == result.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves the cursor unchanged and returns false when there are no rows; otherwise it moves to
	 * the final row.
	 */
	@Override
	public boolean last() throws SQLException {
		if (result.isEmpty()) {
			return false;
		}
		cursor = result.size();
		return true;
	}

	/**
	 * moveToInsertRow throws, so the cursor can never leave the current row and there is nothing
	 * to restore.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		// no-op
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * With 2 rows, successive calls move 0 to 1 (true), 1 to 2 (true), then set 3 and return
	 * false. Later calls keep 3 and false. A cursor placed beyond the rows by absolute() is pulled
	 * back to size+1 here.
	 */
	@Override
	public boolean next() throws SQLException {
		if (cursor < result.size()) {
			cursor++;
			return true;
		}
		cursor = result.size() + 1;
		return false;
	}

	/**
	 * Steps back only while above 0, and returns true only if it lands on a row. With 3 rows,
	 * after-last 4 goes to 3 (true), 1 goes to 0 (false), and 0 stays 0 (false).
	 */
	@Override
	public boolean previous() throws SQLException {
		if (cursor > 0) {
			cursor--;
		}
		if (cursor > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * From here on each update method throws SQLException, so the rows cannot be changed through
	 * this interface.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateRow() throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Callers cannot use wasNull to detect SQL null; getString and getObject return null directly,
	 * while getInt gives 0 and getBoolean gives false for absent cells.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		throw new SQLException("Unsupported");
	}

	/**
	 * Starts from the hashes of the type and column lists, then folds in each row's content hash
	 * in order with a factor of 31. Arrays.hashCode is used because a plain array only has an
	 * identity hash. The cursor is left out here and in equals, so the same data at different
	 * positions gives equal objects with equal hashes.
	 */
	@Override
	public int hashCode() {
		int hash = Objects.hash(columnTypes, columns);
		for (String[] row : result) {
			hash = 31 * hash + Arrays.hashCode(row);
		}
		return hash;
	}

	/**
	 * Equal when the exact class matches, the type and column lists are equal, and the rows match
	 * one by one by content and in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EAResultSet other = (EAResultSet) obj;
		if (!Objects.equals(columnTypes, other.columnTypes) || !Objects.equals(columns, other.columns)) {
			return false;
		}
		// The size comparison must come first so that the index loop below cannot read past the
		// end of the other object's row list.
		if (result.size() != other.result.size()) {
			return false;
		}
		for (int i = 0; i < result.size(); i++) {
			if (!Arrays.equals(result.get(i), other.result.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the column labels as joined by JoinStr.join and the row count, never any cell values,
	 * so large results stay compact in logs.
	 */
	@Override
	public String toString() {
		return String.format("%s[columns: %s][rows: %d]", getClass().getSimpleName(), JoinStr.join(columns),
				result.size());
	}
}
