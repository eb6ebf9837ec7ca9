/*
 * Supplies the bridge icon from the plugin bundle and caches it in the activator's image registry
 * under "icons/" plus the file name.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class SyviliaIcons {

	public static ImageDescriptor getBridge16ImageDescriptor() {
		return getImageDescriptorFromPlugin("Syvilia-Bridges-Marke-16.png"); //$NON-NLS-1$
	}

	public static Image getBridge16Image() {
		return getImageFromPlugin("Syvilia-Bridges-Marke-16.png"); //$NON-NLS-1$
	}

	private static ImageDescriptor getImageDescriptorFromPlugin(String path) {
		EABridgeUIActivator plugin = EABridgeUIActivator.getDefault();
		String key = "icons/" + path; //$NON-NLS-1$
		// On a miss the descriptor is created from the bundle entry and registered, so later calls
		// return the same cached descriptor.
		ImageDescriptor desc = plugin.getImageRegistry().getDescriptor(key);
		if (desc != null) {
			return desc;
		}
		desc = ImageDescriptor.createFromURL(plugin.getBundle().getEntry(key));
		plugin.getImageRegistry().put(key, desc);
		return plugin.getImageRegistry().getDescriptor(key);
	}

	private static Image getImageFromPlugin(String path) {
		EABridgeUIActivator plugin = EABridgeUIActivator.getDefault();
		String key = "icons/" + path; //$NON-NLS-1$
		// The registry creates the Image from its descriptor on the first get and owns it; callers
		// must not dispose it.
		Image image = (Image) plugin.getImageRegistry().get(key);
		if (image != null) {
			return image;
		}
		ImageDescriptor desc = ImageDescriptor
				.createFromURL(plugin.getBundle().getEntry(key));
		// Registering the descriptor lets the registry build and keep the image instead of this
		// method creating one.
		plugin.getImageRegistry().put(key, desc);
		image = (Image) plugin.getImageRegistry().get(key);
		return image;
	}
}
