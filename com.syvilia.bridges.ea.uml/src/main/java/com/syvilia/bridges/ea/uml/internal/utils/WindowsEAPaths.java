/*
 * Locates Enterprise Architect MDGTechnologies folders in three separate ways: the install path
 * read from the registry, the comma-separated path list read from the registry options key, and
 * the APPDATA folder. A JVM system property, when set, takes the place of the APPDATA environment
 * variable. Only the install-path lookup keeps state between calls, and only when WinRegistry
 * reports that the reg command is used.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.utils.WinRegistry;

import java.io.File;
import java.io.IOException;

/**
 * This class provides the path to the folder MDGTechnologies of Enterprise
 * Architect. This folder can be determined either from the EA install path,
 * the custom PathList or the known path within the %APPDATA% folder.
 */
public class WindowsEAPaths {

	public static final String EA_PATH_LIST_SEPARATOR = ",";

	public static final String PATH_MOCK_APPDATA = "eaBridgeAppDataMockFolder";

	public static final String EA_MDGTECHNOLOGIES_SUBDIR_NAME = "MDGTechnologies";

	/**
	 * On Windows this resolves to Sparx Systems\EA\MDGTechnologies.
	 */
	public final static String EA_APPDATA_SUBDIR_NAME = "Sparx Systems" + File.separator + "EA" + File.separator + EA_MDGTECHNOLOGIES_SUBDIR_NAME;

	public final static String EA_ENVIRONMENT_VARIABLE_APPDATA = "APPDATA";

	private final static String REGISTRY_PATH_EA = "HKCU\\Software\\Sparx Systems\\EA400\\EA";

	private final static String REGISTRY_PATH_EA_OPTION = "HKCU\\Software\\Sparx Systems\\EA400\\EA\\OPTIONS";

	private static final String REGISTRY_KEY_EA_CUSTOM_PATHLIST = "MDGTechnology PathList";

	private static final String REGISTRY_KEY_EA_INSTALL_PATH = "Install Path";

	/**
	 * Null means no cached result yet; an empty string records that the install path lookup found
	 * no value.
	 */
	private static String eaInstallationPath = null;

	public static String getMDGTechnologiesFolderFromEAInstallPath() throws IOException, InterruptedException {
		// Any cached value, including the empty string, is returned without a new registry read,
		// so later calls can give "" where the first call gave null.
		if (eaInstallationPath != null) {
			return eaInstallationPath;
		}
		String installPath = WinRegistry.getValueFromRegistry(REGISTRY_PATH_EA, REGISTRY_KEY_EA_INSTALL_PATH);
		if (!EAFactoryHelper.nullOrEmpty(installPath)) {
			// Without the reg command, the raw registry value is returned as-is, with no subfolder
			// appended and nothing cached.
			if (!WinRegistry.isRegCmdUsed()) {
				return installPath;
			} else {
				eaInstallationPath = installPath + File.separator + EA_MDGTECHNOLOGIES_SUBDIR_NAME;
				return eaInstallationPath;
			}
		} else if (WinRegistry.isRegCmdUsed()) {
			eaInstallationPath = "";
		}
		return null;
	}

	public static String[] getMDGTechnologiesFolderFromCustomPathList() throws IOException, InterruptedException {
		String pathValue = WinRegistry.getValueFromRegistry(REGISTRY_PATH_EA_OPTION, REGISTRY_KEY_EA_CUSTOM_PATHLIST);
		if (!EAFactoryHelper.nullOrEmpty(pathValue)) {
			// Entries are not trimmed: "C:\A, D:\B" yields "C:\A" and " D:\B".
			return pathValue.split(EA_PATH_LIST_SEPARATOR);
		}
		return null;
	}

	public static String getMDGTechnologiesFolderFromAppData() {

		// The system property is checked before APPDATA and wins whenever it is not blank.
		String appDataMockFolder = System.getProperty(PATH_MOCK_APPDATA);
		if (!(appDataMockFolder == null || appDataMockFolder.trim().isEmpty())) {
			return appDataMockFolder + File.separator + EA_APPDATA_SUBDIR_NAME;
		}

		String appdataPath = System.getenv(EA_ENVIRONMENT_VARIABLE_APPDATA);
		if (!(appdataPath == null || appdataPath.trim().isEmpty())) {
			return appdataPath + File.separator + EA_APPDATA_SUBDIR_NAME;
		}

		// Null means neither the property nor APPDATA held a non-blank value.
		return null;

	}

}
