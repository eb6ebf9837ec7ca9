package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The database of one EA model. All calls take the table first, then the where clause (null for
 * none), then the columns. Tables may be joins such as "t_object o, t_connector c"; columns may
 * carry a table alias and an " as " name, which becomes the key in the returned rows.
 * <p>
 * A write connection keeps its changes in a transaction, where the database supports them, until
 * {@link #commit()}; {@link #close()} drops what was not committed.
 */
public class EAModelDB extends EABasicDatabaseAccess implements IDatabaseControl {

    /**
     * @param connectionStringOrPath
     *            model file, shortcut or properties file, or connection string
     * @param driver
     *            the driver to try first: an IDBDriver, a driver label or class name, or the
     *            drivers per key (standalone); may be null
     * @throws IllegalStateException
     *             if no license is available or no driver could connect
     */
    public EAModelDB(String connectionStringOrPath, boolean readonly, String user, String password, Object driver,
            Map<?, ?> options) throws ClassNotFoundException {
        super(connectionStringOrPath, user, password, readonly, driver, options);
        initConnection();
    }

    private void initConnection() {
        try {
            if (!isReadOnly() && supportsTransactions()) {
                eaConnection.getConnection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("EAModelDB.initConnection() could not start a transaction: " + eaConnection, e);
        }
    }

    @Override
    public List<Map<String, Object>> select(String table, String where, String... columns) throws SQLException {
        return query(table, where, null, false, columns);
    }

    /**
     * A query that the database finds too complex, e.g. with a long IN list, runs again in parts
     * of the conditions.
     */
    @Override
    public List<Map<String, Object>> select(String table, Where where, String... columns) throws SQLException {
        try {
            return select(table, where == null ? null : where.toString(), columns);
        } catch (SQLException e) {
            if (!isSplittable(where, e)) {
                throw e;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Where part : split(where)) {
                rows.addAll(select(table, part, columns));
            }
            return rows;
        }
    }

    @Override
    public List<Map<String, Object>> selectDistinct(String table, String where, String... columns) throws SQLException {
        return query(table, where, null, true, columns);
    }

    @Override
    public List<Map<String, Object>> selectOrdered(String table, String where, String[] orderBy, String... columns)
            throws SQLException {
        return query(table, where, orderBy, false, columns);
    }

    @Override
    public List<Map<String, Object>> selectDistinctOrdered(String table, String where, String[] orderBy,
            String... columns) throws SQLException {
        return query(table, where, orderBy, true, columns);
    }

    /**
     * @return the value of the first row, or null without rows
     */
    @Override
    public <T> T selectSingleOrdered(String table, String where, String[] orderBy, String column) throws SQLException {
        List<T> values = values(query(table, where, orderBy, false, column));
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public <T> T selectSingle(String table, String where, String column) throws SQLException {
        return selectSingleOrdered(table, where, null, column);
    }

    /**
     * @return the first row, or null without rows
     */
    @Override
    public Map<String, Object> selectSingleRow(String table, String where, String... columns) throws SQLException {
        List<Map<String, Object>> rows = select(table, where, columns);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public <T> List<T> selectList(String table, String where, String column) throws SQLException {
        return selectListOrdered(table, where, null, column);
    }

    @Override
    public <T> List<T> selectList(String table, Where where, String column) throws SQLException {
        return values(select(table, where, column));
    }

    @Override
    public <T> List<T> selectListOrdered(String table, String where, String[] orderBy, String column)
            throws SQLException {
        return values(query(table, where, orderBy, false, column));
    }

    /**
     * @return the number of rows updated
     */
    @Override
    public int update(String table, String where, Map<String, Object> data) throws SQLException {
        return executeSqlUpdateStatement(table, where, data);
    }

    @Override
    public void delete(String table, String where) throws SQLException {
        executeSqlStatement(true, "DELETE FROM " + table + (where == null ? "" : " WHERE " + where));
    }

    @Override
    public void delete(String table, Where where) throws SQLException {
        try {
            delete(table, where == null ? null : where.toString());
        } catch (SQLException e) {
            if (!isSplittable(where, e)) {
                throw e;
            }
            for (Where part : split(where)) {
                delete(table, part);
            }
        }
    }

    /**
     * @return the generated value of idColumn, or the number of rows inserted if idColumn is null
     */
    @Override
    public int insert(String table, String idColumn, Map<String, Object> data) throws SQLException {
        return insert(table, idColumn, new ArrayList<>(data.keySet()),
                Collections.singletonList(new ArrayList<>(data.values())))[0];
    }

    /**
     * @return per row the generated value of idColumn, or the number of rows inserted if
     *         idColumn is null
     */
    @Override
    public int[] insert(String table, String idColumn, List<String> columns, List<List<Object>> rows)
            throws SQLException {
        checkConnection();
        List<String> insertColumns = new ArrayList<>(columns);
        // new rows of a replica start at generation 0
        if (isReplication() && !insertColumns.contains(REPLICA_GENERATION_COLUMN)) {
            insertColumns.add(REPLICA_GENERATION_COLUMN);
        }
        String sql = "INSERT INTO " + table + " (" + escapeAndJoinColumnNames(insertColumns, this::escapeColumn)
                + ") VALUES (" + escapeAndJoinColumnNames(insertColumns, c -> "?") + ")";
        Connection connection = eaConnection.getConnection();
        int[] result = new int[rows.size()];
        // One statement per row: the cloud connection runs a batch at once and returns no counts.
        for (int r = 0; r < rows.size(); r++) {
            try (PreparedStatement stmt = idColumn == null ? connection.prepareStatement(sql)
                    : connection.prepareStatement(sql, new String[] { idColumn })) {
                for (int i = 0; i < insertColumns.size(); i++) {
                    Object value = i < columns.size() ? rows.get(r).get(i) : Integer.valueOf(0);
                    setParameter(stmt, i + 1, value);
                }
                int count = stmt.executeUpdate();
                result[r] = idColumn == null ? count : getGeneratedId(stmt, 1)[0];
            }
        }
        changingQueryExecuted();
        return result;
    }

    @Override
    public boolean resetConnection() {
        try {
            try {
                eaConnection.disconnect();
            } catch (Exception e) {
                // the old connection may be broken already
            }
            eaConnection.reconnect();
            initConnection();
            return true;
        } catch (SQLException | RuntimeException e) {
            System.err.println("EAModelDB.resetConnection() failed for " + eaConnection + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Drops the changes that were not committed and closes the connection.
     */
    @Override
    public void close() {
        Connection connection = eaConnection.getConnection();
        try {
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            System.err.println("EAModelDB.close() could not roll back: " + e.getMessage());
        }
        try {
            eaConnection.disconnect();
        } catch (SQLException e) {
            System.err.println("EAModelDB.close() failed for " + eaConnection + ": " + e.getMessage());
        }
    }

    /**
     * @return false if committing is not allowed or failed
     */
    @Override
    public boolean commit() {
        if (!COMMIT_ALLOWED) {
            return false;
        }
        try {
            checkConnection();
            Connection connection = eaConnection.getConnection();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            return true;
        } catch (SQLException e) {
            System.err.println("EAModelDB.commit() failed (SQL state: " + e.getSQLState() + "), " + eaConnection
                    + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @param column
     *            plain or quoted, e.g. "VALUE"
     * @return the type name as the driver reports it, e.g. VARCHAR
     */
    @Override
    public String getColumnType(String table, String column) {
        try (Statement statement = executeSqlStatement(false,
                buildSqlStatement(table, "1=0", null, false, column)); ResultSet rs = statement.getResultSet()) {
            return rs.getMetaData().getColumnTypeName(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the type of column " + column + " in " + table, e);
        }
    }

    @Override
    public boolean supportsTransactions() {
        try {
            return eaConnection.getConnection().getMetaData().supportsTransactions();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public String sqlAlterTable(String table, String column, String newType) {
        // MySQL and MariaDB change a column with MODIFY, the others with ALTER COLUMN
        String alter = eaConnection.currentDriver.getDBType() == EADatabaseType.MYSQL.dbType ? " MODIFY "
                : " ALTER COLUMN ";
        return "ALTER TABLE " + table + alter + escapeColumn(column) + " " + newType;
    }

    /**
     * Nothing to do: a write connection keeps the changes in its transaction until commit().
     */
    @Override
    protected void changingQueryExecuted() {
    }

    /**
     * Nothing to add: count() has printed the query.
     */
    @Override
    protected void sqlLog(String query) {
    }

    /**
     * A connection that the driver closed is opened again; one closed by {@link #close()} is not.
     */
    @Override
    protected void checkConnection() throws SQLException {
        Connection connection = eaConnection.getConnection();
        if (connection == null) {
            throw new SQLException("The database connection is closed: " + eaConnection);
        }
        if (connection.isClosed() && !resetConnection()) {
            throw new SQLException("The database connection was lost and could not be opened again: " + eaConnection);
        }
    }

    private List<Map<String, Object>> query(String table, String where, String[] orderBy, boolean distinct,
            String... columns) throws SQLException {
        String sql = buildSqlStatement(table, where, orderBy, distinct, columns);
        if (DEBUG_PRINT_SQL_TO_CONSOLE) {
            count(sql);
        }
        return executeSqlAndReturnMap(new String[] { sql }, columns);
    }

    /**
     * Each row holds the one selected column, or nothing for SQL NULL.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> values(List<Map<String, Object>> rows) {
        List<T> values = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            values.add(row.isEmpty() ? null : (T) row.values().iterator().next());
        }
        return values;
    }

    /**
     * Parts of the conditions give together the rows of the whole only if the clause does not
     * negate them, as in "NOT x IN (%s)".
     */
    private boolean isSplittable(Where where, SQLException e) {
        return where != null && where.getConditionCount() > 1 && isSqlExceptionTooComplexQuery(e)
                && !where.where.toUpperCase().matches("(?s).*\\bNOT\\b.*");
    }

    private static Where[] split(Where where) {
        int half = where.conditions.size() / 2;
        return new Where[] { new Where(where.where, where.conditions.subList(0, half), where.delimiter),
                new Where(where.where, where.conditions.subList(half, where.conditions.size()), where.delimiter) };
    }
}
