/*
 * Stand-in for the license management library: finds the version of the product that asks.
 * Uses the calling class's package Implementation-Version, else the Bundle-Version or
 * Implementation-Version in the manifest of the jar or folder the caller was loaded from,
 * else "1.0.0". The product name is not needed for that and is not asked for.
 */
package com.syvilia.licmgmt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class VersionHelper {

	private static final String DEFAULT_VERSION = "1.0.0";

	private VersionHelper() {
	}

	public static String getVersion(Supplier<String> productName) {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		String version = caller.getPackage() == null ? null : caller.getPackage().getImplementationVersion();
		if (version == null) {
			version = fromManifest(caller);
		}
		return version == null || version.isBlank() ? DEFAULT_VERSION : version.trim();
	}

	private static String fromManifest(Class<?> caller) {
		try {
			URL location = caller.getProtectionDomain().getCodeSource().getLocation();
			File source = new File(location.toURI());
			Manifest manifest;
			if (source.isDirectory()) {
				File file = new File(source, "META-INF/MANIFEST.MF");
				if (!file.isFile()) {
					return null;
				}
				try (InputStream in = new FileInputStream(file)) {
					manifest = new Manifest(in);
				}
			} else {
				try (JarFile jar = new JarFile(source)) {
					manifest = jar.getManifest();
				}
			}
			if (manifest == null) {
				return null;
			}
			String version = manifest.getMainAttributes().getValue("Bundle-Version");
			return version != null ? version : manifest.getMainAttributes().getValue("Implementation-Version");
		} catch (Exception | LinkageError e) {
			return null; // no code source, not a file, unreadable: use the default
		}
	}
}
