package com.syvilia.bridges.ea.examples.runtime.internal.utils;

import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Loads the classes a Java project has compiled: its output folders and the jars inside the
 * workspace on its class path. Everything else comes from the parent: this bundle's class loader
 * first (so the annotation types and the UML, EMF and workspace types are this bundle's), then the
 * bundles the project requires in its META-INF/MANIFEST.MF and the Xtend libraries, if installed.
 */
public class ProjectClassLoader extends URLClassLoader {

	/** Bundles that templates written in Xtend need at run time. */
	private static final String[] XTEND_BUNDLES = { "org.eclipse.xtext.xbase.lib", "org.eclipse.xtend.lib" };

	public ProjectClassLoader(IJavaProject javaProject) {
		super(getClassPath(javaProject), new DelegatingCompositeBundleClassLoader(
				ProjectClassLoader.class.getClassLoader(), getRequiredBundles(javaProject.getProject())));
	}

	/**
	 * A class loader of the Java project that holds the (platform resource) URI's file.
	 * 
	 * @throws CoreException if the URI is not in an open project of the workspace
	 */
	public ProjectClassLoader(URI uri) throws CoreException {
		this(JavaCore.create(getExistingProject(uri)));
	}

	/**
	 * The workspace project of the element's resource, or null if the element is not in a
	 * resource of an open project.
	 */
	public static IProject getProject(EObject eObject) {
		return eObject == null || eObject.eResource() == null ? null : getProject(eObject.eResource().getURI());
	}

	private static IProject getProject(URI uri) {
		if (uri == null) {
			return null;
		}
		URI normalized = URIConverter.INSTANCE.normalize(uri.trimFragment());
		if (!normalized.isPlatformResource() || normalized.segmentCount() < 2) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(URI.decode(normalized.segment(1)));
		return project.isOpen() ? project : null;
	}

	private static IProject getExistingProject(URI uri) throws CoreException {
		IProject project = getProject(uri);
		if (project == null) {
			throw new CoreException(new Status(IStatus.ERROR, EABridgeExamplesRuntimeActivator.PLUGIN_ID,
					"Not in an open project of the workspace: " + uri));
		}
		return project;
	}

	private static URL[] getClassPath(IJavaProject javaProject) {
		Set<IPath> paths = new LinkedHashSet<>();
		try {
			paths.add(javaProject.getOutputLocation());
			for (IClasspathEntry entry : javaProject.getRawClasspath()) {
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null) {
					paths.add(entry.getOutputLocation());
				} else if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
					paths.add(entry.getPath());
				}
			}
		} catch (CoreException e) {
			EABridgeExamplesRuntimeActivator.logError("Failed to read the class path of " + javaProject.getElementName(), e);
		}
		List<URL> urls = new ArrayList<>();
		for (IPath path : paths) {
			// only what lies in the workspace: external libraries (the JRE, bundles) are not loaded twice
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			if (resource != null && resource.getLocation() != null) {
				try {
					urls.add(resource.getLocation().toFile().toURI().toURL());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	private static List<Bundle> getRequiredBundles(IProject project) {
		Set<String> names = new LinkedHashSet<>();
		IFile manifestFile = project.getFile("META-INF/MANIFEST.MF");
		if (manifestFile.exists()) {
			try (InputStream in = manifestFile.getContents(true)) {
				String requireBundle = new Manifest(in).getMainAttributes().getValue(Constants.REQUIRE_BUNDLE);
				if (requireBundle != null) {
					for (ManifestElement element : ManifestElement.parseHeader(Constants.REQUIRE_BUNDLE, requireBundle)) {
						names.add(element.getValue());
					}
				}
			} catch (Exception e) {
				EABridgeExamplesRuntimeActivator.logError("Failed to read " + manifestFile.getFullPath(), e);
			}
		}
		for (String name : XTEND_BUNDLES) {
			names.add(name);
		}
		List<Bundle> bundles = new ArrayList<>();
		for (String name : names) {
			Bundle bundle = Platform.isRunning() ? Platform.getBundle(name) : null;
			if (bundle != null) {
				bundles.add(bundle);
			}
		}
		return bundles;
	}
}
