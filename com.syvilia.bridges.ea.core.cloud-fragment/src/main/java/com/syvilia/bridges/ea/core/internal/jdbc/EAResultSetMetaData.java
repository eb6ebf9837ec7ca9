/*
 * Describes a result's columns to JDBC callers from an ordered list of names, answering count,
 * name and label queries from it. JDBC column positions are 1-based and map to the list's 0-based
 * indexes by subtracting one. Every other per-column query throws SQLException with the message
 * "Unsupported". The wrapper methods match only this object itself, as it holds no other object to
 * unwrap.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Carries column names only. Type, size and table queries throw SQLException.
 */
public class EAResultSetMetaData implements ResultSetMetaData {

    /**
     * Ordered column names, where JDBC position i is element i-1 and the list size is the column
     * count.
     */
    private final List<String> columns;

    /**
     * Package-private, so only classes in this package create instances. The list is kept as
     * passed, with no copy and no null check. A null list makes getColumnCount and the name
     * lookups throw NullPointerException, and later changes to the list show through here.
     */
    EAResultSetMetaData(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Any interface or supertype implemented by this object counts as wrapped.
        return iface != null && iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns null when iface is null or not implemented by this object, without throwing.
        if (iface == null || !iface.isInstance(this)) {
            return null;
        }
        // The cast cannot fail, because isInstance was checked just above.
        return iface.cast(this);
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        // Catalog, schema and table lookups throw for any column argument, including out-of-range
        // ones, so no bounds check is done first.
        throw new SQLException("Unsupported");
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getColumnCount() throws SQLException {
        // An empty list gives 0, and then every index is out of range for getColumnLabel and
        // getColumnName.
        return columns.size();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Labels are the same as names, since no aliases are kept.
     */
    @Override
    public String getColumnLabel(int index) throws SQLException {
        // Indexes are 1-based, so valid values run from 1 to the column count. For example, with
        // three columns, 0 and 4 throw.
        if (index < 1 || index > columns.size()) {
            // The message gives the bad index and the count, so index 4 with three columns reads
            // "column index 4 out of bounds: 3".
            throw new SQLException("column index " + index + " out of bounds: " + columns.size());
        }
        return columns.get(index - 1);
    }

    @Override
    public String getColumnName(int index) throws SQLException {
        // This uses the same bounds check and mapping as getColumnLabel, so both return the same
        // string for any valid index.
        if (index < 1 || index > columns.size()) {
            throw new SQLException("column index " + index + " out of bounds: " + columns.size());
        }
        return columns.get(index - 1);
    }

    @Override
    public int getColumnType(int index) throws SQLException {
        // Callers get no java.sql.Types code for any column and must handle values without a
        // declared type.
        throw new SQLException("Unsupported");
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getScale(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getTableName(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // The call throws instead of reporting columnNullableUnknown.
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        // Like isReadOnly, this throws rather than returning a default answer.
        throw new SQLException("Unsupported");
    }
}
