/*
 * Provides the plug-in's shared instance, its ID and a Windows flag, and a static log helper. The
 * helper writes to standard output when the Eclipse platform is not running and to the plug-in log
 * otherwise. It can then also print a stack trace and throw a RuntimeException that wraps the
 * message and cause.
 */
package com.syvilia.bridges.ea.uml.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class EABridgeUMLActivator extends Plugin {

	public final static String PLUGIN_ID = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$
	/**
	 * Computed once when the class loads, by a case-insensitive match of "windows" within the
	 * os.name system property.
	 */
	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
	private static EABridgeUMLActivator INSTANCE;
	
	/**
	 * getInstance returns null until this constructor has run.
	 */
	public EABridgeUMLActivator() {
		INSTANCE = this;
	}

	public static EABridgeUMLActivator getInstance() {
		return INSTANCE;
	}
	
	public static void log(String message, int severity, Throwable e, boolean throwRuntimeException, boolean printStackTrace) {
		if (!Platform.isRunning()) {
			// Any severity other than ERROR or WARNING, including OK or CANCEL, is labelled INFO.
			String sev = severity == IStatus.ERROR ? "ERROR" : severity == IStatus.WARNING ? "WARNING" : "INFO";
			System.out.println(String.format("EABridgeUMLActivator [%s]%s: %s", sev, e==null?"":" "+e.getClass().getSimpleName(), message));
		}
		else {
			// Relies on INSTANCE having been set by the constructor.
			INSTANCE.getLog().log(new Status(severity, PLUGIN_ID, message, e));
		}
		
		RuntimeException ex = null;
		if (printStackTrace) {
			ex = initRuntimeException(message, e);
			ex.printStackTrace();
		}
		
		if (throwRuntimeException) {
			// Reuses the exception whose trace was printed, so the printed and thrown exceptions
			// are the same object.
			throw (ex == null) ? initRuntimeException(message, e) : ex;
		}
	}
	
	private static RuntimeException initRuntimeException(String message, Throwable e) { return e==null ? new RuntimeException(message) : new RuntimeException(message, e); }
}
