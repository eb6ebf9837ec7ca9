package com.syvilia.bridges.ea.core.internal.jdbc.template;

/**
 * MariaDB related constants
 */
public interface MariaDBConfigurationConstants {
	/** default MariaDB schema name. */
	String DEFAULT_DATABASE = "ea";

	/** default MariaDB host with port. */
	String DEFAULT_SERVER = "localhost:3306";

	/** Default MariaDB filename. */
	String DEFAULT_FILENAME = "sample.mariadb.eap";

	/** additional information for users regarding the EA DB schema. */
	String ADDITIONAL_INFORMATION = "Please note that the EA database schema must have already been applied to the database.";
}
