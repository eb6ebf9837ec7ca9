/*
 * Finds license file locations and asks a license manager for the bridge's license state. getLMgr
 * builds a search list each call: the bundle's resources directory first, then each directory
 * holding a .lic entry in the core bundle, then the working directory. It then requests a manager
 * keyed by the package code and feature version. isV turns the manager's state into null or a
 * message, and isT reports a checked-out trial. Outside a running platform only the working
 * directory is listed.
 */
package com.syvilia.bridges.ea.core.internal.lic;

import com.xformation.lmx.LmxStatus;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.licmgmt.IEclipseLicenseService;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.utils.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class LHelper {
	
	/**
	 * This strips "com." and ".core" from the bundle id, leaving "syvilia.bridges.ea", then
	 * replaces dots, which gives "syvilia_bridges_ea".
	 */
	private static final String BRIDGES_CODE_PACKAGE = 
			"com.syvilia.bridges.ea.core".substring("com.".length(), "com.syvilia.bridges.ea.core".length() - ".core".length()).replace('.', '_');

	private static final String PRODUCT_NAME = "SYVILIA EA-Bridge";

	/**
	 * Computed once at class initialization; this same version string goes into every license
	 * manager request.
	 */
	public static final String BRIDGES_FEATURE_VERSION = VersionHelper.getVersion(() -> PRODUCT_NAME);

	private static ILicenseManager getLMgr() throws LicenseException {
		// Both branches of the helper return a fresh mutable list, which the inserts below need;
		// outside a running platform the list starts empty.
		List<String> paths = getAdditionalLicenseFilePaths();

		String bundlePath = getBundlePath();
		if (bundlePath != null && !bundlePath.trim().isEmpty())
			paths.add(0, bundlePath);

		String localPath = System.getProperty("user.dir");
		if (localPath != null && !localPath.trim().isEmpty())
			paths.add(localPath);

		return IEclipseLicenseService.INSTANCE.getLicenseManager(BRIDGES_CODE_PACKAGE, BRIDGES_FEATURE_VERSION, paths);
	}

	private static List<String> getAdditionalLicenseFilePaths() {
		Bundle coreBundle = Platform.isRunning() ? Platform.getBundle("com.syvilia.bridges.ea.core") : null;
		if (coreBundle == null)
			return new ArrayList<String>();

		List<String> paths = new LinkedList<String>();
		// Looks only in the bundle's resources folder, not its subfolders, for license files;
		// findEntries returns null when nothing matches, hence the null check in the loop.
		Enumeration<URL> entries = coreBundle.findEntries("/resources/", "*.lic", false);
		while (entries != null && entries.hasMoreElements()) {
			try {
				URL url = entries.nextElement();
				URL fileURL = FileLocator.toFileURL(url);
				String filePath = fileURL.getFile();
				File file = new File(filePath);
				// Adds the directory holding the file rather than the file itself, so two license
				// files in one folder add that folder twice; an entry that fails to resolve is
				// printed and skipped.
				String directory = file.getCanonicalFile().getParent();
				paths.add(directory);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return paths;
	}

	private static boolean shouldPrintStacktrace() {
		return EABridgeActivator.DEBUG_MODE || !Platform.isRunning();
	}

	private static final String ERROR_YLM_INIT = "Failed to initialize " + PRODUCT_NAME + " License management";

	private static String getBundlePath() {
		if (!Platform.isRunning())
			return null;
		try {
			Bundle bundle = EABridgeActivator.getInstance().getBundle();
			Path relativePath = new Path(File.separator + "resources" + File.separator);
			URL bundleUrl = FileLocator.find(bundle, relativePath, null);
			if (bundleUrl == null)
				return null;
			URL fileURL = FileLocator.toFileURL(bundleUrl);
			// Decodes escapes such as %20 so a path with spaces maps to the real directory.
			String decodedUrl = URLDecoder.decode(fileURL.getPath(), "UTF-8");
			String osPath = new File(decodedUrl).getPath();
			return osPath;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the license is valid, otherwise a message. An acquire is tried only when
	 * asked for and none was requested before; a failed acquire falls through to the manager's
	 * status message. On exception the detail is appended only when no stack trace was printed.
	 */
	public static String isV(boolean acquire) {
		try {
			ILicenseManager mgr = getLMgr();
			if (mgr == null)
				return ERROR_YLM_INIT;
			if (mgr.isCheckedOut())
				return null;
			if (acquire && !mgr.isAcquireRequested() && LmxStatus.LMX_SUCCESS == mgr.acquire())
				return null;
			return mgr.getStatusMessage();
		} catch (Exception e) {
			if (shouldPrintStacktrace()) {
				e.printStackTrace();
				return ERROR_YLM_INIT;
			}
			return ERROR_YLM_INIT + ": " + e.getMessage();
		}
	}

	/**
	 * A license exception or a null manager yields false; other runtime exceptions propagate to
	 * the caller.
	 */
	public static boolean isT() {
		try {
			ILicenseManager mgr = getLMgr();
			if (mgr != null && mgr.isCheckedOut() && mgr.isTrial())
				return true;
		} catch (LicenseException e) { 
			// nothing to do
		}
		return false;
	}
}
