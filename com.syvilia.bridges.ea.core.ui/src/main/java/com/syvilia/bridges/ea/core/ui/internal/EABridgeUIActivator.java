package com.syvilia.bridges.ea.core.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The UI plug-in activator for the UML EA bridge.
 * 
 */
public class EABridgeUIActivator extends AbstractUIPlugin {

	// The plugin ID
	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.core.ui";

	// The shared instance
	private static EABridgeUIActivator plugin;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is published only after the base start has completed.
		plugin = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the base stop, so getDefault no longer returns a
		// plug-in that is shutting down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance of this activator
	 */
	public static EABridgeUIActivator getDefault() {
		return plugin;
	}
	
	/**
	 * Logs the given {@link Throwable} with the given message, logging severity and the optional
	 * {@code throwRuntimeException} causes an exception to be thrown after logging.
	 * 
	 * @param message
	 *            the message of the {@code throwable}, which is used when initializing a
	 *            {@link RuntimeException}
	 * @param severity
	 *            the logging severity
	 * @param throwable
	 *            the cause of the {@link RuntimeException}
	 * @param throwRuntimeException
	 *            If {@code true}, a {@link RuntimeException} is thrown after logging
	 * @param printStackTrace
	 *            If set to {@code true}, the stack trace of the exception is print after logging.
	 */
	public static void log(String message, int severity, Throwable throwable,
			boolean throwRuntimeException, boolean printStackTrace) {
		// Outside a running platform there is no plug-in log, so only the message goes to standard
		// output and the throwable is not printed there.
		if (!Platform.isRunning()) {
			System.out.println("EABridgeUIActivator.log: " + message);
		} else {
			plugin.getLog().log(
					new Status(severity, PLUGIN_ID, message, throwable));
		}
		
		// The printed exception is the same instance that is thrown afterwards, so both show the
		// same stack trace.
		RuntimeException e = null;
		if (printStackTrace) {
			e = initRuntimeException(message, throwable);
			e.printStackTrace();
		}
		
		if (throwRuntimeException) {
			throw e != null ? e : initRuntimeException(message, throwable);
		}
	}
	
	/**
	 * The throwable is attached as the cause only when it is non-null.
	 */
	private static RuntimeException initRuntimeException(String message,
			Throwable throwable) {
		return throwable == null ? new RuntimeException(message)
				: new RuntimeException(message, throwable);
	}
	

    /**
     * Gets an {@link org.eclipse.swt.graphics.Image} from the icon folder of the plug-in.
     * 
     * @param imageFileName
     *            the file name of the icon
     * @return the {@link org.eclipse.swt.graphics.Image}
     */
	public static Image getImageFromPlugin(String imageFileName) {
		// Images are cached in the plug-in image registry under their path in "icons/", so each
		// file is loaded once. The registry owns and disposes them, so callers must not dispose
		// them.
		String path = "icons/" + imageFileName;
		
		AbstractUIPlugin plugin = getDefault();
		
		Image image = plugin.getImageRegistry().get(path);
        if (image != null) {
            return image;
        }
        ImageDescriptor imageDesc = ImageDescriptor.createFromURL(plugin.getBundle().getEntry(path));
        plugin.getImageRegistry().put(path, imageDesc);
        return plugin.getImageRegistry().get(path);
	}

}
