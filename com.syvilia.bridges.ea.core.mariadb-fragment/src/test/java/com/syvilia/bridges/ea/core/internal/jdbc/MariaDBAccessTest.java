/*
 * Tests the MariaDB driver fragment. It checks that fragment.xml registers MariaDBAccess and that
 * its MySQL schema script declares the same tables and columns as core's template. On a reachable
 * server it also checks connection tests, repository creation and script error reporting. The
 * server tests call assumeServerAnswers first, so they are skipped rather than failed when nothing
 * listens.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MariaDB driver of the fragment: its registration, its connection test and its repository
 * scripts, on the local MariaDB (skipped when none answers).
 */
public class MariaDBAccessTest {

	@Test
	public void fragmentRegistersTheDriverUnderTheMariadbKey() throws Exception {
		// fragment.xml is read from the working directory and must hold exactly one driver
		// element.
		NodeList drivers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("fragment.xml"))
				.getElementsByTagName("driver");
		assertEquals(1, drivers.getLength());
		Element driver = (Element) drivers.item(0);
		assertEquals("mariadb", driver.getAttribute("file_extension"));
		// The database_access class is created by reflection through its public no-argument
		// constructor; it must be a MariaDBAccess that reports MySQL's database type.
		Object access = Class.forName(driver.getAttribute("database_access")).getConstructor().newInstance();
		assertTrue(access instanceof MariaDBAccess);
		assertEquals(EADatabaseType.MYSQL.dbType, ((IDBDriver) access).getDBType());
		assertNull(((IDBDriver) access).checkDriverAvailability());
	}

	@Test
	public void schemaScriptHasTheTablesAndColumnsOfCoreTemplate() throws Exception {
		// Map equality ignores the order of tables, but each column list must match name for name
		// and in order.
		assertEquals(tables("/template/empty.sql"), tables("/template/EASchema_1558_MySQL.sql"));
	}

	@Test
	public void testConnectionAnswersNullForTheRunningServer() {
		MariaDBTestServer.assumeServerAnswers();
		// testConnection answers null both with the plain password and with the form produced by
		// DatabaseHelper.enc.
		assertNull(new MariaDBAccess().testConnection(MariaDBTestServer.SERVER, MariaDBTestServer.DATABASE,
				MariaDBTestServer.USER, MariaDBTestServer.PASSWORD, null));
		// the password as the wizard stores it
		assertNull(new MariaDBAccess().testConnection(MariaDBTestServer.SERVER, MariaDBTestServer.DATABASE,
				MariaDBTestServer.USER, DatabaseHelper.enc(MariaDBTestServer.PASSWORD), null));
	}

	@Test
	public void testConnectionGivesTheDriversMessageForAWrongPassword() {
		MariaDBTestServer.assumeServerAnswers();
		String message = new MariaDBAccess().testConnection(MariaDBTestServer.SERVER, MariaDBTestServer.DATABASE,
				MariaDBTestServer.USER, "wrong" + MariaDBTestServer.PASSWORD, null);
		// A failure gives the driver's own text after a fixed prefix.
		assertTrue(message, message.startsWith("Could not connect to database: "));
		assertTrue(message, message.contains("Access denied for user '" + MariaDBTestServer.USER + "'"));
	}

	@Test
	public void schemaAndBaseModelMakeAnEmptyRepository() throws Exception {
		MariaDBTestServer.assumeServerAnswers();
		MariaDBTestServer.newRepository();
		try (Connection connection = MariaDBTestServer.connect(new MariaDBAccess());
				Statement statement = connection.createStatement()) {
			// In LIKE, _ matches any one character, so t_% matches every name that starts with t
			// and is at least two characters long; usys_system starts with u and is left out.
			try (ResultSet rs = connection.getMetaData().getTables(MariaDBTestServer.DATABASE, null, "t_%",
					new String[] { "TABLE" })) {
				int count = 0;
				while (rs.next()) {
					count++;
				}
				assertEquals(tables("/template/empty.sql").size() - 1, count); // all but usys_system
			}
			try (ResultSet rs = statement.executeQuery("SELECT Name, Parent_ID FROM t_package")) {
				assertTrue(rs.next());
				assertEquals("Model", rs.getString(1));
				// The base model is one root package, Model, with Parent_ID 0, and the schema
				// version is 4.01.
				assertEquals(0, rs.getInt(2));
			}
			try (ResultSet rs = statement.executeQuery("SELECT `Value` FROM usys_system WHERE Property = 'Version'")) {
				assertTrue(rs.next());
				assertEquals("4.01", rs.getString(1));
			}
		}
	}

	@Test
	public void aFailingScriptStatementIsReportedWithIt() throws Exception {
		MariaDBTestServer.assumeServerAnswers();
		try (Connection connection = MariaDBTestServer.connect(new MariaDBAccess())) {
			new SqlScriptRunner(connection).runScript(new StringReader("SELECT 1;\nSELECT * FROM no_such_table;\n"));
			// An AssertionError is not an SQLException, so if the script runs through, it escapes
			// the catch and fails the test.
			throw new AssertionError("the script ran");
		} catch (SQLException e) {
			// The runner names the failing statement, the second one, without its semicolon.
			assertTrue(e.getMessage(), e.getMessage().endsWith(" in: SELECT * FROM no_such_table"));
		}
	}

	/** Table name to column names, from the CREATE TABLE statements of a script on the class path. */
	private static Map<String, List<String>> tables(String script) throws Exception {
		String text;
		try (InputStream in = MariaDBAccessTest.class.getResourceAsStream(script)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, List<String>> tables = new LinkedHashMap<>();
		// DOTALL lets the lazy body span lines and stop at the first newline followed by ), which
		// is the table's closing line.
		Matcher table = Pattern.compile("CREATE TABLE (\\w+) \\((.*?)\\n\\)", Pattern.DOTALL).matcher(text);
		while (table.find()) {
			List<String> columns = new ArrayList<>();
			for (String line : table.group(2).split(",\\n")) {
				// Each column is the first word of its line with brackets and backquotes stripped,
				// so [Name] and `Name` both give Name.
				columns.add(line.trim().split("\\s+")[0].replaceAll("[\\[\\]`]", ""));
			}
			tables.put(table.group(1), columns);
		}
		// Requiring more than twenty tables guards against a pattern that matches nothing, which
		// would make two empty maps compare equal.
		assertTrue(script, tables.size() > 20);
		return tables;
	}
}
