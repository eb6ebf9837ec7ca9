/*
 * Exposes a remote cloud service as a JDBC Connection that keeps no socket open: it stores host,
 * port, HTTPS flag, credentials and the current catalog, and every statement, prepared statement
 * and info request is built from those values. Server and database info go through one helper that
 * turns HTTP or server errors into SQLException and returns only the first result row. The
 * database info call also fills a cached remote catalog parsed from the server's connection
 * string, and changing the catalog clears that cache. Closing only clears a flag, which the
 * statement, metadata, database-type and validity methods check. Transactions are fixed to
 * auto-commit, and most other JDBC features throw "Unsupported".
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.cloud.EACloudRequest;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudResponse;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudResponse.ResponseKind;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class EACloudConnection implements Connection
{
	private final String host;
	private final int port;
	private final boolean useHttps;
	private final String user;
	private final String pwd;
	/**
	 * Catalog name passed to every request and statement; setCatalog can replace it.
	 */
	private String db;
	/**
	 * Cached initial catalog taken from the server's connection string; null means not yet
	 * resolved, resolution failed, or the catalog changed.
	 */
	private String remoteDb;
	private Properties info;
	private boolean readOnly = false;
	/**
	 * Only close sets this to false, and nothing sets it back, so a closed connection stays
	 * closed.
	 */
	private boolean openConnection = true;

	public EACloudConnection(String host, int port, boolean useHttps, String db, String user, String pwd, Properties info)
	{
		// Only host, port and db are checked; user and pwd may be null, in which case toString
		// leaves out the user part.
		if (host == null || port <= 0 || db == null)
		{
			throw new IllegalArgumentException("arguments must not be null");
		}
		this.host = host;
		this.port = port;
		this.useHttps = useHttps;
		this.user = user;
		this.pwd = pwd;
		this.db = db;
		this.info = info;
	}

	public Map<String,String> getServerInfo() throws SQLException {
		return sendRequestAndReturnFirstRow(EACloudRequest.REQUEST_SERVER_INFO);
	}
	
	public Map<String, String> getDatabaseInfo() throws SQLException {
		// A new request is sent on every call, but remoteDb is parsed only while it is still null.
		Map<String, String> dbInfo = sendRequestAndReturnFirstRow(new EACloudRequest.EACloudRequest_DBInfo(db));
		
		if (remoteDb == null && dbInfo != null && dbInfo.containsKey("connection")) {
			String remoteConnection = dbInfo.get("connection");
			if (remoteConnection != null) {
				// The server's connection text gets a prefix so EAConnectionString can parse it:
				// text containing "dmalias=" in any case, such as "DMAlias=x", gets ";Connect=",
				// and any other text gets ";ConnectEx=".
				String prefix = (remoteConnection.toLowerCase().contains("dmalias=")) ? "x --- ;Connect=" : "x --- ;ConnectEx=";
				try {
					EAConnectionString conStr = new EAConnectionString(prefix + remoteConnection);
					remoteDb = conStr.getInitialCatalog();
				} catch (Exception e) {
					// A parse failure is printed and ignored, so remoteDb stays null and the next
					// call tries again.
					e.printStackTrace();
				}
			}
		}
		
		return dbInfo;
	}

	/**
	 * A non-OK HTTP status becomes an SQLException with the status code, and an UNKNOWN or ERROR
	 * response kind becomes one holding toString (password masked) and the response. An
	 * IOException is wrapped with its cause kept.
	 */
	private Map<String,String> sendRequestAndReturnFirstRow(EACloudRequest request) throws SQLException {
		try {
			EACloudResponse response = request.send(host, port, useHttps, user, pwd, db);
			if (!response.isOk()) {
				throw new SQLException("Unexpected http return code: " + response.responseCode);
			} else if (response.kind == ResponseKind.UNKNOWN || response.kind == ResponseKind.ERROR) {
				throw new SQLException(this.toString() + " failed: " + response);
			}			
			return response.getResultFirstRow();
		} catch (IOException e) {
			throw new SQLException(this.toString() + " failed: " + e.getMessage(), e);
		}
	}

	public EADatabaseType getDatabaseType() throws SQLException {
		if (!openConnection) {
			throw new SQLException("not connected!");
		}
		
		// The dbms value is fetched again on every call; it is not cached like remoteDb.
		String dbms = getDatabaseInfo().get("dbms");
		try {
			// also accept abbreviated DBMS names
			if ("SQLSVR".equals(dbms)) return EADatabaseType.MSSQL;
			if ("SL3".equals(dbms)) return EADatabaseType.SQLITE;
			
			// valueOf needs the exact enum constant name and throws on any other name or on null;
			// the catch below turns that into the unsupported-database exception.
			EADatabaseType databaseType = EADatabaseType.valueOf(dbms);
			if (databaseType != null)
				return databaseType;
		} catch (Exception e) {
			// ignore
		}
		
		throw new SQLException(this.toString() + 
					" unsupported server-side database: " + dbms);		
	}
	
	@Override
	public String toString() {
		// The password is always masked; host, user and db appear only when non-null.
		return "EACloudConnection ["
				+ (host != null ? "host=" + host + ", " : "")
				+ "port=" + port + ", "
				+ (user != null ? "user=" + user + ", pwd=XXXXXXXX, " : "")
				+ (db   != null ? "db="   + db   : "")
				+ "]";
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Only Connection itself counts as wrapped, which matches unwrap below.
		return Connection.class.equals(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (Connection.class.equals(iface)) {
			return iface.cast(this);
		}
		throw new SQLException("Unsupported");
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void close() throws SQLException
	{
		// Nothing is sent to the server; afterwards statement and metadata creation throw "not
		// connected!" and isValid returns false.
		openConnection = false;
	}

	@Override
	public void commit() throws SQLException
	{
		// nothing to do, client-connection is in auto-commit mode
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Clob createClob() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		if (!openConnection) {
			throw new SQLException("not connected!");
		}
		
		// Each call builds a new statement carrying the current catalog, so a later setCatalog
		// does not change statements already made.
		return new EAStatement(host, port, useHttps, user, pwd, db);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		// Matches the empty commit and setAutoCommit, which rejects false.
		return true;
	}

	@Override
	public String getCatalog() throws SQLException
	{
		// Returns the local catalog name, not the server-side one from getRemoteCatalog.
		return db;
	}
	
	public String getRemoteCatalog() throws SQLException {
		// A network lookup happens only when nothing is cached and the connection is open; a
		// closed connection returns the cached value, possibly null.
		if (remoteDb == null && !isClosed()) {
			getDatabaseInfo();
		}
		return remoteDb;
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		return info;
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		// Null or empty names return null without looking at the properties.
		if (name == null || name.isEmpty())
		{
			return null;
		}
		Properties props = getClientInfo();
		return props == null ? null : props.getProperty(name);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		if (!openConnection) {
			throw new SQLException("not connected!");
		}
		// The metadata object is handed this connection.
		return new EAMetaData(this);
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		// nothing to do, but cannot throw an exception!
		return 0;
	}

	@Override
	public String getSchema() throws SQLException
	{
		// nothing to do, but cannot throw an exception!
		return null;
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		// nothing to do, but cannot throw an exception!
		return 0;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		// An empty map, not null, so callers can iterate without checks.
		return Collections.emptyMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return !openConnection;
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return readOnly;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (!openConnection) {
			return false;
		}
		try {
			// The timeout argument is not used; the connection is valid only if the server answers
			// with a HANDSHAKE response, and an IOException gives false.
			EACloudResponse response = EACloudRequest.REQUEST_HANDSHAKE.send(host, port, useHttps, user, pwd, db);
			if (response.kind == ResponseKind.HANDSHAKE) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		// Uses the no-generated-keys path, so it shares the closed check below.
		return prepareStatement(sql, Statement.NO_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		// The key-mode check comes before the closed check, so a non-default mode is rejected even
		// on a closed connection.
		if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
			// generated keys are only supported via prepareStatement(String, String[])
			throw new SQLException("To retrieve auto-generated IDs, use: prepareStatement(String, String[])");
		} else if (!openConnection) {
			throw new SQLException("not connected!");
		}
		// A null column-name array means the statement fetches no generated keys.
		return new EAPreparedStatement(host, port, useHttps, user, pwd, db, sql, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("To retrieve auto-generated IDs, use: prepareStatement(String, String[])");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		if (!openConnection) {
			throw new SQLException("not connected!");
		}
		// The column names are passed on so the statement can return generated IDs for them.
		return new EAPreparedStatement(host, port, useHttps, user, pwd, db, sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void rollback() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Passing true is accepted silently because it is already the only mode.
		if (!autoCommit) {
			// Cloud Access Connection is always in auto-commit mode
			throw new SQLException("cloud connection is always auto-commit");
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		if (catalog == null || catalog.isEmpty()) {
			// An IllegalArgumentException is thrown here rather than an SQLException.
			throw new IllegalArgumentException("Catalog must not be null or empty");
		}
		this.db = catalog;
		// Clearing remoteDb makes the next getRemoteCatalog resolve it again for the new catalog.
		this.remoteDb = null;
	}

	@Override
	public void setClientInfo(Properties info) throws SQLClientInfoException
	{
		// Replaces the whole property set, which may be null; getClientInfo(String) then returns
		// null.
		this.info = info;
	}

	@Override
	public void setClientInfo(String key, String value) throws SQLClientInfoException
	{
		if (this.info == null) {
			// Created on first use, so setting one key after a null set still works.
			this.info = new Properties();
		}
		this.info.setProperty(key, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		// Only stored and reported by isReadOnly; statements are built without this flag.
		this.readOnly = readOnly;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("Unsupported");
	}

}
