/*
 * Builds a progress label for a UML model element from its metaclass name, adding the trimmed
 * element name in single quotes when one is set and not blank, and passes that label to the
 * String-based reportProgress overload.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.ProgressMonitorHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Reports progress for UML elements, describing them by their type and, if
 * available, their name.
 */
public final class UMLProgressMonitorHelper extends ProgressMonitorHelper {

	public static boolean reportProgress(EAFactoryContext context,
			final IProgressMonitor monitor, String prefix, EObject element,
			String postfix) throws InterruptedException {
		String type = element.eClass().getName();
		if (element instanceof NamedElement) {
			String elementName = ((NamedElement) element).getName();
			// A Class named "  Order " gives the label "Class 'Order'"; a null or all-blank name
			// falls through to the bare metaclass name "Class".
			if (elementName != null && !elementName.trim().isEmpty()) {
				String namedElementType = type + " '" + elementName.trim() + "'";
				return UMLProgressMonitorHelper.reportProgress(context, monitor,
						prefix, namedElementType, postfix);
			}
		}
		return UMLProgressMonitorHelper.reportProgress(context, monitor, prefix,
				type, postfix);

	}
}
