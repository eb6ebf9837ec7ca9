package com.syvilia.bridges.ea.core.internal.jdbc;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class DatabaseHelper {

	/**
	 * Creates a message to inform that a database driver is missing.
	 * 
	 * @param bundleId
	 *            the bundle of the driver
	 * @param driverName
	 *            the database driver name
	 * @param driverUrl
	 *            the URL to download the missing library from
	 * @return a message to print, or to highlight in UI dialogs
	 */
	static String createMissingDriverMessage(String bundleId, String folder, String libName, String driverName,
			String driverClass, String driverUrl) {
		// A null file means the bundle location is unknown. Otherwise, whether the jar exists
		// decides between the corrupt-library and the missing-library message.
		File file = getLibPath(bundleId, folder, libName);
		if (file == null) {
			return "Could not find location of bundle '" + bundleId + "', please make sure that it is installed properly. Please contact us if a fresh re-install of the driver feature does not solve this problem.";
		} else if (file.exists()) {
			return "Could not load database driver '" + driverName + "' although the library could be found ("
					+ file.getAbsolutePath() + "). Please make sure that the library is not corrupt and contains the driver class '"
					+ driverClass + "'.";
		} else {
			return "Could not load database driver '" + driverName
					+ "' because a 3rd-party library could not be found. Please download the missing library from '" + driverUrl
					+ "' and place the jar file to this path: " + file.getAbsolutePath();
		}
	}

	/**
	 * 
	 * @param bundleId
	 *            the bundle containing the library folder
	 * @param folder
	 *            the library folder inside the bundle
	 * @param libName
	 *            the library file name
	 * @return the library file, or null if the bundle location could not be
	 *         determined
	 */
	private static File getLibPath(String bundleId, String folder, String libName) {
		// Without a running platform no bundle can be looked up, so callers get the
		// bundle-not-found message.
		if (!Platform.isRunning()) {
			return null;
		}
		try {
			Bundle bundle = Platform.getBundle(bundleId);
			Path path = new Path(File.separator + folder + File.separator);
			URL pathUrl = FileLocator.find(bundle, path, null);
			if (pathUrl == null) {
				return null;
			}

			URL dirURL = FileLocator.toFileURL(pathUrl);
			// The file URL path may be percent-encoded, for example spaces as %20. Decoding yields
			// a file system path, and libName is appended directly to it.
			String path2lib = URLDecoder.decode(dirURL.getPath(), "UTF-8"); //$NON-NLS-1$
			File file = new File(path2lib + libName);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param username
	 *            may be null
	 * @param password
	 *            may be null
	 * @return
	 */
	static Properties createConnectionProperties(String username, String password) {
		Properties prop = new Properties();
		/*
		 * Use the single byte ANSI encoding Windows-1252/Cp1252.
		 */
		prop.put("charSet", "Cp1252");
		/*
		 * The password is only set together with a user name.
		 */
		if (username != null) {
			prop.put("user", username);
			if (password != null) {
				prop.put("password", password);
			}
		}
		return prop;
	}

	// N.B. just a very simple approach
	public static String enc(String s) {
		// Null and empty strings pass through unchanged. Otherwise the text is wrapped in "Y" and
		// "ea", XORed and Base64-encoded, so dec can recognise its own output by these markers.
		if (s == null || s.isEmpty()) {
			return s;
		}
		String xor = xor("Y" + s + "ea");
		return Base64.getEncoder().encodeToString(xor.getBytes());
	}

	public static String dec(String s) {
		// Input that enc did not produce is returned unchanged: a length that is not a multiple of
		// 4, invalid Base64, or missing markers after XOR. Plain values can therefore be passed to
		// dec too.
		if (s == null || s.isEmpty() || s.length() % 4 > 0) {
			return s;
		}
		try {
			byte[] decoded = Base64.getDecoder().decode(s);
			String dec = xor(new String(decoded));
			if (dec.startsWith("Y") && dec.endsWith("ea")) {
				return dec.substring(1, dec.length() - 2);
			} else {
				return s;
			}
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Applying this twice with the same repeating key returns the input, which dec relies on to
	 * undo enc.
	 */
	private static String xor(String s) {
		String key = "com.syvilia.bridges.ea.core";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			sb.append((char) (s.charAt(i) ^ key.charAt(i % key.length())));
		return sb.toString();
	}
}
