/*
 * Plug-in activator that keeps the running instance and its bundle context in static fields from
 * start to stop, and sends error and warning messages to the plug-in log. Every logging method
 * first goes through one shared, synchronized map of message text to the time it was last seen, so
 * the same text is dropped if it recurs within five seconds. Logging an error together with a
 * throwable also queues a task on the display thread that opens the error log view when no view
 * part for it can be found.
 */
package com.syvilia.bridges.ea.examples.runtime.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

public class EABridgeExamplesRuntimeActivator extends Plugin {

	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.examples.runtime";
	private static final String ERROR_LOG_VIEW_ID = "org.eclipse.pde.runtime.LogView";
	/**
	 * Key is the exact message text and value is the last time it was seen, in milliseconds;
	 * entries are never removed.
	 */
	private static final Map<String, Long> messages = new HashMap<>();

	private static EABridgeExamplesRuntimeActivator plugin;
	private static BundleContext context;

	public static EABridgeExamplesRuntimeActivator getDefault() {
		return plugin;
	}
	
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// The statics are set only after super.start, and getDefault() returns this instance,
		// which every logging method needs.
		EABridgeExamplesRuntimeActivator.plugin = this;
		EABridgeExamplesRuntimeActivator.context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		EABridgeExamplesRuntimeActivator.plugin = null;
		EABridgeExamplesRuntimeActivator.context = null;
		super.stop(bundleContext);
	}
	
	public static void logError(String msg) {
		if (!isRecentlyReported(msg)) {
			getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, msg));
		}
	}

	public static void logWarning(String msg) {
		if (!isRecentlyReported(msg)) {
			getDefault().getLog().log(new Status(Status.WARNING, PLUGIN_ID, msg));
		}
	}

	/**
	 * The time is stored on every call, even when the message is suppressed, so a steady repeat
	 * keeps being dropped: seen at 0 it is logged, and at 4000 and 8000 it is suppressed because
	 * the last time seen plus 5000 is still later than now. It is synchronized because the HashMap
	 * is shared by all threads that log.
	 */
	private static synchronized boolean isRecentlyReported(String msg) {
		long now = System.currentTimeMillis();
		Long prev = messages.put(msg, now);
		if (prev != null && (prev + 5000L) > now) {
			// don't log the same message more than once per 5 seconds
			return true;
		}
		return false;
	}

	// this will also automatically show the error log view to get attention of the user
	public static void logError(String msg, Throwable e) {
		if (!isRecentlyReported(msg)) {
			getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, msg, e));
			showErrorLogView();
		}
	}

	private static void showErrorLogView() {
		try {
			// asyncExec lets this run from any thread; any failure opening the view is ignored so
			// that logging itself never fails.
			Display.getDefault().asyncExec(() -> {
				try {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					IWorkbenchPage workbenchPage = window.getActivePage();
					IViewReference viewReference = workbenchPage.findViewReference(ERROR_LOG_VIEW_ID);
					// getView(true) restores the view if it can; showView is called only when
					// there is no reference or the part cannot be restored.
					IViewPart problemsView = viewReference == null ? null : viewReference.getView(true);
					if (problemsView == null) {
						workbenchPage.showView(ERROR_LOG_VIEW_ID);
					}
				} catch (Exception ex) {
					// nothing to do
				}
			});
		} catch (Exception ex) {
			// nothing to do
		}
	}
}
