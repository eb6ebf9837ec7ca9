/*
 * Plugin singleton with a static logging helper. The platform constructs it, and the constructor
 * stores itself in a static field. log writes to the plugin log, or to standard output when the
 * platform is not running, and can then print and throw a RuntimeException.
 */
package com.syvilia.bridges.ea.uml.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class EABridgeUMLActivator extends Plugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$
	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

	private static EABridgeUMLActivator INSTANCE;
	
	public EABridgeUMLActivator() {
		INSTANCE = this;
	}

	public static EABridgeUMLActivator getInstance() {
		return INSTANCE;
	}
	
	public static void log(String message, int severity, Throwable throwable, boolean throwRuntimeException,
			boolean printStackTrace) {
		
		if (!Platform.isRunning()) {
			System.out.println("EABridgeUMLActivator.log: " + message);
		} else {
			// Needs the constructor to have run, since getInstance returns the field it sets.
			getInstance().getLog().log(new Status(severity, PLUGIN_ID, message, throwable));
		}
		
		RuntimeException e = null;
		
		if (printStackTrace) {
			e = initRuntimeException(message, throwable);
			e.printStackTrace();
		}
		
		if (throwRuntimeException) {
			// Reuses the exception already printed, so the thrown object is the same one whose
			// trace was shown.
			throw e == null ? initRuntimeException(message, throwable) : e;
		}
	}

	private static RuntimeException initRuntimeException(String message, Throwable throwable) {
		// The cause is attached only when a throwable was given.
		return throwable == null ? new RuntimeException(message) : new RuntimeException(message, throwable);
	}
}
