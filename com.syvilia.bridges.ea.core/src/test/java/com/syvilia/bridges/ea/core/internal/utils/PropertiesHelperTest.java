/*
 * Writes connection settings with PropertiesHelper.saveToFile into temporary files, through an
 * IFile proxy that maps exists, create and setContents onto the OS file, then reads them back. One
 * test saves a map with a comment header key and an encoded password and checks it with
 * PropertiesHelper.loadProperties and EAConnectionString; the other saves an EAConnectionString
 * and checks that the file holds Connect= and reads back into the same fields.
 */
package com.syvilia.bridges.ea.core.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/**
 * Files written by PropertiesHelper are read back by PropertiesHelper and by EAConnectionString.
 */
public class PropertiesHelperTest {

	@Test
	public void propertiesFileIsReadAsWritten() throws Exception {
		final File file = File.createTempFile("sample", ".mariadb.eap");
		file.deleteOnExit();
		final Map<String, String> map = new LinkedHashMap<>();
		// the header of the wizards: a block of comment lines as the first key
		map.put("# Configuration file for MariaDB database\n#\n# Creation date", new Date() + "\n");
		map.put("server", "localhost:3306");
		map.put("database", "ea");
		map.put("login", "modeller");
		// The encoded password holds '=' and a backslash, which must survive properties escaping,
		// as the dec check at the end shows.
		map.put("password", DatabaseHelper.enc("se=cr\\et"));
		map.put("driver", EADatabaseType.MYSQL.name());
		map.put("connectionURLAddon", "useSSL=false");

		PropertiesHelper.saveToFile(workspaceFile(file), map, null);

		final Properties properties = PropertiesHelper.loadProperties(file.getPath());
		assertEquals(6, properties.size());
		assertEquals("MYSQL", properties.get("driver"));
		assertEquals("useSSL=false", properties.get("connectionURLAddon"));
		final EAConnectionString connection = new EAConnectionString(file.getPath());
		assertEquals(EADatabaseType.MYSQL, connection.getEADatabaseType());
		assertEquals("localhost:3306", connection.getServer());
		assertEquals("ea", connection.getInitialCatalog());
		assertEquals("modeller", connection.getUserId());
		assertEquals("se=cr\\et", DatabaseHelper.dec(connection.getPassword()));
		assertEquals("useSSL=false", connection.getUrlAddOn());
	}

	@Test
	public void shortcutFileHoldsTheConnectionString() throws Exception {
		final File file = File.createTempFile("sample", ".eap");
		file.deleteOnExit();
		// Deleted so the file does not exist when saveToFile runs.
		file.delete();
		// The server holds a comma and the password a semicolon, both of which must read back
		// unchanged.
		final EAConnectionString written = new EAConnectionString("dbhost,1433", "sa", "p;w", "models",
				EADatabaseType.MSSQL);
		PropertiesHelper.saveToFile(workspaceFile(file), written, null);

		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Connect="));
		final EAConnectionString read = new EAConnectionString(file.getPath());
		assertEquals(EADatabaseType.MSSQL, read.getEADatabaseType());
		assertEquals("dbhost,1433", read.getServer());
		assertEquals("models", read.getInitialCatalog());
		assertEquals("sa", read.getUserId());
		assertEquals("p;w", read.getPassword());
	}

	/** A workspace file stand-in on an OS file: exists, create and setContents. */
	private static IFile workspaceFile(File file) {
		// Any other IFile method throws, so the test fails if saveToFile needs more than these.
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "exists":
						return file.exists();
					case "create":
					case "setContents":
						Files.copy((InputStream) args[0], file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						return null;
					case "toString":
						return file.toString();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
