/*
 * Stand-in for the HXTT pure Java Access driver. It accepts that driver's URLs
 * "jdbc:access:///<file>" (options may follow as ";key=value..." or "?key=value&...") and hands
 * every connection on to UCanAccess ("jdbc:ucanaccess://<file>"). Options UCanAccess does not
 * know (lockType, delayedClose, maxCacheSize, charSet, ...) are dropped, and so are user and
 * password: model files carry no accounts, and UCanAccess would apply them to its in-memory
 * copy, refusing a second connection with another user.
 */
package com.hxtt.sql.access;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import net.ucanaccess.converters.Metadata;
import net.ucanaccess.jdbc.DBReference;
import net.ucanaccess.jdbc.DBReferenceSingleton;
import net.ucanaccess.jdbc.UcanaccessDriver;

public final class AccessDriver implements Driver {

	private static final String PREFIX = "jdbc:access:";
	private static final String UCANACCESS_PREFIX = "jdbc:ucanaccess://";
	private static final Driver UCANACCESS = new UcanaccessDriver();

	/** Connections handed out (until found closed) and every model file opened, for releaseAll. */
	private static final Map<Connection, File> HANDED_OUT = new LinkedHashMap<>();
	private static final Set<File> OPENED_FILES = new HashSet<>();

	static {
		try {
			DriverManager.registerDriver(new AccessDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(PREFIX.length());
		rest = rest.startsWith("///") ? rest.substring(3) : rest;
		int end = rest.length();
		for (char c : new char[] { ';', '?' }) {
			end = rest.indexOf(c) >= 0 ? Math.min(end, rest.indexOf(c)) : end;
		}
		Map<String, String> options = new LinkedHashMap<>();
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				options.put(key, info.getProperty(key));
			}
		}
		for (String option : rest.substring(Math.min(end + 1, rest.length())).split("[;&]")) {
			int eq = option.indexOf('=');
			if (eq > 0) {
				options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
			}
		}
		Properties known = new Properties();
		options.forEach((key, value) -> {
			if (isUcanaccessOption(key)) {
				known.setProperty(key, value);
			}
		});
		File file = new File(rest.substring(0, end)).getAbsoluteFile();
		synchronized (AccessDriver.class) {
			Connection connection = UCANACCESS.connect(UCANACCESS_PREFIX + file.getPath(), known);
			HANDED_OUT.put(connection, file);
			OPENED_FILES.add(file);
			return quoting(connection, Connection.class);
		}
	}

	/**
	 * Releases what UCanAccess still holds (the open model file and its in-memory copy) for every
	 * model file that no connection handed out by this driver uses any more. Connections that are
	 * still open are left alone, so other models stay usable.
	 */
	public static void releaseAll() {
		synchronized (AccessDriver.class) {
			Set<File> inUse = new HashSet<>();
			List<Connection> closed = new ArrayList<>();
			HANDED_OUT.forEach((connection, file) -> {
				if (isClosed(connection)) {
					closed.add(connection);
				} else {
					inUse.add(file);
				}
			});
			closed.forEach(HANDED_OUT::remove);
			for (File file : new ArrayList<>(OPENED_FILES)) {
				if (inUse.contains(file)) {
					continue;
				}
				OPENED_FILES.remove(file);
				DBReference reference = DBReferenceSingleton.getInstance().getReference(file);
				if (reference != null) {
					// an idle model stays loaded for a while; closing its last connection with this flag releases it
					reference.setImmediatelyReleaseResources(true);
					try (Connection last = UCANACCESS.connect(UCANACCESS_PREFIX + file.getPath(), new Properties())) {
						// nothing to do: the close releases the model file
					} catch (SQLException e) {
						System.err.println("AccessDriver.releaseAll(): could not release '" + file + "': " + e.getMessage());
					}
				}
			}
		}
	}

	/** HXTT takes "x" as a name, UCanAccess as a string: the SQL given gets [x] instead. */
	@SuppressWarnings("unchecked")
	private static <T> T quoting(T target, Class<T> type) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(AccessDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set") && !method.getName().startsWith("get")) {
				args[0] = ((String) args[0]).replaceAll("\"([^\"']*)\"(?=(?:[^']*'[^']*')*[^']*$)", "[$1]");
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof java.sql.PreparedStatement || !(result instanceof java.sql.Statement) ? result : quoting((java.sql.Statement) result, java.sql.Statement.class);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static boolean isClosed(Connection connection) {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	private static boolean isUcanaccessOption(String key) {
		for (Metadata.Property property : Metadata.Property.values()) {
			if (property.name().equals(key) && property != Metadata.Property.user && property != Metadata.Property.password) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("No logger");
	}
}
