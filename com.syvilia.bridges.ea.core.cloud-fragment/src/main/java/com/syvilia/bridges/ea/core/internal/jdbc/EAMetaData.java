/*
 * Answers JDBC metadata queries for an EACloudConnection, and only a handful of methods return
 * data: the driver name and version, transaction support, the owning connection, a lookup of one
 * column's type, and a list of table names. getColumns runs a select that matches no rows against
 * the named table and reads one column's type from the returned EAResultSet. getTables checks its
 * arguments, picks a query helper by the connection's database type, and filters
 * information_schema rows by the connection's remote catalog. Each answer is either a new
 * single-column EAResultSet or the shared EAResultSet.EMPTY. Every other DatabaseMetaData method
 * throws SQLException with the message "Unsupported", so a caller that probes capabilities
 * generically gets an exception instead of a default value.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import static java.lang.String.format;

import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Holds no state except the connection it describes. Both methods that return data open a fresh
 * Statement on that connection for each call, so instances keep no cached metadata between calls.
 */
public class EAMetaData implements DatabaseMetaData {

    /**
     * Column label of the single-column set that getColumns returns, made public so callers can
     * read the type with getString(TYPE_NAME) instead of relying on a position.
     */
    public static final String TYPE_NAME = "TYPE_NAME";
    /**
     * Reported by getDriverMajorVersion and used as the first part of the getDriverVersion string.
     */
    private static final int DRIVER_VERSION_MAJOR = 1;
    /**
     * Reported by getDriverMinorVersion and used as the second part of the getDriverVersion
     * string, so the two values cannot drift apart.
     */
    private static final int DRIVER_BERSION_MINOR = 0;
    /**
     * Typed as EACloudConnection, not plain Connection, because getTables needs getDatabaseType
     * and getRemoteCatalog. getConnection hands this same object back to callers.
     */
    private final EACloudConnection connection;

    /**
     * The connection is stored without a null check. A null value only shows up later, when
     * getColumns or getTables tries to create a statement, and then as a wrapped failure.
     */
    public EAMetaData(EACloudConnection connection) {
        this.connection = connection;
    }

    /**
     * Throws even when iface is this class or DatabaseMetaData, so callers cannot use the wrapper
     * protocol to check the implementation type.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Like isWrapperFor, this gives no way to reach EAMetaData through the wrapper API. Code that
     * needs the concrete type has to cast directly.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * getTables compares its catalog argument with connection.getCatalog(), but the catalogs
     * themselves cannot be listed here. Callers must get the name from the connection.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Not the standard JDBC column listing. Catalog and schemaPattern are ignored,
     * tableNamePattern is used as a literal table name in the SQL text, and columnNamePattern is
     * resolved by findColumn as one exact column name. For example, getColumns(null, null,
     * "t_object", "Name") runs "select * from t_object where 1=2" and, if the column exists,
     * returns one row with one TYPE_NAME value. Any SQLException on the way is rethrown with the
     * table and column names in its message.
     */
    @SneakyThrows
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException {
        // The statement is closed when the method leaves, including on return. The value handed
        // back is a new EAResultSet built from the extracted type string, not the statement's own
        // result set.
        try (Statement stmt = connection.createStatement()) {

            // the condition matches no row, only the column layout is read
            final boolean hasResult = stmt.execute("select * from " + tableNamePattern + " where 1=2");

            // execute returns false when the statement produced an update count instead of rows.
            // In that case no column layout is available, so the method fails instead of guessing.
            if (hasResult) {
                // The cast assumes every statement from this connection yields an EAResultSet. The
                // code needs the EAResultSet-specific getColumnType, which returns a String.
                final EAResultSet rs = (EAResultSet) stmt.getResultSet();
                // The result set has no rows, but its column names and types still come from the
                // select list of the table, which is all this lookup needs.
                final int columnIndex = rs.findColumn(columnNamePattern);

                // Only a positive index counts as found. A result of zero or below is treated as
                // an unknown column and yields an empty answer instead of an error.
                if (columnIndex > 0) {
                    final String type = rs.getColumnType(columnIndex);
                    // Builds a one-row, one-column set: the column list names TYPE_NAME, the type
                    // list declares it as "String", and the single row holds the type string that
                    // getColumnType reported.
                    return new EAResultSet(Arrays.asList(TYPE_NAME), Arrays.asList("String"), Collections.singletonList(new String []{type}));
                } else {
                    // Shared empty instance. Callers see no rows and can tell a missing column
                    // apart from a failed query, which throws.
                    return EAResultSet.EMPTY;

                }
            } else {
                // This throw happens inside the try, so the catch below wraps it. Callers
                // therefore see the "Failed to get column information" message with "No result" as
                // its cause.
                throw new SQLException("No result");
            }
        } catch (SQLException ex) {
            // Catches only SQLException, which includes the "No result" case above. The original
            // exception is kept as the cause so the server-side message is not lost.
            throw new SQLException(format("Failed to get column information for %s.%s", tableNamePattern, columnNamePattern), ex);
        }
    }

    /**
     * Returns the exact instance passed to the constructor, so metadata callers and the rest of
     * the driver share one connection and its state.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
                                       String foreignTable) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Product and version details of the remote database are not exposed. getDatabaseType on the
     * connection is the only database distinction this class uses, and only inside getTables.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Does not declare SQLException and cannot fail. It reads only the constant, not the
     * connection.
     */
    @Override
    public int getDriverMajorVersion() {
        return DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return DRIVER_BERSION_MINOR;
    }

    /**
     * A fixed string. Unlike most methods in this class, it does not depend on the connection or
     * the database type.
     */
    @Override
    public String getDriverName() throws SQLException {
        return "Pro Cloud database driver";
    }

    /**
     * Formats the two version constants with a dot, so the current values give "1.0". Changing
     * either constant changes this string and the numeric getters together.
     */
    @Override
    public String getDriverVersion() throws SQLException {
        return format("%d.%d", DRIVER_VERSION_MAJOR, DRIVER_BERSION_MINOR);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Because no quote string is offered, callers building SQL from table names returned by
     * getTables cannot ask this class how to quote them. getColumns inserts its table name into
     * the query unquoted.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxConnections() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxStatements() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Key and index metadata is unavailable, so tools must work from table and column names alone,
     * as getTables and getColumns supply them.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public int getSQLStateType() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getStringFunctions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Only the catalog argument is honoured, and only as a whole-name filter. Any schema or table
     * pattern is rejected, and the types array is ignored. The result has a single TABLE_NAME
     * column, not the standard JDBC layout. MSSQL connections use getTablesMSSQL, MySQL
     * connections use getTablesMYSQL, and other database types fail with "Unsupported for"
     * followed by the connection.
     */
    @SneakyThrows
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Patterns are not evaluated anywhere in this class, so non-null values are refused
        // outright instead of being silently ignored, which would return every table.
        if (schemaPattern != null || tableNamePattern != null) {
            throw new SQLException("Unsupported arguments");
        }

        // A null catalog means no filtering. A non-null catalog must match the connection's local
        // catalog name exactly, case included; otherwise the caller gets an empty set rather than
        // an error. The helpers then filter by getRemoteCatalog, which is a separate value from
        // the one checked here.
        if (catalog != null && !catalog.equals(connection.getCatalog())) {
            return EAResultSet.EMPTY;
        }

        // Read before the statement is created, so that the unsupported-type exception at the end
        // is raised after the try block and reaches the caller without being wrapped.
        final EAConnectionString.EADatabaseType dbType = connection.getDatabaseType();

        // The statement is shared by whichever helper runs and is closed after that helper
        // returns. The helpers copy the rows they need into a new EAResultSet before returning.
        try (Statement stmt = connection.createStatement()) {

            // MSSQL filters rows by TABLE_CATALOG and MySQL by TABLE_SCHEMA. Both are compared
            // with the same remote catalog name.
            if (dbType == EAConnectionString.EADatabaseType.MSSQL) {
                return getTablesMSSQL(stmt, connection.getRemoteCatalog());
            }
            // Both MySQL variants of the enum share the same query. Any other database type leaves
            // the try without returning and reaches the final throw.
            if (dbType == EAConnectionString.EADatabaseType.MYSQL || dbType == EAConnectionString.EADatabaseType.MYSQL2) {
                return getTablesMYSQL(stmt, connection.getRemoteCatalog());
            }
        } catch (Exception ex) {
            // Catches any Exception, not just SQLException, and wraps it. A ClassCastException
            // from a helper's result set cast also reaches callers as an SQLException whose
            // message includes the connection.
            throw new SQLException("Failed to get tables for: " + connection, ex);
        }

        // Reached only for database types other than MSSQL, MYSQL and MYSQL2. Connection problems
        // in the supported paths are reported by the catch above instead.
        throw new SQLException("Unsupported for " + connection);
    }

    /**
     * MySQL lists databases as schemas, so the TABLE_SCHEMA column is the one matched against the
     * catalog. A null catalog keeps the tables of every schema the query can see.
     */
    private ResultSet getTablesMYSQL(Statement stmt, String catalog) throws SQLException {
        // The filter on TABLE_TYPE leaves out views. The ordering sorts rows by schema and then by
        // name, so the kept names come out in name order within one catalog.
        if (stmt.execute("SELECT TABLE_SCHEMA,TABLE_NAME FROM information_schema.tables WHERE TABLE_TYPE in ('BASE TABLE','TABLE') ORDER BY TABLE_SCHEMA,TABLE_NAME")) {
            // Same cast as in getColumns. The helper relies on getFetchSize of this result set to
            // decide whether any rows arrived.
            final EAResultSet rs = (EAResultSet) stmt.getResultSet();

            // A fetch size of zero is treated as no rows, and the method returns EMPTY without
            // calling next. The loop runs only when the result set reports a positive size.
            if (rs.getFetchSize() > 0) {
                // Sized from the fetch size as an upper bound, since the catalog filter below may
                // keep fewer rows than were fetched.
                final List<String[]> tableNames = new ArrayList<>(rs.getFetchSize());

                while (rs.next()) {
                    // The match ignores case. For example, with catalog "ea", the rows (EA,
                    // t_object) and (other, t_package) keep only t_object. A null catalog keeps
                    // every row.
                    if (catalog == null || catalog.equalsIgnoreCase(rs.getString(1))) {
                        // Only the table name is kept, not the schema, so tables with the same
                        // name in different schemas would appear twice when the catalog is null.
                        tableNames.add(new String[] {rs.getString(2)});
                    }
                }

                // If every row is filtered out, this returns a new empty set with the TABLE_NAME
                // column, not EAResultSet.EMPTY. Callers should check for rows, not for identity.
                return new EAResultSet(Arrays.asList("TABLE_NAME"), Arrays.asList("String"), tableNames);
            }
        }
        // Covers both an update-count result and a result that reports no rows.
        return EAResultSet.EMPTY;
    }

    /**
     * Mirrors getTablesMYSQL. The difference is that SQL Server keeps the database name in
     * TABLE_CATALOG, so that column becomes the first selected value that the filter compares.
     */
    private ResultSet getTablesMSSQL(Statement stmt, String catalog) throws SQLException {
        // The query selects TABLE_CATALOG first, which is why column 1 holds the catalog compared
        // in the filter and column 2 holds the table name.
        if (stmt.execute("SELECT TABLE_CATALOG,TABLE_NAME FROM information_schema.tables WHERE TABLE_TYPE in ('BASE TABLE','TABLE') ORDER BY TABLE_CATALOG,TABLE_NAME")) {
            final EAResultSet rs = (EAResultSet) stmt.getResultSet();

            if (rs.getFetchSize() > 0) {
                final List<String[]> tableNames = new ArrayList<>(rs.getFetchSize());

                while (rs.next()) {
                    // The catalog comparison ignores case here, while the check of the caller's
                    // catalog in getTables is case-sensitive. A lower-case remote catalog name
                    // still matches upper-case server rows.
                    if (catalog == null || catalog.equalsIgnoreCase(rs.getString(1))) {
                        tableNames.add(new String[] {rs.getString(2)});
                    }
                }

                return new EAResultSet(Arrays.asList("TABLE_NAME"), Arrays.asList("String"), tableNames);
            }
        }
        return EAResultSet.EMPTY;
    }

    /**
     * getTables ignores its types argument and always returns base tables only, so no type names
     * are published here.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * The connection URL cannot be read back through metadata. Callers needing connection details
     * must keep them from when the connection was opened.
     */
    @Override
    public String getURL() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public String getUserName() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Throws instead of answering. Callers cannot learn whether writes are allowed from this
     * object, even though supportsTransactions reports false.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new SQLException("Unsupported");
    }

    /**
     * Consistent with supportsTransactions. Only TRANSACTION_NONE is accepted, so asking about
     * READ_COMMITTED or any stronger level returns false instead of throwing.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Compares against the JDBC constant for no transactions. Every other level value,
        // including invalid numbers, yields false.
        return level == Connection.TRANSACTION_NONE;
    }

    /**
     * One of the few capability queries that answers instead of throwing. Callers can rely on it
     * to skip commit and rollback handling.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        throw new SQLException("Unsupported");
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        // Like most capability checks in this class, this throws. Generic tools must catch
        // SQLException around each call rather than assuming false.
        throw new SQLException("Unsupported");
    }
}
