/*
 * Resolves an Eclipse workspace file or an EMF URI to the absolute path of an existing regular
 * file on disk, or returns null when nothing is found. getFileFromIFile builds a platform resource
 * URI from the file's workspace path and hands it to getFileFromURI. That method tries a plain
 * file URI first, then a workspace lookup while the platform is running, then FileLocator. If the
 * URI cannot be parsed as a URL, it falls back to paths under the working directory.
 */
package com.syvilia.bridges.ea.core.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;

public class URIToOSPathConverter {

	public static String getFileFromIFile(IFile file) {
		if (file == null)
			return null;
		String path = file.getFullPath().toString();
		URI uri = URI.createPlatformResourceURI(path, true);
		return getFileFromURI(uri);
	}

	public static String getFileFromURI(URI uri) {
		if (uri == null)
			return null;
		try {
			if (uri.isFile()) {
				String file_string = uri.trimFragment().trimQuery().toFileString();
				File f = new File(file_string);
				if (f.exists() && f.isFile())
					return f.getAbsolutePath();
			}
			if (uri.isPlatformResource() && Platform.isRunning()) {
				IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(uri.toPlatformString(true));
				if (res != null && res.exists()) {
					IPath ipath = res.getLocation();
					File f = ipath != null ? ipath.toFile() : null;
					if (f != null && f.exists() && f.isFile())
						return f.getAbsolutePath();
				}
			}
			String file_string = uri.trimFragment().trimQuery().toString();
			URL url = new URL(file_string.replace("+", "%2B"));
			url = FileLocator.toFileURL(url);
			file_string = url.getFile();
			File f = new File(file_string);
			if (f.exists() && f.isFile())
				return f.getAbsolutePath();
			else
				return null;
		} catch (MalformedURLException e) {
			// Four candidates under the working directory are tried in order: the full URI string
			// appended directly, then after a slash, then the platform path, then the platform
			// path one directory up. The first one that exists as a regular file is returned.
			String root = System.getProperty("user.dir");
			String dest = uri.toPlatformString(true);
			String dest_full = uri.trimFragment().trimQuery().toString();
			File f = new File(root + dest_full);
			if (f.exists() && f.isFile())
				return f.getAbsolutePath();
			f = new File(root + "/" + dest_full);
			if (f.exists() && f.isFile())
				return f.getAbsolutePath();
			if (dest != null) {
				f = new File(root + dest);
				if (f.exists() && f.isFile())
					return f.getAbsolutePath();
				f = new File(root + "/.." + dest);
				if (f.exists() && f.isFile())
					return f.getAbsolutePath();
			}
			return null;
		} catch (Exception e) {
			System.out.println("URIToOSPathConverter.getFileFromURI(): Could not resolve URI: " + uri);
			return null;
		}
	}
}
