/*
 * Interface constants for writing an MSSQL configuration file: a comment header, followed by the
 * keys under which the connection settings are stored.
 */
package com.syvilia.bridges.ea.core.internal.jdbc.template;

public interface MssqlConfigurationFileTemplate {
	
	/**
	 * Each line starts with '#'. The last line ends after 'Creation date' with no newline, so
	 * whatever is written next continues that same comment line.
	 */
	String HEADER
		= "# Configuration file for MSSQL database\n" 
		+ "# Please note:\n" 
		+ "#  - option 'driver' is optional; if no driver is specified, the default driver from the preferences will be used.\n" 
		+ "#  - if the windows login creadentials should be used, leave login and password empty and make sure the authentication DLLs are located in your path.\n" 
		+ "# Tipp: use the 'New EA MSSQL Configuration' wizard to test your connection configuration.\n" 
		+ "#\n"
		+ "# Created by MSSQL Configuration for EA Model Wizard.\n"
		+ "# Creation date";

	/**
	 * Key names for the options; as the header states, driver may be omitted, and login and
	 * password may be left empty.
	 */
	String SERVER = "server";
	String DATABASE = "database";
	String LOGIN = "login";
	String PASSWORD = "password";
	String DRIVER = "driver";
	String CONNECTION_URL_ADDON = "connectionURLAddon";
}
