/*
 * Instantiates the classes contributed to an Eclipse extension point and returns them as an
 * unmodifiable list, optionally sorted. For each configuration element, the attribute named by
 * extensionId must be present, and the created object is kept only if it is an instance of the
 * requested type. Failures are logged per element, so one broken contribution does not stop the
 * others from loading.
 */
package com.syvilia.bridges.ea.core.internal.extensions;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Utility class for loading extensions from the registry.
 */
public class ExtensionLoader {

	public static <T> List<T> loadJavaExtensions(String extensionPointId, String extensionId, Class<T> extensionType) {
		List<T> extensions = loadJavaExtensionsInternal(extensionPointId, extensionId, extensionType);
		return Collections.unmodifiableList(extensions);
	}

	/**
	 * Sorting happens on the mutable list before it is wrapped; the overload without a comparator
	 * keeps registry order.
	 */
	public static <T> List<T> loadJavaExtensions(String extensionPointId, String extensionId, Class<T> extensionType, Comparator<? super T> comparator) {
		List<T> extensions = loadJavaExtensionsInternal(extensionPointId, extensionId, extensionType);

		Collections.sort(extensions, comparator);
		return Collections.unmodifiableList(extensions);
	}

	private static <T> List<T> loadJavaExtensionsInternal(String extensionPointId, String extensionId, Class<T> extensionType) {
		List<T> extensions = new ArrayList<T>();

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		// Without a registry an empty list is returned and nothing is logged.
		if (extensionRegistry == null) {
			return extensions;
		}

		IConfigurationElement[] config = extensionRegistry.getConfigurationElementsFor(extensionPointId);
		for (IConfigurationElement extension : config) {
			try {
				final String attribute = extension.getAttribute(extensionId);
				if (attribute != null) {
					final Object object = extension.createExecutableExtension(extensionId);
					if (extensionType.isInstance(object)) {
						extensions.add(extensionType.cast(object));
					}
				}
			} catch (final Throwable e) {
				String msg = "Failed to load extension for extension point: " + extensionPointId;
				EABridgeActivator.log(msg, IStatus.ERROR, e, false, true);
			}
		}

		return extensions;
	}
}
