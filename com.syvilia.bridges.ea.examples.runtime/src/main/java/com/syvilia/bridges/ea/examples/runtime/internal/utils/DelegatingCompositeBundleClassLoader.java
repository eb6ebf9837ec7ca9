/*
 * A class loader that first delegates to its parent and, when the parent fails, tries each listed
 * bundle's wiring class loader in list order, returning the first class found. The bundle loaders
 * are collected once, on the first lookup.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.utils;

import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class DelegatingCompositeBundleClassLoader extends SecureClassLoader  {

	private final List<Bundle> bundles;
	private List<ClassLoader> bundleClassLoaders = null;

	DelegatingCompositeBundleClassLoader(ClassLoader parent, List<Bundle> bundles) {
		super(parent);
		this.bundles = bundles;
	}

	public List<ClassLoader> getBundleClassLoaders() {
		// Built once, so bundles that gain a wiring later are not picked up; bundles without a
		// wiring are skipped.
		if (bundleClassLoaders == null) {
			bundleClassLoaders = new ArrayList<ClassLoader>(bundles.size());
			for (Bundle bundle : bundles) {
				BundleWiring bundleWiring = bundle.adapt(BundleWiring.class);
				if (bundleWiring != null) {
					bundleClassLoaders.add(bundleWiring.getClassLoader());
				}
			}
		}
		return bundleClassLoaders;
	}


	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		
		// An entry can still be null if a wiring returns no class loader.
		for (ClassLoader bundleClassLoader : getBundleClassLoaders()) {
			if (bundleClassLoader != null)
				try {
					return bundleClassLoader.loadClass(name);
				} catch (Throwable t) {
					// keep trying 
				}
		}
		// Reached only when every bundle loader failed.
		throw new ClassNotFoundException(name);
	}

}
