package com.syvilia.bridges.ea.core.ui.utils;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Gets objects of a wanted type out of selections, handler events and property tester receivers.
 */
public final class SelectionUtil {

	private SelectionUtil() {
	}

	/**
	 * Returns the object of the given type that the source holds or stands for, or null.
	 * 
	 * @param source
	 *            an {@link ExecutionEvent} (its current selection is used), an {@link ISelection} (its first
	 *            element is used) or a single element
	 * @param type
	 *            the wanted type
	 * @return the object of that type: the element itself, the element wrapped by EMF.Edit, or its adapter
	 */
	public static <T> T unwrap(Object source, Class<T> type) {
		Object element = source instanceof ExecutionEvent ? HandlerUtil.getCurrentSelection((ExecutionEvent) source) : source;
		if (element instanceof IStructuredSelection) {
			element = ((IStructuredSelection) element).getFirstElement();
		} else if (element instanceof ISelection) {
			// text and other selections hold no element
			return null;
		}
		if (element == null) {
			return null;
		}
		if (type.isInstance(element)) {
			return type.cast(element);
		}
		Object unwrapped = AdapterFactoryEditingDomain.unwrap(element);
		if (type.isInstance(unwrapped)) {
			return type.cast(unwrapped);
		}
		return Adapters.adapt(element, type, true);
	}

	/**
	 * Returns the workspace file of the first selected element: a file, an element that adapts to one, or a model
	 * element or resource loaded from the workspace.
	 * 
	 * @param selection
	 *            the selection, may be null
	 * @return the file or null
	 */
	public static IFile extractIFile(ISelection selection) {
		IFile file = unwrap(selection, IFile.class);
		if (file != null) {
			return file;
		}
		EObject element = unwrap(selection, EObject.class);
		Resource resource = element != null ? element.eResource() : unwrap(selection, Resource.class);
		URI uri = resource == null ? null : resource.getURI();
		if (uri != null && uri.isPlatformResource()) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		}
		return null;
	}
}
