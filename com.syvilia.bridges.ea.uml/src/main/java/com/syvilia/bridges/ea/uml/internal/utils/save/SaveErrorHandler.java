package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Error reporting utility class for save. <br />
 * Every {@link EAFactoryContext} has its own instance of this handler.
 */
public final class SaveErrorHandler extends ErrorHandler {



	public SaveErrorHandler(final EAFactoryContext eaTransactionManager) {
		super(eaTransactionManager);
	}

	/**
	 * Gets an instance of this Error handler which is special for the
	 * eaTransactionManager context.
	 * 
	 * @param eaTransactionManager
	 * @return the Error handler of the eaTransactionManager context.
	 */
	@SuppressWarnings("nls")
	private static SaveErrorHandler getInstance(final EAFactoryContext eaTransactionManager) {
		// One handler per context, so issues of separate saves are kept apart.
		return getInstance(eaTransactionManager, SaveErrorHandler.class);
	}

	/**
	 * Throws an InEANotSupportedException with given errorMsg and t.
	 * @param errorMsg
	 * @param t optional cause or null
	 */
	@Override
	protected void throwException(String errorMsg, Throwable t) {
		throw new InEANotSupportedException(errorMsg, t);
	}

	/**
	 * Promotes the collected save issues to the environment.
	 * 
	 * @param eaDataProvider
	 * @return the result of promoting the issues
	 */
	public static int promoteSaveIssues(final EAFactoryContext eaDataProvider) {
		// Called in the finally blocks of EAMover, so issues are promoted after every single move
		// or reorder.
		return getInstance(eaDataProvider).promoteIssues(false);
	}

	/**
	 * Creates a save issue and reports it to the error handler of the context.
	 * 
	 * @param t nullable in order to categorize the EAModelError 
	 * @param elementToSave 
	 * @param failedFeature nullable
	 * @param isError error flag of the issue
	 * @param message non-null additional information
	 * @param eaDataProvider the associated {@link EAFactoryContext}. If you 
	 * 		  don't have one, create one dummy.
	 * @return the new EAModelError or null if <code>t</code> is an interruption
	 */
	public static EAUmlModelError reportSaveIssue(final Throwable t, final EObject elementToSave, 
			final ETypedElement failedFeature,
			final boolean isError, final String message, final EAFactoryContext eaDataProvider) { 
		// Interruptions are dropped silently, before any argument check.
		if (isInterruptedException(t)) {
			return null;
		}
		if (elementToSave == null) {
			throw new IllegalArgumentException("Argument 'elementToSave' must not be null!"); //$NON-NLS-1$
		} else if (eaDataProvider == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null!"); //$NON-NLS-1$
		} else {
			final EAUmlModelError error = 
					createSaveIssue(eaDataProvider, t, elementToSave, failedFeature, message, isError);
			if (PRINT_TO_CONSOLE) {
				System.out.println(error);
			}
			return getInstance(eaDataProvider).reportErrorToContext(error);
		}
	}

	/**
	 * Creates a save issue and reports it to the error handler of the context.
	 * 
	 * @param t nullable in order to categorize the EAModelError 
	 * @param elementToSave 
	 * @param guid non-empty GUID
	 * @param eaType a non-null type hint or null
	 * @param id EA id or null
	 * @param failedFeature nullable
	 * @param isError error flag of the issue
	 * @param message non-null additional information
	 * @param eaDataProvider the associated {@link EAFactoryContext}. If you 
	 * 		  don't have one, create one dummy.
	 * @return the new EAModelError or null if <code>t</code> is an interruption
	 */
	public static EAUmlModelError reportSaveIssue(final Throwable t, EObject elementToSave, String guid, 
			EAObjectType eaType, Integer id, final ETypedElement failedFeature,
			final boolean isError, final String message, final EAFactoryContext eaDataProvider) { 
		if (isInterruptedException(t)) {
			return null;
		}
		if (elementToSave == null) {
			throw new IllegalArgumentException("Argument 'elementToSave' must not be null!"); //$NON-NLS-1$
		} else if (eaDataProvider == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null!"); //$NON-NLS-1$
		} else if ((guid == null) || guid.isEmpty()) {
			// An empty GUID is rejected as well, despite the message.
			throw new IllegalArgumentException("Argument 'guid' must not be null!"); //$NON-NLS-1$
		} else {
			final EAUmlModelError error = 
					createSaveIssue(eaDataProvider, t, elementToSave, guid, eaType, id, failedFeature, message, isError);
			if (PRINT_TO_CONSOLE) {
				System.out.println(error);
			}
			return getInstance(eaDataProvider).reportErrorToContext(error);
		}
	}

	/**
	 * Reports a change issue. If <code>elementToChange</code> is not in DB,
	 * reports it for its parent, with its EAAdapter, or once it is added to EA.
	 * 
	 * @param t
	 * @param elementToChange
	 * @param failedFeature
	 * @param isError
	 * @param message
	 * @param eaDataProvider
	 */
	public static void reportChangeIssue(final Throwable t, final EObject elementToChange, 
			final ETypedElement failedFeature,
			final boolean isError, final String message, final EAFactoryContext eaDataProvider) { 
		if (isInterruptedException(t)) {
			return;
		}
		if (elementToChange == null) {
			throw new IllegalArgumentException("Argument 'elementToChange' must not be null!"); //$NON-NLS-1$
		} else if (eaDataProvider == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null!"); //$NON-NLS-1$
		} else {
			// Deferred, so the same error can be created either immediately or later when the
			// element is added to EA.
			final Runnable createAndReportError = () -> {
				final EAUmlModelError error = 
						createChangeIssue(eaDataProvider, t, elementToChange, failedFeature, message, isError);
				if (PRINT_TO_CONSOLE) {
					System.out.println(error);
				}
				getInstance(eaDataProvider).reportErrorToContext(error);
			};
			if (EAResourceUtils.isEAConnectedElement(elementToChange)) {
				createAndReportError.run();
			} else {
				// element not in DB:
				EObject parent = elementToChange.eContainer();
				// A non-packageable element without its own row is reported on its connected
				// container instead. The recursion re-enters this method, so the parent is checked
				// in the same way.
				if (!(elementToChange instanceof PackageableElement) && EAResourceUtils.isEAConnectedElement(parent)) {
					reportChangeIssue(t, parent, failedFeature, isError, message, eaDataProvider);
				} else {
					EAAdapter adapter = EAAdapterImpl.adapt(elementToChange);
					// Without a known GUID the error cannot be reported yet. The adapter runs the
					// report when the element is added to EA, with the original element and
					// message.
					if ((adapter == null) || (adapter.getGuid() == null)) {
						// report once the element has been added to EA:
						elementToChange.eAdapters().add(new AddedToEAAdapter() {
							@Override
							protected boolean notifyAdded(EObject addedElement, EAObjectType eaType, Integer id, String guid) {
								createAndReportError.run();
								return true;
							}
						});
					} else {
						// The element is not connected but its adapter already knows its GUID, so
						// the report uses that GUID.
						reportChangeIssue(t, elementToChange, adapter.getGuid(), adapter.getEAObjectType(), 
								adapter.getId(), failedFeature, isError, message, eaDataProvider);
					}
				}
			}
		}
	}

	/**
	 * Creates a change issue and reports it to the error handler of the context.
	 * 
	 * @param t nullable in order to categorize the EAModelError 
	 * @param elementToChange
	 * @param failedFeature nullable
	 * @param isError error flag of the issue
	 * @param message non-null additional information
	 * @param eaDataProvider the associated {@link EAFactoryContext}. If you 
	 * 		  don't have one, create one dummy.
	 * @return the new EAModelError or null if <code>t</code> is an interruption
	 */
	public static EAUmlModelError reportChangeIssue(final Throwable t, EObject elementToChange, String guid, 
			EAObjectType eaType, Integer id, final ETypedElement failedFeature,
			final boolean isError, final String message, final EAFactoryContext eaDataProvider) { 
		// Unlike the overload above, this one never defers and always needs a non-empty GUID.
		if (isInterruptedException(t)) {
			return null;
		}
		if (elementToChange == null) {
			throw new IllegalArgumentException("Argument 'elementToChange' must not be null!"); //$NON-NLS-1$
		} else if (eaDataProvider == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null!"); //$NON-NLS-1$
		} else if ((guid == null) || guid.isEmpty()) {
			throw new IllegalArgumentException("Argument 'guid' must not be null!"); //$NON-NLS-1$
		} else {
			final EAUmlModelError error = 
					createChangeIssue(eaDataProvider, t, elementToChange, guid, eaType, id, 
							failedFeature, message, isError);
			if (PRINT_TO_CONSOLE) {
				System.out.println(error);
			}
			return getInstance(eaDataProvider).reportErrorToContext(error);
		}
	}

	/**
	 * Reports an issue about deleting an element.
	 * @param t nullable if no exception
	 * @param elementToDelete
	 * @param isError error flag of the issue
	 * @param message non-null additional information
	 * @param eaDataProvider the associated {@link EAFactoryContext}. If you 
	 * 		  don't have one, create one dummy.
	 */
	public static void reportDeleteIssue(final Throwable t, final EObject elementToDelete, 
			final boolean isError, final String message, final EAFactoryContext eaDataProvider) { 
		if (isInterruptedException(t)) {
			return;
		}
		if (elementToDelete == null) {
			throw new IllegalArgumentException("Argument 'elementToDelete' must not be null!"); //$NON-NLS-1$
		} else if (eaDataProvider == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null!"); //$NON-NLS-1$
		} else {
			final EAUmlModelError error = createDeleteIssue(eaDataProvider, t, elementToDelete, message, isError);
			if (PRINT_TO_CONSOLE) {
				System.out.println(error);
			}
			getInstance(eaDataProvider).reportErrorToContext(error);
		}
	}

	/**
	 * Removes the given issues from the error handler of the context.
	 * @param context
	 * @param issues to remove
	 */
	public static void recallIssues(final EAFactoryContext context, final Collection<? extends EAModelError> issues) {
		// Removes the issues from this context's handler only.
		getInstance(context).recallIssues(issues);
	}


}
