package com.syvilia.bridges.ea.core.internal;

import com.syvilia.bridges.ea.core.internal.lic.LHelper;
import com.syvilia.bridges.ea.core.internal.utils.DebugStream;

import java.lang.management.ManagementFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Plugin activator that also works without a running platform. In that case log writes to
 * System.out instead of the plugin log.
 */
public class EABridgeActivator extends Plugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.core"; //$NON-NLS-1$
	
	/**
	 * Tells if DEBUG mode is active or not. It is active if <li> the Eclipse platform is running and you debug this plugin within the workspace
	 * <li> and in the runtime arguments the '<code>jdwp</code>' agent is specified.
	 * Otherwise it is '<code>false</code>'. 
	 */
	public static final boolean DEBUG_MODE = isDebug(PLUGIN_ID, true);
	
	/**
	 * Checks if we are in debug mode or not. Returns <code>true</code> if we are running in the
	 * Eclipse workspace and not as a exported jar and the java runtime contains the parameter
	 * '<code>-agentlib:jdwp</code>' or '<code>-Xrunjdwp</code>'.
	 * 
	 * @param bundleId The id of the bundle whose exported state is checked.
	 * @param replaceStdOutErrStreams if <code>true</code> and debug mode is active, the {@link DebugStream} is activated.
	 * @return <code>true</code> (the "debug mode" is active) if we are running in the
	 *         Eclipse workspace and not as a exported jar and the java runtime contains the
	 *         parameter '<code>-agentlib:jdwp</code>' or '<code>-Xrunjdwp</code>'.
	 *         <code>false</code> otherwise.
	 */
	public static boolean isDebug(final String bundleId, final boolean replaceStdOutErrStreams) {
		// Stays false unless the bundle is found. Without a running platform or bundle the result
		// is always false, since the later &= cannot turn it true.
		boolean debug = false;
		final Bundle bundle = Platform.isRunning() ? Platform.getBundle(bundleId) : null;
		if (bundle != null) {
			debug = !bundle.getLocation().endsWith(".jar");
		}
		// If the runtime arguments cannot be read, the failure is swallowed and the result rests
		// on the bundle location check alone.
		try {
			final String args = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
			debug &= args.contains("-agentlib:jdwp") || args.contains("-Xrunjdwp");
		} catch (final Throwable t) {
		}

		if (debug && replaceStdOutErrStreams) {
			// Replaces the standard streams as a side effect. DEBUG_MODE triggers this once during
			// class initialization.
			DebugStream.activate();
			System.out
					.println("RUNNING IN DEBUG MODE: DEBUG flag enabled and System.out extended with timestamp and caller.");
		}
		
		return debug;
	}

	private static EABridgeActivator INSTANCE;

	
	/**
	 * Standard constructor is public, so you can use this plug-in class ONLY as 'API'
	 * without full Eclipse Plugin support.
	 */
	public EABridgeActivator() {
		super();
		// Every construction overwrites INSTANCE, so the last instance created is the one
		// returned.
		INSTANCE = this;
		
	}
	
	/**
	 * Retrieves the running {@link EABridgeActivator} instance.
	 * This is public because you can use this plug-in class ONLY as 'API' without full Eclipse Plugin support.
	 * 
	 * @return The running {@link EABridgeActivator}
	 */
	public static EABridgeActivator getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns the version of the bridges feature.
	 * @return the version as provided by {@link LHelper#BRIDGES_FEATURE_VERSION}
	 */
	public static String getVersion() {
		return LHelper.BRIDGES_FEATURE_VERSION;
	}
	
	/**
	 * Central logging method.
	 * 
	 * @param message The message to log.
	 * @param severity the severity for log status
	 * @param throwable
	 *            The occurred throwable or {@code null}.
	 * @param throwRuntimeException
	 * @param printStackTrace
	 */
	public static void log(final String message, final int severity, final Throwable throwable,
			final boolean throwRuntimeException, final boolean printStackTrace) {
		
		if (!Platform.isRunning()) {
			System.out.println("EABridgeActivator.log: " + message);
		}
		else {
			// Requires an instance to have been constructed, since INSTANCE is dereferenced here
			// while the platform runs.
			final IStatus status = new Status(severity, PLUGIN_ID, message, throwable);
			INSTANCE.getLog().log(status);
		}
		
		RuntimeException runtimeException = null;
		
		if (printStackTrace) {
			// The printed trace comes from an exception created here, with throwable as its cause.
			// If throwRuntimeException is also set, that same instance is thrown.
			runtimeException = initRuntimeException(message, throwable);
			
			runtimeException.printStackTrace();
		}
		if (throwRuntimeException) {
			throw runtimeException == null ? initRuntimeException(message, throwable) : runtimeException; 
		}
	}
	/**
	 * Creates a {@link RuntimeException} with the given message and, if not {@code null}, the given cause.
	 */
	private static RuntimeException initRuntimeException(final String message,
			final Throwable throwable) {
		return throwable == null ? new RuntimeException(message) : new RuntimeException(message, throwable);
	}
	
}
