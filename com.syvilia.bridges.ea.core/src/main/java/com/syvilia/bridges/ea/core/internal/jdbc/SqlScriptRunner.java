package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an SQL script on a connection, one statement after the other, and stops at the first
 * failing statement. A statement ends with the delimiter at the end of a line (default ";"), or,
 * with a full-line delimiter, with a line that holds only the delimiter (e.g. "GO"). Lines starting
 * with "--" or "//" are comments. Without auto-commit the script is committed at its end and rolled
 * back on failure.
 */
public class SqlScriptRunner {

	private final Connection connection;

	private String delimiter = ";"; //$NON-NLS-1$

	private boolean fullLineDelimiter = false;

	public SqlScriptRunner(Connection connection) {
		this.connection = connection;
	}

	public void setDelimiter(String delimiter, boolean fullLineDelimiter) {
		this.delimiter = delimiter;
		this.fullLineDelimiter = fullLineDelimiter;
	}

	public void runScript(Reader reader) throws IOException, SQLException {
		StringBuilder command = new StringBuilder();
		BufferedReader lines = new BufferedReader(reader);
		try (Statement statement = connection.createStatement()) {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				String trimmed = line.trim();
				if (trimmed.startsWith("--") || trimmed.startsWith("//")) { //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				if (fullLineDelimiter ? trimmed.equalsIgnoreCase(delimiter) : trimmed.endsWith(delimiter)) {
					if (!fullLineDelimiter) {
						command.append(line, 0, line.lastIndexOf(delimiter));
					}
					execute(statement, command.toString());
					command.setLength(0);
				} else {
					command.append(line).append('\n');
				}
			}
			execute(statement, command.toString());
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}
			throw e;
		}
	}

	private static void execute(Statement statement, String sql) throws SQLException {
		if (sql.trim().isEmpty()) {
			return;
		}
		try {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new SQLException(e.getMessage() + " in: " + sql.trim(), e.getSQLState(), e.getErrorCode(), e); //$NON-NLS-1$
		}
	}
}
