package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes the small text files that stand for a model in a database server: connection
 * properties files (lines <code>key=value</code>) and shortcut files (one connection string, plain
 * or encrypted).
 */
public class PropertiesHelper {

	/**
	 * Reads a connection properties file. Lines are taken as written, without escapes: the text up
	 * to the first '=' is the key, the rest the value, both trimmed. Empty lines and lines starting
	 * with '#' or '!' are skipped, and so are lines without '='.
	 */
	public static Properties loadProperties(String osPath) throws IOException {
		final Properties properties = new Properties();
		for (String line : Files.readAllLines(Paths.get(osPath), StandardCharsets.UTF_8)) {
			final String trimmed = line.trim();
			final int eq = trimmed.indexOf('=');
			if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!") || eq <= 0) {
				continue;
			}
			properties.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
		}
		return properties;
	}

	/**
	 * Writes one line <code>key=value</code> per entry, in the map's order and without escapes, so
	 * a key may be a block of '#' comment lines. Null values are written as empty. An existing file
	 * is overwritten.
	 */
	public static void saveToFile(IFile file, Map<String, String> properties, IProgressMonitor monitor)
			throws CoreException {
		final StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue()).append('\n');
		}
		write(file, text.toString(), monitor);
	}

	/**
	 * Writes a shortcut file holding the connection string in plain text.
	 */
	public static void saveToFile(IFile file, EAConnectionString connectionString, IProgressMonitor monitor)
			throws InvocationTargetException {
		saveToFile(file, connectionString, false, monitor);
	}

	/**
	 * Writes a shortcut file holding the connection string, encrypted if asked.
	 */
	public static void saveToFile(IFile file, EAConnectionString connectionString, boolean encrypted,
			IProgressMonitor monitor) throws InvocationTargetException {
		final String text = connectionString.getConnectionString();
		try {
			write(file, encrypted ? EAEncryption.encode(text) : text, monitor);
		} catch (CoreException e) {
			throw new InvocationTargetException(e, "Failed to write connection string to: " + file);
		}
	}

	private static void write(IFile file, String text, IProgressMonitor monitor) throws CoreException {
		final ByteArrayInputStream contents = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(contents, IResource.FORCE, monitor);
		} else {
			file.create(contents, IResource.FORCE, monitor);
		}
	}
}
