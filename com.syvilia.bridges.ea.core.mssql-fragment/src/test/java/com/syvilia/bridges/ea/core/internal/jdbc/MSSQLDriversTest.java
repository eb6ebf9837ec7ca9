/*
 * Checks the MS SQL drivers of the fragment without a SQL Server. It reads fragment.xml and
 * verifies that both drivers are registered under the mssql key, in a fixed order. It then calls
 * each driver's connection test against a local port where nothing listens and checks the driver's
 * refusal text. It also runs the schema-script runner on in-memory SQLite, and checks that
 * applySchema reports the schema script as not found.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MS SQL drivers of the fragment: their registration, and their connection test against an
 * address where no server answers (MS SQL Server cannot run here).
 */
public class MSSQLDriversTest {

	/** host:port of a local port that nothing listens on. */
	public static String deadServer() throws Exception {
		// Port 0 lets the OS choose a free port. The socket is closed on return, so the address is
		// left with no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	public void fragmentRegistersBothDriversUnderTheMssqlKey() throws Exception {
		// fragment.xml is read from the working directory, and it must hold exactly two driver
		// elements.
		NodeList drivers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("fragment.xml"))
				.getElementsByTagName("driver");
		assertEquals(2, drivers.getLength());
		for (int i = 0; i < drivers.getLength(); i++) {
			Element driver = (Element) drivers.item(i);
			assertEquals(EADatabaseType.MSSQL.name().toLowerCase(), driver.getAttribute("file_extension"));
			// Each driver class is created through its public no-argument constructor, as the
			// registration would do.
			IDBDriver access = (IDBDriver) Class.forName(driver.getAttribute("database_access")).getConstructor().newInstance();
			assertEquals(EADatabaseType.MSSQL.dbType, access.getDBType());
			// A null result means the driver's JDBC class was found on the classpath.
			assertNull(access.checkDriverAvailability());
			// The order is fixed: the first element is the Microsoft driver and the second is
			// jTDS.
			assertEquals(i == 0 ? MSSQLAccess.DRIVER_NAME : JTDSAccess.DRIVER_NAME, access.getLabel());
		}
	}

	@Test
	public void testConnectionOfTheMicrosoftDriverReportsThatNoServerAnswers() throws Exception {
		String server = deadServer();
		String message = new MSSQLAccess().testConnection(server, "ea", "sa", "secret", null);
		assertTrue(message, message.startsWith("Could not connect to database: The TCP/IP connection to the host 127.0.0.1, port "
				+ server.substring(server.indexOf(':') + 1) + " has failed."));
		assertTrue(message, message.contains("Connection refused"));
	}

	@Test
	public void testConnectionOfTheJTDSDriverReportsThatNoServerAnswers() throws Exception {
		String message = new JTDSAccess().testConnection(deadServer(), "ea", "sa", "secret", null);
		assertTrue(message, message.startsWith("Could not connect to database: Network error IOException: "));
		assertTrue(message, message.contains("Connection refused"));
	}

	@Test
	public void schemaScriptStatementsEndWithAGoLine() throws Exception {
		// on SQLite (MS SQL Server cannot run here): the runner MSSQLAccess sets up for its schema script
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			// The script holds two statements, each ended by a GO line in either case. Both must
			// run for the select below to find the row.
			new MSSQLAccess().initSqlScriptRunner(connection, "EASchema_1558_SQLServer.sql").runScript(new StringReader(
					"-- two statements\nCREATE TABLE t_a (x INT);\nGO\nINSERT INTO t_a (x)\n  VALUES (1);\ngo\n"));
			try (Statement statement = connection.createStatement();
					ResultSet rs = statement.executeQuery("SELECT x FROM t_a")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	public void applySchemaReportsAMissingScript() throws Exception {
		// nothing runs the MS SQL scripts (no MS SQL Server here), so none is shipped
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			// The schema script is looked up under template/. When it is absent, applySchema
			// throws FileNotFoundException before running anything.
			new MSSQLAccess().applySchema(connection);
			throw new AssertionError("applied a schema");
		} catch (FileNotFoundException e) {
			assertEquals(MSSQLAccess.DRIVER_NAME + ": SQL script not found: template/EASchema_1558_SQLServer.sql", e.getMessage());
		}
	}
}
