/*
 * Runs a Runnable inside an unprotected transaction of the editing domain reached from a context
 * object. getResourceSet turns the context into a ResourceSet, and that set's
 * IEditingDomainProvider adapter yields the domain. ReflectionUtil then calls the domain's
 * startTransaction method and the transaction's rollback or commit. If there is no resource set,
 * provider, domain or method, the runnable simply runs without a transaction.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import java.lang.reflect.Method;
import java.util.Collections;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;

public class EditingDomainHelper {

	public static void runInUnprotectedTransaction(Object contextObject, Runnable runnable) {
		ResourceSet resourceSet = getResourceSet(contextObject);
		IEditingDomainProvider editingDomainProvider = resourceSet == null ? null
				: (IEditingDomainProvider) EcoreUtil.getExistingAdapter(resourceSet,
						IEditingDomainProvider.class);
		EditingDomain editingDomain = editingDomainProvider == null ? null
				: editingDomainProvider.getEditingDomain();
		// startTransaction is looked up reflectively; domains without it run the runnable directly
		Method startTransactionMethod = editingDomain == null ? null
				: ReflectionUtil.getDeclaredMethod(editingDomain.getClass(), "startTransaction"); //$NON-NLS-1$
		if (startTransactionMethod != null) {
			try {
				// The arguments are false and a map with "unprotected" set to true, so the method
				// found by name alone must accept these two parameters.
				Object transaction = startTransactionMethod.invoke(editingDomain, Boolean.FALSE,
						Collections.singletonMap("unprotected", Boolean.TRUE)); //$NON-NLS-1$
				try {
					runnable.run();
				} catch (RuntimeException e) {
					// The rollback happens before the rethrow; the outer catch then wraps the
					// rethrown exception, as it does any commit failure.
					ReflectionUtil.invoke(transaction.getClass(), "rollback", transaction); //$NON-NLS-1$
					throw e;
				}
				ReflectionUtil.invoke(transaction.getClass(), "commit", transaction); //$NON-NLS-1$
			} catch (Exception e) {
				throw new RuntimeException("Failed to execute runnable in unprotected transaction", //$NON-NLS-1$
						e);
			}
		} else {
			runnable.run();
		}
	}

	private static ResourceSet getResourceSet(Object contextObject) {
		if (contextObject == null) {
			return null;
		}
		if (contextObject instanceof ResourceSet) {
			return (ResourceSet) contextObject;
		} else if (contextObject instanceof Resource) {
			return ((Resource) contextObject).getResourceSet();
		} else if (contextObject instanceof EObject) {
			// An EObject is resolved through its resource; a detached object has a null eResource,
			// which the null check above turns into null.
			return getResourceSet(((EObject) contextObject).eResource());
		} else {
			return null;
		}
	}
}
