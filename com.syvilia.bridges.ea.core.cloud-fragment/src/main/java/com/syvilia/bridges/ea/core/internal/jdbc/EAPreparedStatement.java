/*
 * Translates two narrow forms of SQL into cloud requests: a single-table INSERT whose VALUES list
 * holds only ? placeholders, and an UPDATE whose SET assignments are all "column = ?" followed by
 * a WHERE clause. The constructor parses the SQL once into a table name, an ordered column list
 * and the raw WHERE text. The supported setters fill one slot per column by 1-based index.
 * executeUpdate then sends the bindings through EACloudRequest and keeps the reply in the
 * inherited response field. For updates, the returned rows are checked against the bound values,
 * and getGeneratedKeys reads the first returned row of an insert. Calls must come in the order
 * construct, set every parameter, execute, then read keys; other PreparedStatement methods throw
 * "Unsupported".
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudRequest;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EAPreparedStatement extends EAStatement implements PreparedStatement {

    /**
     * The whole statement must match, because matches() is used. The table is one word, the column
     * list sits in parentheses and VALUES may hold only ?, commas and spaces, with an optional
     * trailing semicolon. For example "INSERT INTO orders (id, name) VALUES (?, ?);" yields table
     * "orders", columns "id, name" and placeholders "?, ?". A literal value inside VALUES makes
     * the match fail.
     */
    private static final Pattern SQL_INSERT_PATTERN = Pattern.compile(
            "insert\\s+into\\s+(\\w+)\\s+\\(([^\\)]+)\\)\\s+values\\s+\\(([\\?,\\s]+)\\)\\s*;?", Pattern.CASE_INSENSITIVE);

    /**
     * The SET group is lazy, so it ends at the first " where ". The WHERE keyword is required, so
     * an UPDATE without one falls through to "Unsupported sql statement". A table name containing
     * a dot also fails to match.
     */
    private static final Pattern SQL_UPDATE_PATTERN = Pattern.compile(
            "update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)?", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts one assignment whose right side is exactly ?, and captures the name without its
     * surrounding spaces.
     */
    private static final Pattern SQL_ASSIGNMENT_PATTERN = Pattern.compile(
            "\\s*([^=]+?)\\s*=\\s*\\?\\s*");

    private final String sql;
    private final String table;
    /**
     * Parameter i + 1 binds columns[i], so the length of this array is the parameter count used by
     * every setter's bounds check.
     */
    private final String[] columns;
    /**
     * Key columns asked for by the caller. They are read only by getGeneratedKeys and may be null.
     */
    private final String[] columnNames;
    private final boolean insertNotUpdate;
    /**
     * Raw text after WHERE, passed on unchanged. A ? inside it is not a parameter. This is null
     * for inserts and can be null for an update whose WHERE has nothing after it.
     */
    private final String updateWhere;
    // key = value type code passed on with the request
    private final Map.Entry<Integer, String>[] values;

    EAPreparedStatement(String host, int port, boolean useHttps, String user, String pwd, String db, String sql, String[] columnNames) throws SQLException {
        super(host, port, useHttps, user, pwd, db);
        this.sql = sql;
        this.columnNames = columnNames;

        Matcher matcher = SQL_INSERT_PATTERN.matcher(sql);
        if (matcher.matches()) {
            insertNotUpdate = true;
            table = matcher.group(1);

            String columnGroup = matcher.group(2);
            columns = columnGroup.split(",");
            for (int i = 0; i < columns.length; i++) {
                columns[i] = columns[i].trim();
            }

            String placeholders = matcher.group(3);
            // Only ? characters are counted, so "?, ?" gives 2. Three columns with two
            // placeholders throws.
            long valueCount = placeholders.chars().filter(ch -> ch == '?').count();
            if (columns.length != valueCount) {
                throw new SQLException("number of columns " + columns.length + " does not match number of placeholders " + valueCount + ": " + sql);
            }
            // Slots stay null until a setter fills them, and executeUpdate refuses to run while
            // any slot is null.
            values = new Map.Entry[(int) valueCount];
            updateWhere = null;
            // Every final field is assigned before this point, so leaving early here is legal.
            return;
        } else { // try as update statement
            Matcher updateMatcher = SQL_UPDATE_PATTERN.matcher(sql);
            if (updateMatcher.matches()) {
                insertNotUpdate = false;
                table = updateMatcher.group(1);
                String assignmentsGroup = updateMatcher.group(2);

                // Splitting on commas turns "a = ?, b = ?" into "a = ?" and " b = ?". The
                // assignment pattern below then reduces each piece to "a" and "b", in place.
                columns = assignmentsGroup.split(",");
                values = new Map.Entry[columns.length];

                for (int i = 0; i < columns.length; i++) {
                    Matcher columnMatcher = SQL_ASSIGNMENT_PATTERN.matcher(columns[i]);
                    if (columnMatcher.matches()) {
                        columns[i] = columnMatcher.group(1);
                    } else {
                        // An assignment such as "a = 5" lands here because only ? is accepted on
                        // the right side.
                        throw new SQLException("Illegally formatted assignment '" + columns[i] + "' in update statement: " + sql);
                    }
                }

                updateWhere = updateMatcher.group(3);
            } else {
                throw new SQLException("Unsupported sql statement: " + sql);
            }
        }
    }

    @Override
    public void addBatch() throws SQLException {
        // Clearing the reply gets past the already-executed check in executeUpdate. As a result,
        // each addBatch sends its row immediately instead of queueing it.
        response = null; // allow multiple executions
        execute(); // execute directly
    }

    @Override
    public void clearParameters() throws SQLException {
        // Parameters cannot be reset this way; a slot can only be overwritten by another supported
        // setter.
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean execute() throws SQLException {
        // executeUpdate either throws or leaves response set. An error reply that
        // EACloudErrorHandler accepts therefore gives false here.
        executeUpdate();
        if (response.kind == EACloudResponse.ResponseKind.RESULT_FILE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Each addBatch has already sent its row, so nothing is sent here and null is returned.
        return null;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int executeUpdate() throws SQLException {
        // A non-null reply means this statement was already sent. Debug mode allows sending it
        // again.
        if (response != null && !EABridgeActivator.DEBUG_MODE) {
            throw new SQLException("Statement has already been executed");
        }

        for (int i = 0; i < columns.length; i++) {
            // A setNull or a null setString still fills the slot with an entry, so only a
            // parameter that was never set is rejected.
            if (values[i] == null) {
                throw new SQLException("Parameter " + (i + 1) + " (" + columns[i] + ") is not set");
            }
        }

        // The insertion order of the LinkedHashMap keeps bindings in parameter order. If a column
        // appears twice, it keeps its first position but takes the later value.
        Map<String, Map.Entry<Integer, String>> bindings = new LinkedHashMap<>(columns.length);
        for (int i = 0; i < columns.length; i++) {
            bindings.put(columns[i], values[i]);
        }

        EACloudRequest request;
        if (insertNotUpdate) {
            request = new EACloudRequest.EACloudRequest_SqlInsert(db, table, bindings);
        } else {
            request = new EACloudRequest.EACloudRequest_SqlUpdate(db, table, bindings, updateWhere);
        }

        try {
            // The reply is stored before it is inspected, so even a failed or error reply marks
            // the statement as executed.
            response = request.send(host, port, useHttps, user, pwd, db);
        } catch (IOException e) {
            throw new SQLException("Failed to perform: " + request, e);
        }

        if (response.kind == EACloudResponse.ResponseKind.RESULT_FILE) {
            if (!insertNotUpdate) {
                if (!response.result.isEmpty()) {
                    // An update that matched no rows returns an empty result and is not verified.
                    verifyUpdates(bindings);
                }
            }
            // The row count comes from the rows the service sent back, not from a count field.
            return response.result.size(); // returns number of updated/added rows
        } else if (response.kind == EACloudResponse.ResponseKind.ERROR && EACloudErrorHandler.handleErrorResponse(response, request, insertNotUpdate)) {
            return 0;
        } else {
            throw new SQLException("Unexpected response for \"" + request + "\": " + response);
        }
    }

    /**
     * Confirms that every returned row holds the values just bound. It runs only for updates with
     * at least one returned row, and it depends on response having been set by executeUpdate.
     */
    private void verifyUpdates(Map<String, Map.Entry<Integer, String>> bindings) throws SQLException {
        // check if our updates succeeded
        Map<String, String> normalization = new HashMap<>(bindings.size());
        // The map goes from a normalized name back to the bound name. For example, bound
        // "[Status]" is stored under "status", so a returned column "STATUS" maps back to
        // "[Status]".
        bindings.keySet().forEach(c -> normalization.put(normalizeColumn(c), c));
        Map<String, Integer> answer = new HashMap<>(bindings.size());
        for (int i = 0; i < response.columns.size(); i++) {
            String norm = normalizeColumn(response.columns.get(i));
            String column = normalization.get(norm);
            if (column != null) {
                answer.put(column, i);
            }
        }

        // If a bound column has no counterpart among the returned columns, answer ends up smaller
        // than normalization and the check fails before any value is compared.
        if (normalization.size() != answer.size()) {
            throw new SQLException("Update recordset failed to return updated columns! Requested update: " + bindings + ", response: " + answer.keySet());
        }

        // iterate over all updated records and check all columns for each record
        List<String> columnUpdateFailed = new ArrayList<>(3);
        // Every returned row is compared on every bound column. A column that differs in two rows
        // is listed twice, which does not change the filter used in the message.
        for (String[] row : response.result) {
            for (String column : answer.keySet()) {
                String expected = bindings.get(column).getValue();
                String value = row[answer.get(column)];
                if (!equalValues(expected, value, column)) {
                    columnUpdateFailed.add(column);
                }
            }
        }

        if (!columnUpdateFailed.isEmpty()) {
            // The message shows only the failed columns with their intended values, then the row
            // count with a plural "s" when it is not 1. It prints a single row inline, or several
            // rows one per line.
            String msg = String.format("Failed to execute update %s on %d row%s: %s",
                    bindings.entrySet().stream().filter(e -> columnUpdateFailed.contains(e.getKey())).collect(HashMap::new, (m, ee) -> m.put(ee.getKey(), ee.getValue().getValue()), Map::putAll),
                    response.result.size(),
                    response.result.size() == 1 ? "" : "s",
                    response.result.size() == 1 ? Arrays.toString(response.result.get(0)) : "\n" + response.result.stream().map(Arrays::toString).collect(Collectors.joining("\n")));

            // This SQLState tells callers whether one row or several rows failed verification.
            String SqlState = response.result.size() > 1 ? "EA_UPDATE_MANY_FAILED" : "EA_UPDATE_FAILED";
            throw new SQLException(msg, SqlState);
        }
    }

    /**
     * Strips one pair of quoting characters and lowercases the rest, so "\"OrderDate\"" becomes
     * "orderdate". The opening and closing characters need not be a matching pair: "[x`" is
     * stripped to "x".
     */
    private String normalizeColumn(String column) {
        // Names shorter than three characters are only lowercased, because a quoted name needs at
        // least one character between its two quotes.
        if (column == null || column.length() < 3) {
            return column == null ? null : column.toLowerCase();
        } else {
            String ret = column;
            char first = column.charAt(0);
            if (first == '[' || first == '"' || first == '\'' || first == '`') {
                char last = column.charAt(column.length() - 1);
                if (last == ']' || last == '"' || last == '\'' || last == '`') {
                    ret = column.substring(1, column.length() - 1);
                } else {
                    // An opening quote without any closing one raises an unchecked exception. That
                    // exception escapes verifyUpdates and equalValues as an
                    // IllegalArgumentException, not as an SQLException.
                    throw new IllegalArgumentException("Broken column name: " + column);
                }
            }
            return ret.toLowerCase();
        }
    }

    /**
     * Null and empty are treated as the same value. For example, expected "" and actual null
     * compare equal, while expected "x" and actual "" do not.
     */
    private boolean equalValues(String expectedValue, String actualValue, String column) {
        if (expectedValue == null || expectedValue.isEmpty()) {
            if (actualValue == null || actualValue.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        if (actualValue == null || actualValue.isEmpty()) {
            return false;
        }

        if (expectedValue.equals(actualValue)) {
            return true;
        } else {
            // differing values of date columns are accepted
            String norm = normalizeColumn(column);
            // Any mismatch is forgiven when the bound column's normalized name ends in "date". For
            // example, "ShipDate" becomes "shipdate", so a reformatted value there still passes.
            return norm.endsWith("date");
        }
    }

    /**
     * Reads keys from the stored reply of an executed insert. Only the first returned row is used,
     * so the result set holds at most one row.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        if (!insertNotUpdate) {
            // updates don't generate keys
            return EAResultSet.EMPTY;
        }

        if (response == null) {
            throw new SQLException("Insert was not yet executed");
        }
        if (response.kind != EACloudResponse.ResponseKind.RESULT_FILE) {
            throw new SQLException("Insert did not return generated IDs: " + response);
        }

        // Without requested key columns or returned rows there is nothing to read, and the shared
        // empty result set is returned.
        if (columnNames == null || columnNames.length == 0 || response.result.isEmpty()) {
            return EAResultSet.EMPTY;
        }

        List<String> keyTypes = new ArrayList<>(columnNames.length);
        String[] result = new String[columnNames.length];
        // Each requested key is looked up by name in the reply. For example, with columnNames
        // ["ID"] and reply columns ["id", "name"], the index is 0, so the key type comes from
        // columnTypes[0] and the value from row 0, cell 0.
        for (int i = 0; i < columnNames.length; i++) {
            String keyColumn = columnNames[i];
            int index = getIndexOfColumn(keyColumn);
            keyTypes.add(response.columnTypes.get(index));
            result[i] = response.result.get(0)[index];
        }

        return new EAResultSet(Arrays.asList(columnNames), keyTypes, Collections.singletonList(result));
    }

    private int getIndexOfColumn(String keyColumn) throws SQLException {
        if (keyColumn == null || keyColumn.isEmpty()) {
            throw new SQLException("Invalid key column: '" + keyColumn + "'");
        }
        // Matching ignores case but does not strip quotes the way normalizeColumn does, and the
        // first matching column wins.
        for (int i = 0; i < response.columns.size(); i++) {
            if (keyColumn.equalsIgnoreCase(response.columns.get(i))) {
                return i;
            }
        }
        throw new SQLException("Could not find key column '" + keyColumn + "' in result: " + response.columns);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // The boolean is stored by setInt as the text "1" or "0", with the same type code as an
        // int.
        if (parameterIndex <= 0 || parameterIndex > columns.length) {
            throw new SQLException("parameter index " + parameterIndex + " out of bounds: " + columns.length);
        }
        setInt(parameterIndex, x ? 1 : 0);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Dates and times cannot be bound here. They would have to be passed as strings through
     * setString.
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * The value is stored as its decimal text with type code 3. The entry replaces anything set
     * earlier at the same index.
     */
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        if (parameterIndex <= 0 || parameterIndex > columns.length) {
            throw new SQLException("parameter index " + parameterIndex + " out of bounds: " + columns.length);
        }
        String value = String.valueOf(x);
        values[parameterIndex - 1] = new AbstractMap.SimpleImmutableEntry<>(3, value);
    }

    /**
     * A long uses the same type code 3 as an int, so the request cannot tell the two apart.
     */
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        if (parameterIndex <= 0 || parameterIndex > columns.length) {
            throw new SQLException("parameter index " + parameterIndex + " out of bounds: " + columns.length);
        }
        String value = String.valueOf(x);
        values[parameterIndex - 1] = new AbstractMap.SimpleImmutableEntry<>(3, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * The sqlType argument is ignored. The slot gets Types.NULL with a null value, which counts as
     * set for executeUpdate.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        if (parameterIndex <= 0 || parameterIndex > columns.length) {
            throw new SQLException("parameter index " + parameterIndex + " out of bounds: " + columns.length);
        }
        values[parameterIndex - 1] = new AbstractMap.SimpleImmutableEntry<>(Types.NULL, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Stores the string with type code 8. A null x is kept as a null value, and verifyUpdates then
     * accepts a null or empty value in the returned row.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        if (parameterIndex <= 0 || parameterIndex > columns.length) {
            throw new SQLException("parameter index " + parameterIndex + " out of bounds: " + columns.length);
        }
        values[parameterIndex - 1] = new AbstractMap.SimpleImmutableEntry<>(8, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Like every other setter here outside int, long, boolean, String and untyped null, this
     * throws at once and leaves the parameter slots untouched.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("Unsupported");
    }
}
