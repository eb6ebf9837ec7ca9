package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.osgi.framework.Bundle;

public class EAFileUtils {

	private static final String EMPTY_EAP_PATH = "template/empty.eap";

	/**
	 * A URL locating the empty.eap.
	 */
	public static final URL EAP_EMPTY_URL;

	/**
	 * A URI locating the empty.eap.
	 */
	public static final URI EAP_EMPTY_URI;

	/**
	 * The model new EA files are based on: the same entry as {@link #EAP_EMPTY_URI}.
	 */
	public static final URI EAP_BASE_URI;

	static {
		// Platform.getBundle returns null when this bundle is not installed (outside a running OSGi
		// platform); then the entry is looked up on the class path.
		Bundle bundle = Platform.getBundle("com.syvilia.bridges.ea.core");
		EAP_EMPTY_URL = bundle == null ? EAFileUtils.class.getResource("/" + EMPTY_EAP_PATH) : bundle.getEntry(EMPTY_EAP_PATH);
		// Names the same entry as EAP_EMPTY_URL, as a platform:/plugin URI for EMF callers; the
		// true flag encodes the path segments.
		EAP_EMPTY_URI = URI.createPlatformPluginURI("/" + "com.syvilia.bridges.ea.core" + "/" + EMPTY_EAP_PATH, true);
		EAP_BASE_URI = EAP_EMPTY_URI;
	}

	/**
	 * Copies the <b>empty.eap</b> to the given container using the given file
	 * name.
	 *
	 * @param existingContainerName The container where the empty.eap should be
	 *                              copied. The name must refer to an existing
	 *                              IContainer.
	 * @param existingFileName      The name to use for the file that will be
	 *                              created. Any existing file with the same name
	 *                              will be replaced.
	 * @param monitor Optional: progress monitor to show progress in background activities.
	 * @return The {@link IFile} that references the created file.
	 * @throws FileNotFoundException Thrown if the given container does not exist.
	 * @see #copyEmptyEapFile(IFile, IProgressMonitor)
	 */
	public static IFile copyEmptyEapFile(final String existingContainerName, final String existingFileName,
			IProgressMonitor monitor) throws FileNotFoundException {
		IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = wsRoot.findMember(new Path(existingContainerName));
		// findMember returns null for unknown paths, and a path naming a file is not a container,
		// so both cases end in FileNotFoundException.
		if (resource != null && resource.exists() && resource instanceof IContainer) {
			IContainer container = (IContainer) resource;
			// getFile only builds a handle; the file need not exist yet.
			IFile file = container.getFile(new Path(existingFileName));
			return copyEmptyEapFile(file, monitor);
		}
		throw new FileNotFoundException("Container \"" + existingContainerName + "\" does not exist.");
	}

	/**
	 * Copies the <b>empty.eap</b> to the given IFile. Any existing file with the
	 * same name will be replaced.
	 *
	 * @param existingFile The resource where to copy the empty.eap file.
	 * @param monitor Optional: progress monitor to show progress in background activities.
	 * @return The {@link IFile} that references the created file.
	 * @see #copyEmptyEapFile(String, String, IProgressMonitor)
	 */
	public static IFile copyEmptyEapFile(final IFile existingFile, IProgressMonitor monitor) {
		return copyURLFileToIFile(EAP_EMPTY_URL, existingFile, monitor);
	}

	/**
	 * Copies the given <b>sourceURL</b> to the given <b>targetIFile</b>. Any
	 * existing file with the same name will be replaced.
	 *
	 * @param sourceURL   The source URL locating a file.
	 * @param targetIFile The target resource where to copy the source file.
	 * @param monitor Optional: progress monitor to show progress in background activities.
	 * @return The {@link IFile} that references the created file.
	 */
	public static IFile copyURLFileToIFile(URL sourceURL, IFile targetIFile, IProgressMonitor monitor) {
        // The source is opened first, so if it cannot be read the target is left untouched.
        try (InputStream sourceFileInputStream = sourceURL.openStream()) {
            if (targetIFile.exists()) {
                // force=true writes even if the workspace is out of sync with the file system;
                // keepHistory=true keeps the old contents in local history.
                targetIFile.setContents(sourceFileInputStream, true, true, monitor);
            } else {
                targetIFile.create(sourceFileInputStream, true, monitor);
            }
        } catch (IOException e) {
            // Checked exceptions are wrapped in unchecked ones, so callers declare nothing.
            throw new RuntimeException("Could not read source file: " + sourceURL, e);
        } catch (CoreException e) {
            throw new RuntimeException("Could not write target file: " + targetIFile, e);
        }
		return targetIFile;
	}

	/**
	 * Copies the <b>empty.eap</b> from bundle to the given targetFile. Any existing
	 * file with the same name will be replaced.
	 *
	 * @param targetFile The target file where to copy the empty.eap file.
	 * @param monitor Optional: progress monitor to show progress in background activities.
	 * @return The {@link File} that references the created file.
	 */
	public static File copyEmptyEapFile(final File targetFile, IProgressMonitor monitor) {
		return copyURLFileToFile(EAP_EMPTY_URL, targetFile, monitor);
	}

	/**
	 * Copies the given <b>sourceURL</b> to the given <b>targetFile</b>. Any
	 * existing file with the same name will be replaced.
	 *
	 * @param sourceURL  The source URL locating a file.
	 * @param targetFile The target file where to copy the source file.
	 * @param monitor Optional: progress monitor to show progress in background activities.
	 * @return The {@link File} that references the created file.
	 */
	public static File copyURLFileToFile(URL sourceURL, File targetFile, IProgressMonitor monitor) {
		try (InputStream in = sourceURL.openStream()) {
			// FileOutputStream truncates an existing target, and fails if the parent directory
			// does not exist.
			try (OutputStream out = new FileOutputStream(targetFile)) {
				int read = 0;
				byte[] bytes = new byte[1024];
				// read returns -1 only at end of stream; only `read` bytes are written because the
				// last chunk is usually shorter than 1024.
				while ((read = in.read(bytes)) != -1) {
					out.write(bytes, 0, read);
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException("Could not write file '" + sourceURL + "' to: " + targetFile, ex);
		}
		return targetFile;
	}

	/**
	 * Calculates an existing URI based on the provided URI string, or null if none exists.
	 */
	public static URI createRealUri(String anUriString) {
		// Tries each interpretation in turn and returns the first that exists: the string as a
		// normalised URI, as a file path, as a workspace path, and finally relative to user.dir.
		URI uri = URI.createURI(anUriString);
		URI normalizedUri = uri == null ? null : URIConverter.INSTANCE.normalize(uri);
		if (normalizedUri != null && URIConverter.INSTANCE.exists(normalizedUri, null)) {
			return normalizedUri;
		}
		// try to fall back to file uri
		uri = URI.createFileURI(anUriString);
		if (URIConverter.INSTANCE.exists(uri, null)) {
			return uri;
		}
		// try to fall back to platform URI only when platform is running (eclipse)
		if (Platform.isRunning()) {
			// Workspace resource URIs can only be resolved while the Eclipse platform is running.
			uri = URI.createPlatformResourceURI(anUriString, true);
			if (URIConverter.INSTANCE.exists(uri, null)) {
				return uri;
			}
		}
		// try to fall back to relative uri (based on user dir)
		uri = URI.createFileURI(System.getProperty("user.dir") + "/" + anUriString);
		if (URIConverter.INSTANCE.exists(uri, null)) {
			return uri;
		}
		return null;
	}

	/**
	 * Creates a new uniquely named directory within the path java.io.tmpdir.
	 */
	public static File createTempDir() {
		final File sysTempDir = new File(System.getProperty("java.io.tmpdir"));
		// The millisecond timestamp plus a counter from 0 to 999 gives names like
		// EABridge_<millis>_0; mkdir returns false when the name is taken, so the first free name
		// wins.
		String baseName = "EABridge_" + System.currentTimeMillis() + "_";
		for (int counter = 0; counter < 1000; counter++) {
			File tempDir = new File(sysTempDir, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException(
				"Failed to create directory within 1000 attempts (tried " + baseName + "0 to " + baseName + "999) in: "
						+ sysTempDir);
	}

	/**
	 * Reads the contents of a stream and closes it.
	 *
	 * @param iStream The stream to read.
	 * @throws CoreException If the contents cannot be read.
	 * @throws IOException If reading from the stream fails.
	 */
	public static String loadFileContents(final InputStream iStream) throws CoreException, IOException {
		try {
			String result;
			try (OutputStream oStream = new ByteArrayOutputStream()) {
				byte[] buf = new byte[1024];
				int length;
				while ((length = iStream.read(buf)) != -1) {
					oStream.write(buf, 0, length);
				}
				// Decodes the bytes with the platform default charset.
				result = oStream.toString();
			}
			return result;
		} finally {
			// A failure while closing is swallowed so it cannot replace the result or the read
			// exception.
			try {
				iStream.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Copies a file (replaces any existing file with the same name).
	 *
	 * @param srcFile The source file which is copied.
	 * @param dstFile The destination file to which the source file is copied.
	 * @throws IOException If the file cannot be copied.
	 */
	public static void copyFileToFile(final File srcFile, final File dstFile) throws IOException {
		if (srcFile == null || dstFile == null) {
			throw new IllegalArgumentException("Arguments must not be null");
		}
		if (!srcFile.exists()) {
			throw new IllegalArgumentException("Source file must exist but it doesn't: " + srcFile);
		}
		// Overwrites dstFile; Files.copy still fails if dstFile is a non-empty directory.
		Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Updates the content of a file by replacing all words in the current file contents.<br>
	 * If no changes are applied to the current content, then the file will not be modified.
	 * @param file The IFile to process.
	 * @param replacements A map with pairs of (old-word, new-word).
	 * @throws CoreException Might be thrown when reading or writing the IFile.
	 * @throws IOException Might be thrown when reading the IFile.
	 */
	public static void replace(IFile file, Map<String, String> replacements) throws CoreException, IOException {
		String charset = file.getCharset();
		String contents;
		try (InputStream iStream = file.getContents(); ByteArrayOutputStream oStream = new ByteArrayOutputStream()) {
			byte[] buf = new byte[1024];
			int length;
			while ((length = iStream.read(buf)) != -1) {
				oStream.write(buf, 0, length);
			}
			// Decodes the bytes with the file's charset, the same one used when writing back.
			contents = oStream.toString(charset);
		}
		String newContents = contents;
		// Replacements run in map iteration order, each on the previous result, so with {"a"->"b",
		// "b"->"c"} iterated in that order, "a" becomes "c".
		for (Map.Entry<String, String> replacement : replacements.entrySet()) {
			newContents = newContents.replace(replacement.getKey(), replacement.getValue());
		}
		// Writing is skipped when nothing changed, so the file's timestamp and history stay as
		// they are.
		if (!newContents.equals(contents)) {
			// replaced something, write the new file contents
			InputStream inputStream = new ByteArrayInputStream(newContents.getBytes(charset));
			file.setContents(inputStream, true, true, new NullProgressMonitor());
		}
	}
	
	/**
	 * Tries to delete the file the given uri points to but is restricted to file and
	 * eclipse-resource-URIs.
	 * @param uri The file to delete.
	 * @return True if the operation was successful. False if the file was not
	 *         existing or could not be deleted.
	 * @throws CoreException Can be thrown during the deletion.
	 * @throws IllegalArgumentException If the uri points to a plugin file.
	 * @throws UnsupportedOperationException Thrown for uris that are not of {@code resource} or {@code file} scheme.
	 */
	public static boolean delete(URI uri) throws CoreException {
		// A missing target returns false before the scheme is checked, so even unsupported schemes
		// return false rather than throw.
		if (uri == null || !URIConverter.INSTANCE.exists(uri, null)) {
			return false;
		}
		if (uri.isPlatformPlugin()) {
			throw new IllegalArgumentException("cannot delete a plugin-file");

		} else if (uri.isPlatformResource()) {
			// toPlatformString(true) decodes platform:/resource/p/a.eap to /p/a.eap.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
			if (!file.exists()) {
				return false;
			}
			// Locks are released only once the file is known to exist, just before deleting it.
			HXTTAccess.releaseLocks();
			file.delete(true, new NullProgressMonitor());
			return true;

		} else if (uri.isFile()) {
			File file = new File(uri.toFileString());
			HXTTAccess.releaseLocks();
			// File.delete reports failure as false instead of throwing.
			return file.delete();

		} else {
			throw new UnsupportedOperationException("Deletion of uri scheme not yet implemented: " + uri.scheme());
		}
	}
}
