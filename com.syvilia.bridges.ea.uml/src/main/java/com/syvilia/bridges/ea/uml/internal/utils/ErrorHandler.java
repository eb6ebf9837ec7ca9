/*
 * Gathers issues found while a UML model backed by an EA resource is loaded, saved, changed or
 * deleted, and hands them on as the configuration asks. Subclasses get one instance per context
 * from getInstance and build issues with the static create*Issue factories. reportErrorToContext
 * stores each issue and copies errors and warnings into the resource's diagnostic lists;
 * promoteIssues later flushes the pending set. Dispatch first calls the subclass's throwException,
 * then writes to the log, then adds workspace markers. recallIssues takes issues back out of both
 * the pending set and the resource lists, and EAUmlModelError builds the one-line message texts.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.utils.load.EAUMLMarkerHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Parameter;

/**
 * Collects issues reported during model processing and dispatches them according to the configuration,
 * see {@link EAExtensionManager#isLoadingAbortOnFirstError()}, {@link EAExtensionManager#isReportLoadingErrorsAsResourceMarkers()} and
 * {@link EAExtensionManager#isReportLoadingErrorsToEclipseErrorLog()}. <br/>
 *
 * Instances of subclasses are stored in the EAFactoryContext, created by {@link #getInstance(EAFactoryContext, Class)}
 * with the simple class name as data key. <br/>
 *
 * Only instances of {@link EAUmlModelError} may be gathered and dispatched.
 * Other throwables may be printed to console by {@link ErrorHandler#printUncaughtError(Throwable)}
 */
public abstract class ErrorHandler {
	
	/**
	 * True when the Eclipse platform is not running (standalone use) or runs in debug mode; it is
	 * evaluated once, when the class is initialised.
	 */
	public static boolean PRINT_TO_CONSOLE = !Platform.isRunning() || Platform.inDebugMode();
	
	/**
	 * Size of the ring buffer of recent issue keys that isRecentIssue uses to suppress repeats.
	 */
	private static final int LAST_ERROR_COUNT = 30;
	protected final EAFactoryContext context;
	/**
	 * Issues waiting for dispatch, in report order; the LinkedHashSet drops an issue that is equal
	 * to one already pending, and dispatch empties it.
	 */
	private final Collection<EAUmlModelError> issues = new LinkedHashSet<>();
	/**
	 * Workspace file for the context URI, resolved lazily and cached by getIFile.
	 */
	private IFile currentFile;
	/**
	 * Ring buffer of message+severity+GUID keys; index points at the slot to overwrite next.
	 */
	private final String[] lastIssues = new String[LAST_ERROR_COUNT];
	private int index = 0;
	
	/**
	 * Kind of operation an issue belongs to; Load adds no prefix to the message and marks the
	 * issue as a load error, while the other kinds prefix it, e.g. "Save Error: ".
	 */
	private enum ERROR_TYPE {
		Load, Save, Delete, Change;
	}
	
	/**
	 * Check whether a throwable was caused by an {@link InterruptedException}.
	 * {@link AssertionError}s are treated the same way.
	 */
	public static boolean isInterruptedException(Throwable throwable) {
		if (throwable == null) {
			return false;
		} else if (throwable instanceof InterruptedException) {
			return true;
		} else if ((throwable instanceof RuntimeException) && (throwable.getCause() instanceof InterruptedException)) {
			return true;
		} else if (throwable instanceof AssertionError) {
			return true;
		}
		return false;
	}
	
	/**
	 * Log an SQL exception as error together with its SQL state, then throw a runtime exception.
	 */
	public static void handleSqlException(SQLException e, String message) {
		handleSqlException(e, message, true);
	}

	/**
	 * Log an SQL exception as error together with its SQL state.
	 * @param throwRuntimeException if true, a runtime exception is thrown after logging.
	 */
	public static void handleSqlException(SQLException e, String message, boolean throwRuntimeException) {		
		// The SQL state is added to the text, e.g. message "Query failed" becomes "Query failed
		// (SQL state: 42000)".
		String msg = message + " (SQL state: " + e.getSQLState() + ")";
		EABridgeUMLActivator.log(msg, IStatus.ERROR, e, throwRuntimeException, true);
	}
	
	/**
	 * Returns the handler of the given subclass stored in the context under its simple class name,
	 * and creates it on first use. The subclass needs a public constructor taking an
	 * EAFactoryContext, because getConstructor only finds public ones; any reflection failure is
	 * rethrown as a RuntimeException.
	 */
	protected static <T extends ErrorHandler> T getInstance(EAFactoryContext context, Class<T> type) {
		final String key = type.getSimpleName();
		Object instance = context.getData(key);
		if (instance == null) {
			try {
				@SuppressWarnings("unchecked")
				T handler = (T) type.getConstructor(EAFactoryContext.class).newInstance(context);
				context.addData(key, handler);
				return handler;
			} catch (Exception e) {
				throw new RuntimeException("Failed to create instance of: " + type.getSimpleName(), e);
			}
		} else if (type.isInstance(instance)) {
			return type.cast(instance);
		} else {
			// Another object is stored under the key: it is logged, the key is cleared, and the
			// lookup is retried so that a handler of the requested type can be created.
			EABridgeUMLActivator.log("Invalid " + type.getSimpleName() + " found in context: " + instance, IStatus.ERROR, null, false, true);
			context.addData(key, null);
			return getInstance(context, type);
		}
	}

	protected ErrorHandler(EAFactoryContext context) {
		this.context = context;
		// Filling every slot with a string keeps equals in isRecentIssue from ever being called on
		// null.
		for (int i = 0; i < lastIssues.length; i++) {
			lastIssues[i] = "";
		}
	}

	/**
	 * Returns true if an issue with the same message, severity and GUID is among the last 30
	 * recorded. Otherwise it records the key and advances the write position, so that the oldest
	 * entry is overwritten.
	 */
	private boolean isRecentIssue(EAUmlModelError issue) {
		String lastIssueEntry = issue.getMessage() + issue.getSeverity() + issue.getGuid();
		for (String lastIssue : lastIssues) {
			if (lastIssue.equals(lastIssueEntry)) {
				return true;
			}
		}
		lastIssues[index] = lastIssueEntry;
		// Wraps around: after slot 29 the next write goes to slot 0.
		index = (index + 1) % lastIssues.length;
		return false;
	}
	
	/**
	 * Recall issues: they are removed from the resource's errors and warnings.
	 * Issues not yet dispatched are simply dropped; already dispatched ones are only logged as a short info
	 * that these issues have been repaired, if logging to the error log is configured.
	 */
	protected void recallIssues(Collection<? extends EAModelError> issuesToRecall) {
		if (EAFactoryHelper.nullOrEmpty(issuesToRecall)) {
			return;
		}
		// Recalled issues are removed from the resource diagnostics whether or not they were ever
		// dispatched.
		context.getEAResource().getErrors().removeAll(issuesToRecall);
		context.getEAResource().getWarnings().removeAll(issuesToRecall);
		List<EAModelError> filteredIssuesToRecall = new ArrayList<>(issuesToRecall.size());
		for (EAModelError issue : issuesToRecall) {
			// remove returns true for an issue that was still pending, so it is simply dropped;
			// only issues already dispatched are kept for the repair notice.
			if (!issues.remove(issue)) {
				filteredIssuesToRecall.add(issue);
			}
		}
		
		if (filteredIssuesToRecall.isEmpty()) {
			return;
		}
		// The extension manager must have been put into the context before anything is recalled or
		// promoted; without it these methods fail fast.
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		if (extensionManager == null) {
			throw new IllegalStateException("Extension manager must not be null; incomplete initialization?");
		}
		boolean errorLog = extensionManager.isReportLoadingErrorsToEclipseErrorLog();
		if (errorLog) {
			// dispatch to error log
			List<String> message = new ArrayList<>();
			if (filteredIssuesToRecall.size() == 1) {
				message.add("The following error has been repaired:");
			} else {
				message.add("The following errors have been repaired:");
			}
			for (EAModelError issue : filteredIssuesToRecall) {
				message.add(" - " + issue.getMessage());
			}
			
			// The whole repair notice goes to the log as a single INFO entry, one line per issue.
			EABridgeUMLActivator.log(JoinStr.join("\n", message), IStatus.INFO, null, false, false);
		} else {
			// don't dispatch - swallow
		}
	}
	
	/**
	 * Report an issue to the current load context.
	 * The issue is dispatched when calling {@link #promoteIssues(boolean)}.
	 * @return the issue, or null if the same issue has been reported recently
	 */
	protected EAUmlModelError reportErrorToContext(EAUmlModelError issue) {
		// A repeat within the recent-issue window is ignored entirely: it reaches neither the
		// resource lists nor the pending set.
		if (isRecentIssue(issue)) {
			return null;
		}
		// Only ERROR and WARNING severities are copied to the resource's diagnostics; an issue
		// with any other severity is still queued for dispatch.
		if (issue.getSeverity() == IStatus.ERROR) {
			List<Resource.Diagnostic> errors = context.getEAResource().getErrors();
			if (!errors.contains(issue)) {
				errors.add(issue);
			}
		} else if (issue.getSeverity() == IStatus.WARNING) {
			List<Resource.Diagnostic> warnings = context.getEAResource().getWarnings();
			if (!warnings.contains(issue)) {
				warnings.add(issue);
			}
		}
		issues.add(issue);
		return issue;
	}
	
	/**
	 * Dispatch the collected issues according to the configuration.
	 */
	protected int promoteIssues(boolean useMarkers) {
		if (issues.isEmpty()) {
			return 0;
		}
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		if (extensionManager == null) {
			throw new IllegalStateException("Extension manager must not be null; incomplete initialization?");
		}
		boolean throwException = extensionManager.isLoadingAbortOnFirstError();
		boolean errorLog = extensionManager.isReportLoadingErrorsToEclipseErrorLog();
		boolean resourceMarkers = useMarkers && context.getUri().isPlatformResource() && extensionManager.isReportLoadingErrorsAsResourceMarkers();

		return dispatch(throwException, errorLog, resourceMarkers);
	}
	
	/**
	 * @return the number of errors actually reported
	 */
	private int dispatch(boolean throwException, boolean errorLog, boolean resourceMarkers) {
		List<EAUmlModelError> errorsToDispatch = new ArrayList<EAUmlModelError>(issues);
		issues.clear();
		if (throwException) {
			throwException(errorsToDispatch);
		}
		if (errorLog) {
			reportInLog(errorsToDispatch);
		}
		if (resourceMarkers) {
			boolean markersAdded = addMarkers(errorsToDispatch);
			if (errorLog || markersAdded) {
				return errorsToDispatch.size();
			}
		}
		return errorLog ? errorsToDispatch.size() : 0;
	}

	/**
	 * Implemented by subclasses to turn the issue text and optional cause into an exception.
	 */
	protected abstract void throwException(String msg, Throwable throwable);
	
	/**
	 * Builds one exception text from all dispatched issues. A cause is passed along only when
	 * exactly one issue carries a throwable; with two or more, the loop resets it to null and
	 * stops.
	 */
	private void throwException(List<EAUmlModelError> issuesToDispatch) {
		if (issuesToDispatch.size() == 1) {
			EAUmlModelError issue = issuesToDispatch.get(0);
			throwException(issue.getMessage(), issue.getException());
		}
		
		Throwable throwable = null;
		for (EAUmlModelError issue : issuesToDispatch) {
			if (throwable == null && issue.getException() != null) {
				throwable = issue.getException();
			}
			else if(throwable != null && issue.getException() != null) {
				throwable = null;
				break;
			}
		}

		// Issues are joined through their toString, which returns the message, giving e.g. "2
		// errors occurred:\n - first\n - second".
		String resultString = issuesToDispatch.size() + " errors occurred:\n - " + JoinStr.join("\n - ", issuesToDispatch);
		throwException(resultString, throwable);
	}
	
	/**
	 * Creates one marker per issue on the context's workspace file and returns whether the
	 * workspace run finished. Non-workspace URIs and standalone mode only print the errors to the
	 * console and return false.
	 */
	private boolean addMarkers(List<EAUmlModelError> errors) {
		final URI uri = context.getUri();

		if (!uri.isPlatformResource()) {
			System.err.println("ErrorHandler.addMarkers() - resource markers can only be added to workspace files, not to: " + uri + "\nErrors:\n - " + JoinStr.join("\n - ", errors));
			return false;
		}
		
		if(!Platform.isRunning()) {
			System.out.println("ErrorHandler.addMarkers() - resource markers cannot be added in standalone mode; use 'ErrorLog' instead. Errors:\n - " + JoinStr.join("\n - ", errors));
			return false;
		}
		
		final IFile file = getIFile();
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
		// Markers are created while the workspace holds the marker rule for this file, and not
		// under a wider lock.
		final ISchedulingRule markerRule = ruleFactory.markerRule(file);
				 
		// lock the marker rule of the workspace while adding markers
		IWorkspaceRunnable action = new IWorkspaceRunnable() {
		    @Override
			public void run(IProgressMonitor monitor) throws CoreException {	  
		    	for (EAUmlModelError issue : errors) {
		    		// Every severity other than ERROR becomes a warning marker with normal
		    		// priority.
		    		int sev = issue.getSeverity() == IStatus.ERROR
		    				? IMarker.SEVERITY_ERROR
		    				: IMarker.SEVERITY_WARNING;
		    		int prio = issue.getSeverity() == IStatus.ERROR
		    				? IMarker.PRIORITY_HIGH	    				
		    				: IMarker.PRIORITY_NORMAL;
		    		String feature = issue.getFailedFeature() == null ? null : 
		    			issue.getFailedFeature().getName();

		    		// Marker type id, message, severity, priority, failed feature name, context
		    		// element and quick-fix ids are handed to the marker helper.
		    		EAUMLMarkerHelper.INSTANCE.addMarker(
		    		        file,
		    		        "com.syvilia.bridges.ea.uml.loaderror",
		    		        issue.getMessage(),
		    		        sev,
		    		        prio,
		    		        feature, 
		    		        issue.getContextElement(), issue.getQuickFixes());

		    	}
		    }
		};
		 
		try {	 
		    // IResource.FORCE is passed as the update flag and there is no progress monitor; a
		    // CoreException is printed and reported as false.
		    ResourcesPlugin.getWorkspace().run(action, markerRule, IResource.FORCE, null); 
		} catch (CoreException e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
			
	private IFile getIFile() {
		// A null field fails the instanceof test, so the file is looked up once from the platform
		// URI string and cached for later calls.
		if(currentFile instanceof IFile) {
			return currentFile;
		}
		currentFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(context.getUri().toPlatformString(true)));
		return currentFile;
	}

	private void reportInLog(List<EAUmlModelError> issuesToDispatch) {
		for (EAUmlModelError issue : issuesToDispatch) {
			// The prepared log text, which starts with the resource URI, is used here instead of
			// the plain message.
			EABridgeUMLActivator.log(issue.messageForEclipseLog, issue.getSeverity(), issue.getException(), false, false);
		}
	}
	
	/**
	 * Print an uncaught throwable to the error console, together with the calling location
	 * and the location where the throwable occurred.
	 */
	public static void printUncaughtError(Throwable throwable) {
		if (isInterruptedException(throwable)) {
			// ignore
			return;
		}
		StackTraceElement invocation = new Exception().getStackTrace()[1];
		StackTraceElement exceptionCause = throwable.getStackTrace()[0];
		String message = "FIXME: " + invocation 
				+ ": uncaught exception (" + throwable.getClass().getName() + ") found which should rather be handled by an error handler at this location: " 
				+ exceptionCause + ", message: " + throwable.getMessage();
		System.err.println(message);
	}
	
	/**
	 * Load issues may carry an explicit URI fragment; without one, the fragment is taken from the
	 * element's position in the resource.
	 */
	protected static EAUmlModelError createLoadIssue(EAFactoryContext context, Throwable t, EObject elementToLoad,
			ETypedElement failedFeature, String message, boolean isError, String uriFragmentForError,
			String... quickFixes) {
		return EAUmlModelError.create(context, t, elementToLoad, failedFeature, null, message, isError, ERROR_TYPE.Load,
				uriFragmentForError, quickFixes);
	}

	/**
	 * Same as a load issue, but it records the name of the cross reference that could not be
	 * resolved.
	 */
	protected static EAUmlModelError createLoadXrefIssue(EAFactoryContext context, Throwable t, EObject elementToLoad,
			ETypedElement failedFeature, boolean isError, String xrefName, String message, String... quickFixes) {
		return EAUmlModelError.create(context, t, elementToLoad, failedFeature, xrefName, message, isError,
				ERROR_TYPE.Load, null, quickFixes);
	}

	protected static EAUmlModelError createSaveIssue(EAFactoryContext context, Throwable t, EObject elementToSave,
			ETypedElement failedFeature, String message, boolean isError, String... quickFixes) {
		return EAUmlModelError.create(context, t, elementToSave, failedFeature, null, message, isError, ERROR_TYPE.Save,
				null, quickFixes);
	}

	/**
	 * Variant for elements whose GUID, EA type and id the caller already knows, so no lookup
	 * through the context is made; the GUID is mandatory.
	 */
	protected static EAUmlModelError createSaveIssue(EAFactoryContext context, Throwable t, EObject elementToSave,
			String guid, EAObjectType eaType, Integer id, ETypedElement failedFeature, String message, boolean isError,
			String... quickFixes) {
		if (guid == null) {
			throw new IllegalArgumentException("Element GUID must not be null!");
		}
		return EAUmlModelError.create(context, t, elementToSave, guid, eaType, id, failedFeature, null, message,
				isError, ERROR_TYPE.Save, null, quickFixes);
	}

	protected static EAUmlModelError createChangeIssue(EAFactoryContext context, Throwable t, EObject elementToSave,
			ETypedElement failedFeature, String message, boolean isError, String... quickFixes) {
		return EAUmlModelError.create(context, t, elementToSave, failedFeature, null, message, isError,
				ERROR_TYPE.Change, null, quickFixes);
	}

	/**
	 * Change counterpart of the explicit-GUID save variant, with the same rule that the GUID must
	 * not be null.
	 */
	protected static EAUmlModelError createChangeIssue(EAFactoryContext context, Throwable t, EObject elementToSave,
			String guid, EAObjectType type, Integer id, ETypedElement failedFeature, String message, boolean isError,
			String... quickFixes) {
		if (guid == null) {
			throw new IllegalArgumentException("Element GUID must not be null!");
		}
		return EAUmlModelError.create(context, t, elementToSave, guid, type, id, failedFeature, null, message, isError,
				ERROR_TYPE.Change, null, quickFixes);
	}

	/**
	 * Delete issues carry no failed feature, cross-reference name or URI fragment.
	 */
	protected static EAUmlModelError createDeleteIssue(EAFactoryContext context, Throwable t, EObject elementToSave,
			String message, boolean isError, String... quickFixes) {
		return EAUmlModelError.create(context, t, elementToSave, null, null, message, isError, ERROR_TYPE.Delete, null,
				quickFixes);
	}
	
	/**
	 * Issue gathered and dispatched by an {@link ErrorHandler}.
	 */
	public static final class EAUmlModelError extends EAModelError {	
				
		/**
		 * Full text for the error log: the resource URI in parentheses followed by the message.
		 */
		private final String messageForEclipseLog;
		/**
		 * Name of the cross reference the issue refers to, if any.
		 */
		private final String xrefName;

		private EAUmlModelError(Throwable t, EObject contextElement, 
				Integer id, String guid, String type, String uri, int severity, 
				boolean loadError, String xrefName, String msg, String msgForEclipesLog, 
				EStructuralFeature failedFeature, String... quickFixes) {
			super(contextElement, guid, type, id, uri, failedFeature, severity, loadError, msg, t, quickFixes);
			this.messageForEclipseLog = msgForEclipesLog;
			this.xrefName = xrefName;
		}

		/**
		 * Works out the EA element type and then asks the context for the id and GUID of the
		 * element. UML parameters get no type, other UML elements get one from EAFactoryHelper,
		 * and non-UML objects (or null) get none.
		 */
		private static EAUmlModelError create(EAFactoryContext context, Throwable t, EObject element, 
				ETypedElement failedFeature, String xrefName, String message, boolean isError, ERROR_TYPE errorType, 
				String uriFragment, String... quickFixes) {
			EAObjectType eaElementType = null;
			if (element instanceof Parameter) {
				eaElementType = null;
			} else if(element instanceof Element) {
				eaElementType = EAFactoryHelper.getEAElementType((Element) element);
			}
			Integer id = context.getIdFor(element, eaElementType);
			String guid = context.getGuidForElement(element);
			return create(context, t, element, guid, eaElementType, id, failedFeature, xrefName, message, isError, errorType, uriFragment, quickFixes);
		}

		/**
		 * Builds the message texts. Example for a load issue with message "Missing type", a UML
		 * Class named Foo, failed feature "type" and no throwable: "Missing type - " +
		 * "<Class>'Foo'.type" gives msg "Missing type - <Class>'Foo'.type". The log text is then "
		 * (uri): Missing type - <Class>'Foo'.type"; for a save error msg would start with "Save
		 * Error: " and the log text with "(uri)".
		 */
		private static EAUmlModelError create(EAFactoryContext context, Throwable t, EObject element, String guid, EAObjectType eaElementType,
				Integer id, ETypedElement failedFeature, String xrefName, String message, boolean isError, ERROR_TYPE errorType, 
				String uriFragment, String... quickFixes) {
			final String eaObjectType;
			if (element instanceof Parameter) {
				// parameters have no EA element type
				eaObjectType = "parameter";
			}
			else {
				eaObjectType = eaElementType == null ? null : eaElementType.toString();	
			}
			// An explicit fragment takes precedence over the element's own fragment in the
			// resource.
			String uriFragmentNotNull = uriFragment == null ? (element == null ? null : context.getEAResource().getURIFragment(element)) : uriFragment;
			String uri = context.getUri().toString() + "#" + uriFragmentNotNull;

			String rawMsg = formatMessage(message, element != null || failedFeature != null || t != null) + 
							formatFeature(failedFeature, formatElement(element)) + formatThrowable(t);
			// Line breaks are stripped so that each issue stays on one line in logs and markers.
			rawMsg = rawMsg.replaceAll("[\n\r]", "");
			final String type = errorType == ERROR_TYPE.Load ? "" : errorType.name() + (isError ? " Error" : " Warning");
			final String msg = (type.isEmpty() ? "" : type+": ") + rawMsg;

			String msgForEclipseLog = (type.isEmpty() ? " (" : "(") + context.getUri().toString() + "): " + msg;	
			int severity = isError ? IStatus.ERROR : IStatus.WARNING;
			// Only structural features are kept as the failed feature; any other typed element,
			// such as an operation, is dropped.
			EStructuralFeature feature = (failedFeature instanceof EStructuralFeature) ? (EStructuralFeature) failedFeature : null;
			return new EAUmlModelError(t, element, 
					id, guid, eaObjectType, uri, severity, 
					errorType == ERROR_TYPE.Load, xrefName, msg, msgForEclipseLog, feature, quickFixes);
		}
		
		/**
		 * Appends the feature name to the formatted element, e.g. "<Class>'Foo'" with feature
		 * "name" gives "<Class>'Foo'.name"; with no element it yields ".name".
		 */
		private static String formatFeature(ETypedElement failedFeature, String formattedElement) {
			if (failedFeature == null) {
				return formattedElement;
			} else {
				return formattedElement + "." + failedFeature.getName();
			}
		}
		
		/**
		 * Shows the EClass name in angle brackets and then a quoted name. Objects without a name
		 * are identified by their containing feature and index, e.g. the third entry of a
		 * list-valued "ownedComment" gives "ownedComment[2]"; "?" is used when the feature value
		 * is not a list.
		 */
		private static String formatElement(EObject element) {
			if (element == null) {
				return "";
			}
			String name = null;
			if (element instanceof NamedElement) {
				name = ((NamedElement) element).getName();
			} else if (element instanceof ENamedElement) {
				name = ((ENamedElement) element).getName();
			} else if(element.eContainmentFeature() != null) {   
				EReference feature = element.eContainmentFeature();
				Object list = element.eContainer().eGet(feature);
				String position = "?";
				if (list instanceof List<?>) {
					position = String.valueOf(((List<?>) list).indexOf(element));
				}
				name = feature.getName() + "[" + position + "]";
			}
			return String.format("<%s>%s", element.eClass().getName(), (name != null ? "'" + name + "'" : ""));
		}
		
		/**
		 * Without a cause this gives " [Type: msg (location)] ". With a chain it describes the
		 * outer throwable and then, after "; cause: ", the root cause formatted the same way (the
		 * root has no cause, so the recursion stops after one step); any middle links are left
		 * out.
		 */
		private static String formatThrowable(Throwable throwable) {
			if (throwable == null) {
				return "";
			}
			if (throwable.getCause() == null) {
				return " [" + formatThrowable2(throwable) + "] ";
			}
			Throwable rootCause = throwable;
			while(rootCause.getCause() != null) {
				rootCause = rootCause.getCause();
			}
			return " [" + formatThrowable2(throwable, "cause: " + formatThrowable(rootCause)) + "] ";
		}
		
		private static final String NO_STACKTRACE_MESSAGE = "unknown location, VM did not provide stacktrace";

		/**
		 * Location is the top stack frame. A NullPointerException is shown only by its location,
		 * since its message is often null; extra sub-messages are appended after "; ".
		 */
		private static String formatThrowable2(Throwable t, String... subMessages) {
			StackTraceElement[] stacktrace = t.getStackTrace();
			String location = stacktrace == null || stacktrace.length == 0 ? NO_STACKTRACE_MESSAGE : stacktrace[0].toString();
			String message = t instanceof NullPointerException ? 
					"NullPointerException at " + location : 
					t.getClass().getSimpleName() + ": " + t.getMessage() + " (" + location + ")";
			return (subMessages == null || subMessages.length == 0) ? message : message + "; " + JoinStr.join("; ", subMessages);
		}
		
		/**
		 * The dash separates the message from the element, feature or throwable text that follows
		 * it.
		 */
		private static String formatMessage(String message, boolean appendDash) {
			return message == null ? "" : message + (appendDash ? " - " : "");
		}
		
		public String getXrefName() {
			return xrefName;
		}
		
		@Override
		public String toString() {
			// Returning the message lets issues be joined directly into the exception and console
			// texts.
			return getMessage();
		}
	}
}
