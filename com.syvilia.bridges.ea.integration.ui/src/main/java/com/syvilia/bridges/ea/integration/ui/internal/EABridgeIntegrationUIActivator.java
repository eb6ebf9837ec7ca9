/*
 * Eclipse UI plug-in activator that keeps its running instance and bundle context in static
 * fields, set in start and cleared in stop. It also offers a static log helper that the EA command
 * handlers use for their error reporting.
 */
package com.syvilia.bridges.ea.integration.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EABridgeIntegrationUIActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.integration.ui";

	private static EABridgeIntegrationUIActivator plugin;
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		EABridgeIntegrationUIActivator.context = bundleContext;
		plugin = this;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}

	public static EABridgeIntegrationUIActivator getDefault() {
		return plugin;
	}

	/**
	 * The message goes to standard output when the platform is not running, otherwise to this
	 * plug-in's log. Then, on request, a stack trace is printed, a RuntimeException carrying msg
	 * and the cause is thrown, or both.
	 */
	public static void log(String msg, int severity,
			Throwable exception, boolean throwException, boolean printStack) {
		if (!Platform.isRunning()) {
			// we are running in headless mode
			System.out.println("EABridgeIntegrationUIActivator.log: " + msg);
		} else {
			plugin.getLog().log(new Status(severity, PLUGIN_ID, msg, exception));
		}
		
		// When printStack and throwException are both true, the one exception built here is
		// printed and then thrown, so the caller sees the same instance.
		RuntimeException re = null;
		if (printStack) {
			re = initRuntimeException(msg, exception);
			re.printStackTrace();
		}
		
		if (throwException) {
			throw re != null ? re : initRuntimeException(msg, exception);
		}
	}

	private static RuntimeException initRuntimeException(String msg, Throwable exception) {
		return exception == null ? new RuntimeException(msg) : new RuntimeException(msg, exception);
	}
}
