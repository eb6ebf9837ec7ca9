package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.InconsistentEAModelException;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import java.util.function.BiFunction;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * This class is an extension of {@link ErrorHandler} which is especially used for the load process
 * of an EA repository into UML. Issues are reported to the given {@link EAFactoryContext}; errors
 * are thrown as {@link InconsistentEAModelException}.
 *
 */
public final class LoadErrorHandler extends ErrorHandler {

	public LoadErrorHandler(EAFactoryContext ctx) {
		super(ctx);
	}
	private static LoadErrorHandler getInstance(EAFactoryContext ctx) {
		return ErrorHandler.getInstance(ctx, LoadErrorHandler.class);
	}


	/**
	 * Errors raised through the superclass surface as InconsistentEAModelException, with the
	 * original throwable kept as the cause.
	 */
	@Override
	protected void throwException(String message, Throwable throwable) {
		// we have to throw an exception when an error occurred
		throw new InconsistentEAModelException(message, throwable);
	}

	/**
	 * This method promotes all pending load issues to their final status: error or warning. Please
	 * note that this method has to be called explicitly by someone for the process as a whole!
	 *
	 * @param ctx context to issue promotion for
	 * @return number of promoted issues
	 *
	 * @see #reportLoadIssue(Throwable, EObject, ETypedElement, boolean, String, String, EAFactoryContext, String...)
	 */
	public static int promoteLoadIssues(EAFactoryContext ctx) {
		// Promotion covers only the handler obtained for ctx. Issues reported under another
		// context stay pending.
		return getInstance(ctx).promoteIssues(true);
	}

	/**
	 * This method reports a generic load error.
	 *
	 * @param t cause of problem; optional; may be <code>null</code>
	 * @param isError flag denoting if the problem was an error (otherwise it is a warning)
	 * @param msg additional message to display
	 * @param ctx context to report to
	 * @param quickFixes optional quick fixes to display
	 */
	public static void reportLoadIssue(Throwable t, final boolean isError, String msg, EAFactoryContext ctx, final String... quickFixes) {
		// The interruption check comes before argument validation, so an interrupted load returns
		// silently even with a null ctx.
		if (isInterruptedException(t)) // no errors on interruption
			return;

		if (ctx == null)
			throw new IllegalArgumentException("Argument 'context' must not be null!");

		// This overload has no element, so the issue is reported immediately rather than deferred.
		EAUmlModelError issue = createLoadIssue(ctx, t, null, null, msg, isError, null, quickFixes);
		if (PRINT_TO_CONSOLE)
			System.out.println(issue);
		getInstance(ctx).reportErrorToContext(issue);
	}

	/**
	 * Reports an issue that occurred during load to the given context.
	 *
	 * @param t the occurred throwable if applicable or <code>null</code>
	 * @param elementToLoad element that was linked to the problem
	 * @param failedFeature the feature that caused the issue (null if unknown)
	 * @param isError <code>true</code> if the issue is an error, <code>false</code> if it is a warning
	 * @param msg message that describes the issue, must not be <code>null</code>
	 * @param fragment the URI fragment for the issue; may be <code>null</code>
	 * @param ctx context to report to
	 * @param quickFixes some quickfixes, may be <code>null</code>
	 */
	public static void reportLoadIssue(Throwable t, final EObject elementToLoad, final ETypedElement failedFeature, final boolean isError,
			String msg, final String fragment, final EAFactoryContext ctx, final String... quickFixes) {
		// Issue creation is deferred through the lambda, so it receives the resolved base element
		// and the possibly synthesized throwable.
		reportLoadIssue(t, elementToLoad, ctx, (e,th) -> createLoadIssue(ctx, th, e, failedFeature, msg, isError, fragment, quickFixes));
	}

	/**
	 * Reports an issue that occurred during load to the given context.
	 *
	 * @param t the occurred throwable if applicable or <code>null</code>
	 * @param elementToLoad element that was linked to the problem
	 * @param failedFeature the feature that caused the issue (null if unknown)
	 * @param isError <code>true</code> if the issue is an error, <code>false</code> if it is a warning
	 * @param msg message that describes the issue, must not be <code>null</code>
	 * @param ctx context to report to
	 * @param quickFixes some quickfixes, may be <code>null</code>
	 */
	public static void reportLoadIssue(Throwable t, final EObject elementToLoad, final ETypedElement failedFeature, final boolean isError,
			String msg, final EAFactoryContext ctx, final String... quickFixes) {
		reportLoadIssue(t, elementToLoad, failedFeature, isError, msg, null, ctx, quickFixes);
	}

	/**
	 * Reports an issue that occurred during load to the given context for an unresolved reference.
	 *
	 * @param elementToLoad element that was linked to the problem (never <code>null</code>)
	 * @param failedFeature the feature that caused the issue
	 * @param xrefName the unresolved reference name
	 * @param isError <code>true</code> if the issue is an error, <code>false</code> if it is a warning
	 * @param msg  message that describes the issue, must not be <code>null</code>
	 * @param ctx context to report to
	 * @param quickFixes some quick fixes, may be <code>null</code>
	 */
	public static void reportLoadXrefIssue(final EObject elementToLoad, final ETypedElement failedFeature, final String xrefName,
			final boolean isError, String msg, final EAFactoryContext ctx, final String... quickFixes) {
		// No throwable is passed. In debug or development mode the issue therefore carries an
		// EALoadException trace that points at the reporting caller.
		reportLoadIssue(null, elementToLoad, ctx, (e,th) -> createLoadXrefIssue(ctx, th, e, failedFeature, isError, xrefName, msg, quickFixes));
	}

	/**
	 * This method accepts a new {@link EObject} to build an {@link EAUmlModelError} out of it.
	 *
	 * @param t throwable if applicable
	 * @param elementToLoad object which has to be load
	 * @param ctx context to report to
	 * @param createIssue function to create issue
	 */
	private static void reportLoadIssue(Throwable t, final EObject elementToLoad, final EAFactoryContext ctx, final BiFunction<EObject, Throwable, EAUmlModelError> createIssue) {
		if (isInterruptedException(t)) // no errors on interruption
			return;
		else if (elementToLoad == null)
			throw new IllegalArgumentException("Argument 'elementToLoad' must not be null!");
		else if (ctx == null)
			throw new IllegalArgumentException("Argument 'context' must not be null!");

		// A stereotype application is replaced by its base element, so the issue is attached to
		// the UML element.
		final EObject element = getErrornousElement(elementToLoad);

		// instantiate an exception filled with information for the user
		final Throwable throwable = t != null ? t : (EABridgeActivator.DEBUG_MODE || Platform.isRunning() && Platform.inDevelopmentMode() ? new EALoadException("") : t);

		// define a runnable to actually do the reporting
		final Runnable createAndReportIssue  = () -> {
			EAUmlModelError ptm = createIssue.apply(element, throwable);
			if (PRINT_TO_CONSOLE)
				System.out.println(ptm);
			getInstance(ctx).reportErrorToContext(ptm);
		};

		// For an element not yet connected to EA, the issue is created and reported only when the
		// adapter sees the element added. It is not created at the time of this call.
		if (EAResourceUtils.isEAConnectedElement(element)) {
			// launch immediately
			createAndReportIssue.run();

		} else {
			// report as soon as the element has been added to EA
			element.eAdapters().add(new AddedToEAAdapter() {
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					createAndReportIssue.run();
					return true;
				}
			});
		}
	}

	private static EObject getErrornousElement(EObject elementToLoad) {
		// A non-Element is accepted only as a stereotype application that has a base element.
		// Anything else throws.
		if (!(elementToLoad instanceof Element)) {
			if (!UMLProfileHelper.isStereotypeApplication(elementToLoad))
				throw new IllegalArgumentException("Argument 'elementToLoad' must be of type 'Element' but it isn't!");

			final Element base = UMLUtil.getBaseElement(elementToLoad);
			if (base == null)
				throw new IllegalArgumentException("Argument 'elementToLoad' must be of type 'Element' but it isn't!");

			elementToLoad = base;
		}
		return elementToLoad;
	}


	/** An exception to indicate that something bad happened when loading from EA. */
	public static class EALoadException extends Exception {
		private static final long serialVersionUID = 1L;
		/** Name of the class whose stack frames are filtered. */
		private static final String FILTERED_CLASS_NAME = LoadErrorHandler.class.getCanonicalName();

		/** Hidden constructor. */
		protected EALoadException(String msg) {
			super(msg);
			// The first frame is the code that called the constructor. Leading frames whose class
			// name equals LoadErrorHandler are skipped, so the trace starts at the caller outside
			// the handler.
			StackTraceElement[] currentStack = getStackTrace();
			int i = 0;
			for (; i < currentStack.length; i++) {
				if (FILTERED_CLASS_NAME.equals(currentStack[i].getClassName()))
					continue;
				break;
			}
			// If the top frame is not in LoadErrorHandler, the exception was created elsewhere,
			// and that is rejected.
			if (i == 0)
				throw new RuntimeException("This exception is intended to be used within " + LoadErrorHandler.class.getName() + " only!");
			// If every frame belongs to LoadErrorHandler, the trace becomes empty.
			if (i == currentStack.length) {
				setStackTrace(new StackTraceElement[]{ });

			} else {
				// Example: 10 frames with 3 leading handler frames leave 7, starting at the first
				// outside frame.
				int newLength = currentStack.length - i;
				StackTraceElement[] newStack = new StackTraceElement[newLength];
				System.arraycopy(currentStack, i, newStack, 0, newStack.length);
				setStackTrace(newStack);
			}
		}
	}


	/**
	 * This method checks whether another object is already registered in the given context with the
	 * same ID or GUID and reports an issue for each such object. An invalid ID (null or 0) or GUID
	 * (null or an empty String) is rejected with an {@link IllegalArgumentException}.
	 *
	 * @param id object ID to check
	 * @param guid global ID of object which will be checked (must not be null or empty)
	 * @param type element type of the new object
	 * @param elementName to display to the user
	 * @param context to register against
	 * @return <code>true</code> if someone else already has the given ID or GUID; <code>false</code> otherwise
	 */
	public static boolean checkAndReportMultipleID(Integer id, String guid, EAObjectType type, String elementName, EAFactoryContext context) {
		if (type == null)
			throw new IllegalArgumentException("Argument 'type' must not be null!");

		else if (!IDs.isValidId(id))
			throw new IllegalArgumentException("Argument 'id' must neither be null nor 0: " + id);

		// check for any invalid UUID including null or an empty String
		if (guid == null || guid.isEmpty())
			throw new IllegalArgumentException("Argument 'guid' must neither be null nor empty: " + guid);

		// The ID and the GUID are both checked even if the first already clashes, so both
		// duplicates are reported. Each issue is attached to the existing element, not to the new
		// one.
		EObject alreadyExistingElementId = context.getObjectForId(type, id);
		if (alreadyExistingElementId != null) {
			String errorMSg = "Cannot create multiple " + elementName + " with the same ID: " + id;
			reportLoadIssue(null, alreadyExistingElementId, null, true, errorMSg, context);
		}

		EObject alreadyExistingElementUUID = context.getElementForGuid(guid);
		if (alreadyExistingElementUUID != null) {
			String errorMSg = "Cannot create multiple " + elementName + " with the same GUID: " + guid;
			reportLoadIssue(null, alreadyExistingElementUUID, null, true, errorMSg, context);
		}

		// The method returns true if either the ID or the GUID collides.
		if (alreadyExistingElementId != null || alreadyExistingElementUUID != null) {
			return true;
		}

		return false;
	}

	/**
	 * Recalling load issues is not supported; this method always throws an
	 * {@link UnsupportedOperationException}.
	 *
	 * @param ctx context to report to
	 * @param issue issue to recall
	 */
	public static void recallIssue(EAFactoryContext ctx, EAModelError issue) {
		// This always throws, whatever the arguments.
		throw new UnsupportedOperationException("Recalling load issues must be avoided!");
	}
}
