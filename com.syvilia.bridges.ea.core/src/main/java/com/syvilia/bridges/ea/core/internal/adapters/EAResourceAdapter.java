package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Super class for EA resource adapters. Handles the common logic of reacting to changes of the root elements
 * in the resource, and delegates the update actions to subclasses through abstract methods.
 */
public abstract class EAResourceAdapter extends AdapterImpl {

	protected final EAFactoryContext context;

	public EAResourceAdapter(EAFactoryContext context) {
		this.context = context;
	}

	/**
	 * Nothing is propagated while the context is loading or unloading. While it is readonly, only
	 * the removal of the resource from its resource set is handled.
	 */
	public void notifyChanged(Notification msg) {
		if (context.isLoading() || context.isUnloading()) {
			return;
		}

		final boolean readonly = context.isReadonly();
		final Object newValue = msg.getNewValue();
		final Object oldValue = msg.getOldValue();

		if (Notification.ADD == msg.getEventType() && !readonly) {
			// A single added root is handed on only if it is not yet connected to EA. The ADD_MANY
			// branch does not make this check.
			if (isRootElement(newValue) && !context.isEAConnected((EObject) newValue)) {
				doAddRootElements(Collections.singletonList((EObject) newValue));
			}
		} else if (Notification.ADD_MANY == msg.getEventType() && !readonly) {
			List<EObject> roots = getRootElementsFromCollection(newValue);
			if (!roots.isEmpty()) {
				doAddRootElements(roots);
			}
		} else if (Notification.REMOVE == msg.getEventType() && !readonly) {
			// A removed root is deleted in EA only if it still carries an EA adapter.
			if (isRootElement(oldValue) && (EAAdapterImpl.adapt((EObject) oldValue) != null)) {
				doDeleteRootElements(Collections.singletonList((EObject) oldValue));
			}
		} else if (Notification.REMOVE_MANY == msg.getEventType() && !readonly) {
			List<EObject> roots = getRootElementsFromCollection(oldValue);
			if (!roots.isEmpty()) {
				doDeleteRootElements(roots);
			}
		} else if ((Notification.SET == msg.getEventType()) && (oldValue instanceof ResourceSet)) {
			if (newValue == null && context.getEAResource().isLoaded()) {
				resourceRemovedFromResourceSet();
			}
		}

	}

	/**
	 * Inserts multiple elements into EA unless the context is readonly. Everything else is done
	 * inside the doAddMultipleElements method.
	 * @param elementsToParentAndFeatureMap - Map<EObject (element inserted), Setting (the position it inserted to)>
	 */
	public void notifyAddMultipleElements(Map<EObject,EStructuralFeature.Setting> elementsToParentAndFeatureMap){
		if(context.isReadonly()) {
			return;
		}
		doAddMultipleElements(elementsToParentAndFeatureMap);
	}
	
	
	protected abstract void doAddMultipleElements(Map<EObject,EStructuralFeature.Setting> elementsToParentAndFeatureMap);

	/**
	 * Returns an empty list for a non-collection value, so the callers skip the delegate call.
	 */
	private List<EObject> getRootElementsFromCollection(Object collection) {
		List<EObject> models = new ArrayList<EObject>();
		if (collection instanceof Collection<?>) {
			for (Object obj : ((Collection<?>) collection)) {
				if (isRootElement(obj)) {
					models.add((EObject) obj);
				}
			}
			return models;
		}
		return models;
	}

	protected abstract boolean isRootElement(Object element);

	/**
	 * Subclasses may override this. By default it unloads the EA resource.
	 */
	protected void resourceRemovedFromResourceSet() {
		context.getEAResource().unload();
	}

	protected abstract void doAddRootElements(List<EObject> roots);

	protected abstract void doDeleteRootElements(List<EObject> roots);

}
