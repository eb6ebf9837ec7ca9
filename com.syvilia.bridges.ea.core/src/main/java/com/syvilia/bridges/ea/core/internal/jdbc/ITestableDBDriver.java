package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Abstracts the test for a secured database connection.
 * 				
 */
public interface ITestableDBDriver extends IDBDriver {
	
	/**
	 * For a specific connection the testing result is returned.
	 * 
	 * @param user
	 * The user name to use for connecting to the database. 
	 * @param pwd
	 * The password to use for connecting to the database. 
	 * @param server 
	 * the name the server to use for connecting to the database; if {@code null} or empty, the driver will expect a connection URL instead
	 * @param database 
	 * the name the database to use for connecting to the database; if {@code null} or empty, the driver will expect a connection URL instead
	 * @param connectionUrlOrDescription 
	 * The connection URL or description string to use for connecting to the database - if provided.
	 * @return
	 * An error message that describes what went wrong or null in case of no errors.
	 */
	String testConnection(String user, String pwd, String server, String database, String connectionUrlOrDescription);
	
	
	/**
	 * Class that represents a connection URL and its associated credentials
	 */
	public static class ConnectionUrl {
		/**
		 * All three fields are public and final, so a ConnectionUrl cannot change after
		 * construction. The credentials are kept next to the URL because buildConnectionUrl
		 * returns the pair to use together, which need not match the arguments passed in.
		 */
		public final String url, user, pwd;
		/**
		 * No argument is checked and null is stored as given, so readers of url, user and pwd must
		 * handle null themselves.
		 */
		public ConnectionUrl(final String url, final String user, final String pwd) {
			this.url = url; this.user = user; this.pwd = pwd;
		}
	}	
	
	
	/**
	 * Generates the connection URL for the specified EA connection parameters
	 * 
	 * @param user
	 * The user name to use for connecting to the database. 
	 * @param pwd
	 * The password to use for connecting to the database. 
	 * @param server 
	 * the name the server to use for connecting to the database; if {@code null} or empty, the driver will expect a connection URL instead
	 * @param database 
	 * the name the database to use for connecting to the database; if {@code null} or empty, the driver will expect a connection URL instead
	 * @param connectionUrlOrDescription 
	 * The connection URL or description string to use for connecting to the database - if provided.
	 * @param advancedSettings 
	 * Map with advanced connection settings
	 * @return
	 * the connection URL together with the credentials to use for it.
	 * @see ConnectionUrl
	 */
	ConnectionUrl buildConnectionUrl
	(String user, String pwd, String server, String database, String connectionUrlOrDescription, Map<Object, Object> advancedSettings);

	// Schema support for new models: declared here for the cloud driver, which hands these to its backend
	// driver; the drivers with SQL scripts implement them, the others refuse.
	default boolean containsOnlyDefaultTables(List<String> tables) { throw new UnsupportedOperationException(getLabel() + ": no schema support"); }

	default void applySchema(Connection connection) throws IOException, SQLException { throw new UnsupportedOperationException(getLabel() + ": no schema support"); }

	default void initBaseModel(Connection connection) throws IOException, SQLException { throw new UnsupportedOperationException(getLabel() + ": no schema support"); }
}
