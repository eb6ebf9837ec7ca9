package com.syvilia.bridges.ea.core.internal.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.ResourceSet;

/** Encapsulates functionality regarding the {@link IProgressMonitor} */
public class ProgressMonitorHelper {

	/**
	 * Key in the factory context's data under which the last reported text is kept.
	 */
	private static final String LAST_REPORTED_PROGRESS = "LAST_REPORTED_PROGRESS";

	/** 
	 * Reports the progress of the load operation.
	 * @see #reportProgress(EAFactoryContext, IProgressMonitor, String, String, String)
	 */
	public static boolean reportLoadProgress(EAFactoryContext factoryContext,
			IProgressMonitor monitor, String singleTopic) throws InterruptedException {
		// Returns false without checking for cancellation when either argument is null.
		if (factoryContext == null || monitor == null) {
			return false;
		}
		// report the error(s) and warning(s) as well
		int errors = factoryContext.getEAResource().getErrors().size();
		int warnings = factoryContext.getEAResource().getWarnings().size();
		// Gives e.g. "Loading model.eap (1 error, 2 warnings): ", with singular and plural forms
		// chosen per count.
		String prefix = "Loading " + factoryContext.getUri().lastSegment() + " (" +
				errors + (errors == 1 ? " error, " : " errors, ") + warnings + (warnings == 1 ? " warning" : " warnings") + "): ";
		return ProgressMonitorHelper.reportProgress(factoryContext, monitor, prefix, singleTopic, "...");
	}
	
	/**
	 * Reports the given progress-topic via the {@link IProgressMonitor} as sub task.<br>
	 * If the progress monitor reported that same progress-topic the last time through the EAFactoryContext, then it does not report again.
	 * Calls {@link IProgressMonitor#isCanceled()} and if this method returns true, an InterruptedException is thrown.
	 * @return true if the progress monitor was called, false if the monitor was not called due to no change (i.e. reported topic equals previously reported topic).
	 * @throws InterruptedException If {@link IProgressMonitor#isCanceled()} returns true.
	 */
	public static boolean reportProgress(EAFactoryContext factoryContext,
			IProgressMonitor progressMonitor, String topicPrefix, String topic, String topicPostfix) throws InterruptedException {
		if (progressMonitor == null) {
			return false;
		}
		// Cancellation is checked before the topic, so a blank topic still throws when canceled.
		if (progressMonitor.isCanceled()) {
			throw new InterruptedException("Operation canceled for file: " + factoryContext.getUri());
		}
		if (topic == null || topic.trim().isEmpty()) {
			return false;
		}
		String progressText = topicPrefix + topic.trim() + topicPostfix;
		// The new text is always stored; the returned value is treated as the previous text, so
		// repeating the same text skips the monitor call.
		Object oldProgressText = factoryContext.addData(LAST_REPORTED_PROGRESS, progressText);
		if (progressText.equals(oldProgressText)) {
			// no need to trigger the progress an update
			return false;
		}
		try {
			progressMonitor.subTask(progressText);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Returns the {@link IProgressMonitor} stored in the factoryContext or in the load options of its resource set, null if none. */
	public static IProgressMonitor getProgressMonitor(EAFactoryContext factoryContext) {
		if (factoryContext == null) {
			return null;
		}
		// An entry in the context takes precedence over the resource set's load options; both use
		// the key "PROGRESS_MONITOR".
		Object progressObj = factoryContext.getData("PROGRESS_MONITOR");
		if (progressObj instanceof IProgressMonitor) {
			return (IProgressMonitor) progressObj;
		}
		ResourceSet rs = factoryContext.getResourceSet();
		if (rs != null) {
			progressObj = rs.getLoadOptions().get("PROGRESS_MONITOR");
			if (progressObj instanceof IProgressMonitor) {
				return (IProgressMonitor) progressObj;
			}
		}
		return null;
	}

	/** gets the {@link IProgressMonitor} from the factoryContext and returns true if the monitor says canceled. False overwise. */
	public static boolean isCanceled(EAFactoryContext factoryContext) {
		return isCanceled(getProgressMonitor(factoryContext));
	}

	/** Returns true if the provided {@link IProgressMonitor} says canceled. False overwise. */
	public static boolean isCanceled(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			return true;
		}
		return false;
	}
}
