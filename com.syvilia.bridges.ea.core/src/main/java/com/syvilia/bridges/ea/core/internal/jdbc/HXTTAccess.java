/*
 * Connects to EA project files through the HXTT Access JDBC driver and supplies that driver's SQL
 * dialect pieces. createConnection turns the connection string's file into a jdbc:access URL, adds
 * user, password and HXTT properties, and takes the lock type from the load options, then from the
 * instance preference, and otherwise uses ACCESS. Driver availability is checked once and cached
 * for the JVM. Closing a connection may release all HXTT locks immediately or on a shared cached
 * thread pool, according to a static strategy that applies to every instance. Date formatting and
 * escaped column names use shared static state.
 */
package com.syvilia.bridges.ea.core.internal.jdbc;

import com.hxtt.sql.access.AccessDriver;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public final class HXTTAccess implements IDBDriver {

	public static final String DRIVER_NAME = "HXTT pure Java database driver";

	/**
	 * Load option for {@link HXTTAccess}.
	 */
	public enum LockType {
		/**
		 * Each value is sent as the lockType connection property, but option and preference
		 * strings must spell the constant name, because getLockType uses valueOf.
		 */
		NONE(""),
		ACCESS("ACCESS"), // default
		MULTI_THREAD_JVM("MultiJVM"),
		ONLY_DATABASE_LOCK("OnlyDatabaseLock");

		public final String value;

		private LockType(String value) {
			this.value = value;
		}
	}

	/**
	 * Load option for {@link HXTTAccess}.
	 */
	public enum ReleaseLocksStrategy {
		/**
		 * ON_CLOSE_IN_BACKGROUND is the initial value of releaseLocksOnClose; NO_RELEASE makes
		 * closeConnection skip AccessDriver.releaseAll entirely.
		 */
		ON_CLOSE_IMMEDIATELY, ON_CLOSE_IN_BACKGROUND, // default
		NO_RELEASE;
	}

	/**
	 * The same key is read from the load options and from the instance-scope preferences of node
	 * com.syvilia.bridges.ea.core.
	 */
	public static final String OPTION_LOCK_TYPE = "OPTION_LOCK_TYPE";

	/**
	 * SimpleDateFormat keeps mutable state during formatting, which is why formatDate locks on
	 * this shared instance.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final String DRIVER_CLASS = "com.hxtt.sql.access.AccessDriver";

	private static final String MISSING_DRIVER = "The HXTT database driver could not be found. Please make sure it is installed properly.";

	/**
	 * Memoizes escapeColumn results per input expression across all instances; the shown code
	 * never removes entries.
	 */
	private static final Map<String, String> ESCAPED_COLUMNS_CACHE = new HashMap<>();

	/**
	 * Created lazily by releaseLocksInBackground and reused for all later background releases; a
	 * cached pool starts threads as needed and reuses idle ones.
	 */
	private static ExecutorService threadPool;
	private static ReleaseLocksStrategy releaseLocksOnClose = ReleaseLocksStrategy.ON_CLOSE_IN_BACKGROUND;
	/**
	 * Null until the first availability check, then holds whether DRIVER_CLASS could be loaded.
	 */
	private static Boolean isDriverAvailable;

	/**
	 * Custom setting: release all locks on closing of a connection. Whether and
	 * when that happens can be customized using this setter.
	 * 
	 * @param releaseLocksOnClose a strategy for releasing locks, after usage of
	 *                            this driver
	 * 
	 * @see #releaseLocks()
	 */
	public static void setReleaseLocksOnClose(ReleaseLocksStrategy releaseLocksOnClose) {
		// The field is static, so the choice applies to every HXTTAccess instance from its next
		// closeConnection on.
		HXTTAccess.releaseLocksOnClose = releaseLocksOnClose;
	}

	/**
	 * Getter counterpart of {@link #setReleaseLocksOnClose(ReleaseLocksStrategy)}
	 * 
	 * @return the current strategy for releasing locks
	 */
	public static ReleaseLocksStrategy getReleaseLocksOnClose() {
		return releaseLocksOnClose;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getLabel() {
		return DRIVER_NAME;
	}

	@Override
	public int getDBType() {
		return -1;
	}

	@Override
	public Connection createConnection(EAConnectionString connectionString, String username, String password,
			Map<Object, Object> options) throws ClassNotFoundException, SQLException {
		String message = checkDriverAvailability();
		if (message != null) {
			throw new ClassNotFoundException(message);
		}
		String eapFile = connectionString.getFile();
		String database = "jdbc:access:///" + eapFile.replace("\\", "/");

		// User and password are used as given; unlike AbstractDBAccess, nothing here falls back to
		// credentials from the connection string.
		Properties properties = DatabaseHelper.createConnectionProperties(username, password);
		addHxttProperties(properties, options);
		return DriverManager.getConnection(database, properties);
	}

	private void addHxttProperties(Properties properties, Map<Object, Object> options) {
		// These HXTT connection properties are set on every connection, except refreshInterval,
		// which is set only for the ACCESS lock type.
		properties.put("delayedClose", "1");
		/*
		 * N.B.: Some of these locking mechanism may not be compatible with the EA UI.
		 * So test carefully.
		 */
		LockType lockType = getLockType(options);
		properties.put("lockType", lockType.value);
		if (LockType.ACCESS == lockType) {
			properties.put("refreshInterval", "5");
		}
		properties.put("maxCacheSize", "8192");

		/*
		 * Specifies otherwise-supported extension names, of the form
		 * "name1,name2,...".
		 */
		properties.put("otherExtension", "eap,eapx");

	}

	private LockType getLockType(Map<Object, Object> options) {
		// A null options map is treated like one without the key.
		Object loadOption = options == null ? null : options.get(OPTION_LOCK_TYPE);
		if (loadOption instanceof LockType) {
			return (LockType) loadOption;
		} else if (loadOption instanceof String && !((String) loadOption).trim().isEmpty()) {
			try {
				return LockType.valueOf((String) loadOption);
			} catch (Exception e) {
				EABridgeActivator.log("Ignoring invalid load option '" + OPTION_LOCK_TYPE + "' = '" + loadOption
						+ "' for database driver '" + getClass().getSimpleName() + "'", IStatus.WARNING, e, false, true);
			}
		}
		// Reached when the option is absent, blank, of another type or an invalid name.
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.syvilia.bridges.ea.core");
		String prefOption = prefs.get(OPTION_LOCK_TYPE, null);
		if (prefOption != null && !prefOption.trim().isEmpty()) {
			try {
				return LockType.valueOf(prefOption);
			} catch (Exception e) {
				EABridgeActivator.log(
						"Ignoring invalid instance scope preference option '" + OPTION_LOCK_TYPE + "' = '"
								+ prefOption + "' for database driver '" + getClass().getSimpleName() + "'",
						IStatus.WARNING, e, false, true);
			}
		}
		// Used when neither source yields a valid name, so the default connection gets ACCESS
		// locking with a refreshInterval of 5.
		return LockType.ACCESS;

	}

	@Override
	public boolean closeConnection(Connection connection) throws SQLException {
		// Both failure kinds are printed to stderr and rethrown, so no lock release happens when
		// close fails.
		try {
			connection.close();
		} catch (SQLException e) {
			System.err.println("HXTTAccess.closeConnection() failed with " + e.getClass().getSimpleName()
					+ " (SQL state: " + e.getSQLState() + ") for '" + connection.toString() + "'; " + e.getMessage());
			throw e;
		} catch (RuntimeException e) {
			System.err.println("HXTTAccess.closeConnection() failed with " + e.getClass().getSimpleName()
					+ " for '" + connection.toString() + "'; " + e.getMessage());
			throw e;
		}
		// Reached only after a successful close: ON_CLOSE_IMMEDIATELY releases on the calling
		// thread, ON_CLOSE_IN_BACKGROUND on the pool.
		if (releaseLocksOnClose != ReleaseLocksStrategy.NO_RELEASE) {
			releaseLocksInBackground(releaseLocksOnClose == ReleaseLocksStrategy.ON_CLOSE_IN_BACKGROUND);
		}
		return true;
	}

	@Override
	public String checkDriverAvailability() {
		return isDriverAvailable() ? null : MISSING_DRIVER;
	}

	private static boolean isDriverAvailable() {
		// Checked again inside the class lock, so that once a result is cached, later calls skip
		// synchronization.
		if (isDriverAvailable == null) {
			synchronized(HXTTAccess.class) {
				if (isDriverAvailable == null) {
					try {
						Class.forName(DRIVER_CLASS);
						isDriverAvailable = true;
					} catch (ClassNotFoundException e) {
						isDriverAvailable = false;
					}
				}
			}
		}
		return isDriverAvailable;
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		// Both arguments are inserted verbatim into INSTR, so needle must already be a quoted SQL
		// literal or a column expression.
		return String.format("INSTR(%s,%s)", text, needle);
	}

	@Override
	public String sqlColumnAsString(String column, int strSize) {
		// strSize is not used; cstr converts the column without a length limit.
		return String.format("cstr(%s)", column);
	}

	@Override
	public String toString() {
		return getClass().getName() + " (" + getLabel() + ")";
	}

	/*
	 * HXTTAccess extensions
	 */

	/**
	 * Release all locks, possibly on the currently used *.eap file. See
	 * {@link AccessDriver#releaseAll()}.
	 * 
	 * @param inBackgroundThread whether to release the locks in a background
	 *                           thread
	 */
	public static void releaseLocksInBackground(boolean inBackgroundThread) {
		// Does nothing when the HXTT classes cannot be loaded, so AccessDriver is only touched
		// once the driver is known to be present.
		if (isDriverAvailable()) {
			if (inBackgroundThread) {
				if (threadPool == null) {
					synchronized(HXTTAccess.class) {
						if (threadPool == null) {
							threadPool = Executors.newCachedThreadPool();
						}
					}
				}
				// Each call submits its own task, so several closes in a row queue several
				// releaseAll calls.
				threadPool.execute(() -> {
					releaseLocks();
				});
			} else {
				releaseLocks();
			}
		}
	}

	public static void releaseLocks() {
		if (isDriverAvailable()) {
			try {
				// Exceptions from releaseAll are only printed, so a failed release neither breaks
				// the closing caller nor ends the pool thread.
				AccessDriver.releaseAll();
			} catch (Exception e) {
				System.err.println("HXTTAccess.releaseLocks() catched " + e.getClass().getSimpleName()
						+ " when calling AccessDriver.releaseAll(): " + e.getMessage());
			}
		}
	}

	@Override
	public String formatDate(IDatabaseAccess db, Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * The SQL state "42001" indicates a query that is too complex.
	 * 
	 * @param e
	 * @return true if the given exception is a complex query error
	 */
	@Override
	public boolean isComplexQueryError(SQLException e) {
		// A null exception or any other SQL state yields false.
		if (e != null && "42001".equals(e.getSQLState())) {
			return true;
		}
		return false;
	}

	@Override
	public String escapeColumn(String unescapedColumn) {
		// On a cache hit the earlier result is returned; on a miss, the default escaping with
		// double quotes runs and its result is stored, e.g. t.[Name] AS n becomes t."Name" AS n.
		String escapedColumn = ESCAPED_COLUMNS_CACHE.get(unescapedColumn);
		if (escapedColumn != null) {
			return escapedColumn;
		}
		escapedColumn = IDBDriver.super.escapeColumn(unescapedColumn, '"');
		ESCAPED_COLUMNS_CACHE.put(unescapedColumn, escapedColumn);
		return escapedColumn;
	}
}
