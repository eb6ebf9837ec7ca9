package com.syvilia.bridges.ea.core.internal.jdbc.template;

/**
 * Template structure of a MariaDB plugin configuration properties file
 */
public interface MariaDBConfigurationFileTemplate {
	/**
	 * displayed header text at the configuration file
	 */
	String HEADER = "# Configuration file for MariaDB database\n"
			+ "# Tipp: use the 'New EA MariaDB Configuration' wizard to test your connection configuration.\n"
			+ "#\n"
			+ "# Created by MariaDB Configuration for EA Model Wizard.\n"
			+ "# Creation date";

	/**
	 * key in configuration file for the server
	 */
	String SERVER = "server";

	/**
	 * key in configuration file for the database
	 */
	String DATABASE = "database";

	/**
	 * key in configuration file for the login name
	 */
	String LOGIN = "login";

	/**
	 * key in configuration file for the password
	 */
	String PASSWORD = "password";

	/**
	 * key in configuration file for the driver
	 */
	String DRIVER = "driver";

	/**
	 * key in configuration file for the connection URL addon
	 */
	String CONNECTION_URL_ADDON = "connectionURLAddon";
}
