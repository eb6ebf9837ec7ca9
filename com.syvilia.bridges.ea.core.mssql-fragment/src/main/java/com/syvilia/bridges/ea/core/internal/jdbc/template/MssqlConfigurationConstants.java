/*
 * Interface constants giving the default connection values and a help text for setting up an MSSQL
 * connection.
 */
package com.syvilia.bridges.ea.core.internal.jdbc.template;

public interface MssqlConfigurationConstants {

	// Default values for a MSSQL connection
	String DEFAULT_SERVER = "localhost:1433";
	/**
	 * Host and port in a single string; 1433 is the standard MSSQL port.
	 */
	String DEFAULT_DATABASE = "ea";
	String DEFAULT_FILENAME = "sample.eap";
	
	/**
	 * Help text of three notes, which the embedded blank lines keep apart.
	 */
	String ADDITIONAL_INFORMATION = "When the MSSQL database authentication is done via the Windows login (leave login and password empty),"
			+ " make sure that the required DLLs (e.g. 'sqljdbc_auth.dll' for MSSQL driver) are available in the path, e.g. in your eclipse folder."
			+ "\n\nWhen there are multiple SQL service instances, add 'instanceName=MYINSTANCE;' to the connection URL."
			+ "\n\nPlease note that the EA database schema must have already been applied to the database.";
}
