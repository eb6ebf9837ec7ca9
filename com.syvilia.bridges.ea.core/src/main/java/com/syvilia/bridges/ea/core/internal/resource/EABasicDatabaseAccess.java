/*
 * Base JDBC access layer that holds an EAConnection and hands SQL dialect details (column
 * escaping, index-of, string casts, date format, complex-query detection) to that connection's
 * current driver. SELECT text is assembled by buildSqlStatement, run through executeSqlStatement,
 * and read row by row in executeSqlAndReturnMap into ordered column maps; executeSql keeps only
 * the first row. Updates go through prepared statements with typed parameters. Statement execution
 * first calls the subclass's checkConnection, and after insert, update or delete statements calls
 * changingQueryExecuted so the subclass can react.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

abstract class EABasicDatabaseAccess implements IDatabaseAccess {

    /**
     * On a replica, every INSERT passed to executeSql must contain this exact, case-sensitive
     * text, or executeSql throws.
     */
    static final String REPLICA_GENERATION_COLUMN = "s_Generation";
    final EAConnection eaConnection;
    /**
     * Distinct strings already seen by count, so a repeated query is printed with '|' instead of
     * ':'.
     */
    private final Set<String> queries = new HashSet<>();
    /**
     * Static, so the running number printed by count is shared by all instances.
     */
    private static int counter = 0;

    public EABasicDatabaseAccess(String connectionString, String username, String password, boolean readonly,
            Object driver, Map<?, ?> options) {
        // A RuntimeException while opening the connection is printed and rethrown, so construction
        // fails and no instance is created.
        try {
            eaConnection = new EAConnection(connectionString, username, password, readonly, driver, options);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public String getCurrentDriver() {
        return eaConnection.currentDriver.getLabel();
    }

    /**
     * Builds a SELECT in which the table and where text are inserted verbatim and columns are
     * escaped by the driver. An orderBy entry ending in " DESC" in any case is split into the
     * column and an uppercase " DESC" suffix. Order columns not already selected are appended to
     * the select list. Example: table t, columns {a}, orderBy {"b desc"} gives SELECT a,b FROM t
     * ORDER BY b DESC, with a and b escaped.
     */
    protected String buildSqlStatement(String table, String where, String[] orderBy, boolean distinct,
            String... selectedColumns) throws SQLException {
        if (selectedColumns == null || selectedColumns.length == 0) {
            throw new IllegalArgumentException("Columns missing");
        }

        List<String> orderCols = null, orderBys = null;
        if (orderBy != null && orderBy.length > 0) {
            orderCols = new ArrayList<>(orderBy.length);
            orderBys = new ArrayList<>(orderBy.length);
            for (String orderedBy : orderBy) {
                boolean descending = orderedBy.toUpperCase().endsWith(DESC_SUFFIX);
                String orderedByColumn = descending ? orderedBy.substring(0, orderedBy.length() - DESC_SUFFIX.length())
                        : orderedBy;
                orderCols.add(orderedByColumn);
                orderBys.add(descending ? escapeColumn(orderedByColumn) + DESC_SUFFIX : escapeColumn(orderedByColumn));
            }
        }
        final StringBuilder sql = new StringBuilder();

        sql.append(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < selectedColumns.length; i++) {
            if (i > 0)
                sql.append(",");
            sql.append(escapeColumn(selectedColumns[i]));
            if (orderCols != null) { // remove column from orderCols if already in selection
                // The match uses unescaped names and is case-sensitive, so selecting "A" and
                // ordering by "a" lists both columns.
                orderCols.remove(selectedColumns[i]);
            }
        }
        // include order columns not already selected
        if (orderCols != null) {
            for (String orderCol : orderCols) {
                if (selectedColumns.length > 0)
                    sql.append(",");
                sql.append(escapeColumn(orderCol));
            }
        }
        sql.append(" FROM ");
        sql.append(table);
        // A null or blank where text adds no WHERE clause.
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBys != null) {
            sql.append(" ORDER BY ");
            // orderBys holds one entry per orderBy element, in the same order.
            for (int i = 0; i < orderBy.length; i++) {
                if (i > 0)
                    sql.append(",");
                sql.append(orderBys.get(i));
            }
        }
        return sql.toString();
    }

    /**
     * Expects to be invoked with a select query. The SQL is executed as given, so this method relies on the calling
     * code to prevent sql injection.
     */
    protected List<Map<String, Object>> executeSqlAndReturnMap(String[] sql, String... columns) throws SQLException {
        // Without requested columns, the statements are only executed, the Statement is closed,
        // and an empty list is returned.
        boolean includeColumns = columns != null && columns.length > 0;
        try (Statement statement = executeSqlStatement(!includeColumns, sql)) {
            if (!includeColumns)
                return Collections.emptyList();
            try (ResultSet rs = statement.getResultSet()) {
                if (rs == null)
                    return Collections.emptyList();
                // The fetch size is used only as the initial list capacity.
                List<Map<String, Object>> resultList = new ArrayList<>(rs.getFetchSize());
                while (rs.next()) {
                    Map<String, Object> columnValues = new LinkedHashMap<>(columns.length);
                    // JDBC columns start at 1, so the i-th requested column must match the i-th
                    // selected column of the last statement's result.
                    for (int i = 1; i <= columns.length; i++) {
                        final String column = columns[i - 1];
                        // An alias sets the key: "t.Name as label" gives "label". The search
                        // ignores case, but the key keeps its case. A column that starts with " as
                        // " is not split.
                        int asIndex = column.toLowerCase().lastIndexOf(" as ");
                        final String columnName = asIndex > 0 ? column.substring(asIndex + " as ".length()) : column;
                        try {
                            Object result = rs.getObject(i);
                            // SQL NULL values are left out of the map, so a missing key means
                            // NULL.
                            if (result != null) {
                                if (result instanceof Clob) {
                                    final Clob clob = (Clob) result;
                                    // A Clob is read in full into a String. Its length is cast to
                                    // int.
                                    result = clob.getSubString(1, (int) clob.length());
                                }
                                columnValues.put(columnName, result);
                            }
                        } catch (Exception e) {
                            // The wrapper names the failing column and lists every statement
                            // passed, one per line.
                            throw new SQLException(
                                    "Could not read column '" + columnName + "'. Query:\n" + JoinStr.join("\n", sql), e);
                        }
                    }
                    resultList.add(columnValues);
                }
                return resultList;
            }
        }
    }

    /**
     * Builds "update table set c1=?,c2=?" in the map's key order and binds the values in that same
     * order. The where text is appended verbatim, and a null where updates every row. Example:
     * values {Name="x", Flag=true} sets parameter 1 to "x" and parameter 2 to true.
     */
    protected int executeSqlUpdateStatement(String table, String where, Map<String, Object> values) throws SQLException {
        checkConnection();
        int rows = 0;
        List<String> keyList = new ArrayList<>(values.keySet());
        String parameters = escapeAndJoinColumnNames(keyList, c -> escapeColumn(c) + "=?");
        String query = "update " + table //
                + " set " + parameters //
                + (where == null ? "" : " where " + where);
        try (PreparedStatement stmt = eaConnection.getConnection().prepareStatement(query)) {
            for (int idx = 1; idx <= keyList.size(); idx++) {
                String key = keyList.get(idx - 1);
                setParameter(stmt, idx, values.get(key));
            }
            rows = stmt.executeUpdate();
        }
        // Runs after every successful executeUpdate, even one that changed zero rows, but not when
        // the update threw.
        changingQueryExecuted();
        return rows;
    }

    /**
     * Only null, String, Integer and Boolean can be bound. null is bound as a VARCHAR null, and
     * any other type throws UnsupportedOperationException.
     */
    static void setParameter(PreparedStatement stmt, int idx, Object val) throws SQLException {
        if (val == null) {
            stmt.setNull(idx, java.sql.Types.VARCHAR);
        } else if (val instanceof String) {
            stmt.setString(idx, (String) val);
        } else if (val instanceof Integer) {
            stmt.setInt(idx, (Integer) val);
        } else if (val instanceof Boolean) {
            stmt.setBoolean(idx, (Boolean) val);
        } else {
            throw new UnsupportedOperationException(
                    "Type not implemented: " + val.getClass().getName());
        }
    }

    protected String escapeAndJoinColumnNames(List<String> columnsNames, Function<String, String> columnNameEscaper) {
        // A single name skips the stream, with the same result as joining one element.
        if (columnsNames.size() == 1) {
            return columnNameEscaper.apply(columnsNames.get(0));
        }
        return columnsNames.stream()//
                .map(columnNameEscaper)//
                .collect(Collectors.joining(","));
    }

    @Override
    public String escapeColumn(String column) {
        return eaConnection.currentDriver.escapeColumn(column);
    }

    /**
     * Reads the int in the first column of the generated-key rows, which must come from a
     * statement that has already been executed. Extra rows are ignored, and fewer than
     * numberOfKeys rows raises IllegalStateException.
     */
    protected int[] getGeneratedId(PreparedStatement stmt, int numberOfKeys) throws SQLException {
        try (ResultSet idResult = stmt.getGeneratedKeys()) {
            int[] result = new int[numberOfKeys];
            int i = 0;
            while (idResult.next() && i < numberOfKeys) {
                result[i++] = idResult.getInt(1);
            }
            if (i != numberOfKeys) {
                throw new IllegalStateException(
                        String.format("fewer generated keys returned (%d) as expected (%d)", i, numberOfKeys));
            }
            return result;
        }
    }

    @Override
    public Map<String, Object> executeSql(String[] sql, String... columns) throws SQLException {
        // Only statements that begin with "insert " after trimming, in any case, are checked.
        // Example: "INSERT INTO t (a) VALUES (1)" on a replica throws before anything runs.
        if (eaConnection.replication) {
            for (String stmt : sql) {
                String stmtLower = stmt.trim().toLowerCase();
                if (stmtLower.startsWith("insert ") && !stmt.contains(REPLICA_GENERATION_COLUMN)) {
                    throw new IllegalArgumentException("Database is a replica so insert statement must insert '0' in "
                            + "column " + REPLICA_GENERATION_COLUMN + ", but it doesn't: " + stmt);
                }
            }
        }
        // Returns only the first row, or an empty map when there is no row or no columns were
        // requested.
        List<Map<String, Object>> result = executeSqlAndReturnMap(sql, columns);
        if (!result.isEmpty()) {
            return result.get(0);
        }
        return Collections.emptyMap();
    }

    /**
     *
     * @param sql
     *            statements
     * @return the opened statement or null if closed.
     *
     *         If multiple statements are passed, the returned open statement is the one used for all of them.
     */
    protected Statement executeSqlStatement(boolean closeStatement, String... sql) throws SQLException {
        // All statements run in order on one Statement, so a result set read later comes from the
        // last one. Each insert, update or delete calls changingQueryExecuted right after it runs.
        // On failure the Statement is closed and the exception is rethrown, while earlier
        // statements stay executed. When the Statement is returned open, the caller must close it.
        checkConnection();

        Statement statement = eaConnection.getConnection().createStatement();
        for (String s : sql) {
            try {
                statement.execute(s);
                if (isModifyingStatement(s)) {
                    changingQueryExecuted();
                }
            } catch (SQLException e) {
                try {
                    statement.close();
                } catch (Exception ignore) {
                }
                // shorten long queries for the log output
                String simplifiedSql = s.length() > 500 ? s.substring(0, 490) + "..."
                        + s.substring(s.length() - 10, s.length()) : s;
                // The shortened text of a query longer than 500 characters keeps its first 490 and
                // last 10 characters, so a 600-character query is logged as 503 characters.
                System.err
                        .println("EABasicDatabaseAccess SQL execution failed (SQL state: " + e.getSQLState() + "), "
                                + eaConnection + ": " + simplifiedSql);
                throw e;
            }
        }
        // Closing here is why null is returned when closeStatement is true.
        if (closeStatement) {
            statement.close();
            statement = null;
        }
        return statement;
    }

    private boolean isModifyingStatement(String stmt) {
        // Only the first six characters after trimming, in lower case, are checked, so any
        // statement of six characters or fewer counts as not modifying.
        if (stmt == null || stmt.trim().length() <= 6)
            return false;
        String stmtCommand = stmt.trim().substring(0, 6).toLowerCase();
        if ("select".equals(stmtCommand))
            return false;
        // Example: "UPDATE t SET a=1" is modifying, while "merge into t" and "select a" are not.
        if ("insert".equals(stmtCommand) || "update".equals(stmtCommand) || "delete".equals(stmtCommand))
            return true;
        return false;
    }

    /**
     * Called after a statement that may have modified the database was executed, e.g. by
     * {@link #executeSqlStatement(boolean, String...)}.
     */
    protected abstract void changingQueryExecuted();

    @Override
    public String sqlIndexOf(String text, String searchStr) {
        return eaConnection.currentDriver.sqlIndexOf(text, searchStr);
    }

    @Override
    public String sqlColumnAsString(final String column) {
        // Callers that give no length get 255.
        final int defaultLength = 255;
        return eaConnection.currentDriver.sqlColumnAsString(column, defaultLength);
    }

    @Override
    public String sqlColumnAsString(final String column, final int length) {
        return eaConnection.currentDriver.sqlColumnAsString(column, length);
    }

    @Override
    public boolean isSqlExceptionTooComplexQuery(SQLException sqlEx) {
        return eaConnection.currentDriver.isComplexQueryError(sqlEx);
    }

    @Override
    public boolean isReplication() {
        return eaConnection.replication;
    }

    @Override
    public boolean isReadOnly() {
        return eaConnection.readonly;
    }

    @Override
    public String formatDate(Date date) {
        return eaConnection.currentDriver.formatDate(this, date);
    }

    // DEBUG
    protected void count(String requestedAttributes) {
        // The first occurrence prints "n: query" and repeats print "n| query", where n is the
        // shared counter; the text is then passed to sqlLog.
        if (queries.add(requestedAttributes)) {
            System.out.println(++counter + ": " + requestedAttributes);
        } else {
            System.out.println(++counter + "| " + requestedAttributes);
        }
        sqlLog(requestedAttributes);
    }

    protected abstract void sqlLog(final String query);

    /**
     * Called before a Statement is created or prepared; a thrown SQLException stops the operation
     * before any SQL runs.
     */
    protected abstract void checkConnection() throws SQLException;

    /**
     * The leading space is required, so "b DESC" is descending while "bDESC" is treated as a
     * column name.
     */
    private static final String DESC_SUFFIX = " DESC";

}
