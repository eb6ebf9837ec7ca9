/*
 * Bundle activator for the UI plug-in: start and stop publish and clear a static instance that the
 * static helpers depend on. Messages go to the platform log while Eclipse is running and to
 * standard output otherwise. A message can also print a stack trace or be rethrown as a
 * RuntimeException. Icons are read from the bundle's icons folder and cached in the plug-in's
 * image registry.
 */
package com.syvilia.bridges.ea.uml.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EABridgeUMLUIActivator extends AbstractUIPlugin {

	/**
	 * File name under the icons/ folder; getImageFromPlugin prepends that folder to form both the
	 * bundle entry path and the registry key.
	 */
	private static final String SYVILIA_IMAGE16 = "Syvilia-Bridges-Marke-16.png";
	
	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.uml.ui";
	
    /**
     * Set only between start and stop and null otherwise, so getDefault and the helpers that use
     * it need the bundle to be active.
     */
    private static EABridgeUMLUIActivator INSTANCE;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        INSTANCE = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        INSTANCE = null;
        super.stop(context);
    }

    public static EABridgeUMLUIActivator getDefault() {
        return INSTANCE;
    }
    
	/**
	 * Logs first, then optionally prints and throws; severity takes the IStatus constants, such as
	 * IStatus.ERROR, passed straight into the Status.
	 */
	public static void log(String message, int severity, Throwable throwable, boolean throwRuntimeException,
			boolean printStackTrace) {
		RuntimeException rx = null;
		if (!Platform.isRunning()) {
			System.out.println("EABridgeUMLUIActivator.log: " + message);
		}
		else {
			INSTANCE.getLog().log(new Status(severity, PLUGIN_ID, message, throwable));
		}
		if (printStackTrace) {
			// The exception created here is reused if it is also to be thrown.
			rx = initRuntimeException(message, throwable);
			rx.printStackTrace();
		}
		if (throwRuntimeException) {
			throw rx != null ? rx : initRuntimeException(message, throwable);
		}
	}

	private static RuntimeException initRuntimeException(String message, Throwable throwable) {
		return throwable == null ? new RuntimeException(message) : new RuntimeException(message, throwable);
	}

	public static Image getSyviliaImage16() {
		return getImageFromPlugin(SYVILIA_IMAGE16);
	}

	/**
	 * @see {@link AbstractUIPlugin#getImageRegistry()}
	 */
	private static Image getImageFromPlugin(String imageFileName) {
		// The same string serves as the registry key and the bundle-relative entry path, e.g.
		// icons/Syvilia-Bridges-Marke-16.png.
		String path = "icons/" + imageFileName;
		AbstractUIPlugin plugin = getDefault();
		Image image = plugin.getImageRegistry().get(path);
		if (image != null) {
			return image;
		}
		// On a registry miss a descriptor is registered, and the second get makes the registry
		// create the Image. The registry owns that Image and disposes it, so callers must not
		// dispose it.
		ImageDescriptor imageDesc = ImageDescriptor.createFromURL(plugin.getBundle().getEntry(path));
		plugin.getImageRegistry().put(path, imageDesc);
		return plugin.getImageRegistry().get(path);
	}

}
